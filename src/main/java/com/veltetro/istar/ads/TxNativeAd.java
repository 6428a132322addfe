/*
 * Shows a single native ad from the SDK's NativeAD inside a FrameLayout supplied by the caller.
 * loadAd stores the container and context, creates the NativeAD once with this object as its
 * listener, and asks for one ad. The SDK then calls onADLoaded, which keeps the first item and
 * calls showAd to inflate and fill the ad view. onADStatusChanged keeps the action button text in
 * step with the app status through buttonLabel. release clears the container and context, so an ad
 * that loads afterwards is never drawn.
 */
package com.veltetro.istar.ads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.veltetro.istar.util.Logger;
import com.veltetro.zaerrstrear.R;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;

import java.util.List;

public class TxNativeAd extends BaseAd implements NativeAD.NativeAdListener {

    private NativeAD nativeAd;
    private NativeADDataRef nativeData;
    public FrameLayout container;
    public Context context;
    public TextView downloadButton;//下载的按钮名称

    @Override
    public void loadAd(Context context, FrameLayout container, int index) {
        this.container = container;
        this.context = context;
        // An existing NativeAD is reused, so repeated loadAd calls share one SDK object and
        // listener. The index argument is not used here.
        initNativeAd(context);

        // Requests exactly one ad. The answer comes back through onADLoaded or onNoAD.
        nativeAd.loadAD(1);
    }


    public void initNativeAd(Context context) {
        // Created only on the first call, so the SDK object keeps the context from that first
        // call.
        if (null == nativeAd) {
            String placementID = "YOUR_PLACEMENT_ID";
            nativeAd = new NativeAD(context, "YOUR_APP_ID", placementID, this);
        }
    }


    public void showAd() {
        // After release there is no container: an ad that arrives then is not shown.
        if (nativeData != null && container != null) {
            Logger.debug("ads-tx-native", "showAd " + nativeData.toString());
            // Inflated without a parent and then added, so the ad view is appended after any
            // children the container already holds.
            View view = LayoutInflater.from(context).inflate(R.layout.tx_native_itme, null);
            container.addView(view);
            ((TextView) view.findViewById(R.id.tv_title)).setText(nativeData.getTitle());
            ((TextView) view.findViewById(R.id.tv_desc)).setText(nativeData.getDesc());

            ImageView imgItemIcon = (ImageView) view.findViewById(R.id.img_item_icon);
            ImageView imgDesc = (ImageView) view.findViewById(R.id.img_desc);

            // The icon and main image load asynchronously through Picasso into the two image
            // views.
            Picasso.with(context).load(nativeData.getIconUrl()).into(imgItemIcon);
            Picasso.with(context).load(nativeData.getImgUrl()).into(imgDesc);

            downloadButton = (TextView) view.findViewById(R.id.tv_down);
            downloadButton.setText(buttonLabel());

            // The impression is reported against the container after the view is added. Button
            // clicks pass the clicked view to onClicked on the same ad data.
            nativeData.onExposured(container);
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nativeData.onClicked(v);
                }
            });


        }
    }

    @Override
    public void onADLoaded(List<NativeADDataRef> list) {
        Logger.debug("ads-tx-native", "onADLoaded");
        // An empty list leaves nativeData unchanged and shows nothing.
        if (list.size() > 0) {
            nativeData = list.get(0);//只取出一条广告数据展现
            showAd();
        }
    }

    @Override
    public void onNoAD(int i) {
        Logger.debug("ads-tx-native", "onNoAD i=" + i);
    }

    @Override
    public void onADStatusChanged(NativeADDataRef nativeADDataRef) {
        Logger.debug("ads-tx-native", "onADStatusChanged");
        // Only the label is refreshed; the rest of the rendered view stays as it was.
        downloadButton.setText(buttonLabel());

    }

    @Override
    public void onADError(NativeADDataRef nativeADDataRef, int i) {
        Logger.debug("ads-tx-native", "onADError error code=" + i);
    }

    @Override
    public void release() {
        super.release();
        // With these nulled, showAd's check fails, so later callbacks draw nothing.
        container = null;
        context = null;
    }

    /**
     * 根据广告状态判定按钮文案
     */
    private String buttonLabel() {
        // Null data gives an ellipsis, and non-app ads and unknown statuses give "查看详情". For app
        // ads each status code has its own label. Status 4 adds the progress when it is positive:
        // progress 37 gives "下载中37%", while 0 gives just "下载中".
        String buttonLabel;

        if (nativeData == null) {
            buttonLabel = "……";
        } else if (!nativeData.isAPP()) {
            buttonLabel = "查看详情";
        } else {
            switch (nativeData.getAPPStatus()) {
                case 0:
                    buttonLabel = "点击下载";
                    break;
                case 1:
                    buttonLabel = "点击启动";
                    break;
                case 2:
                    buttonLabel = "点击更新";
                    break;
                case 4:
                    int progress = nativeData.getProgress();
                    if (progress > 0) {
                        buttonLabel = "下载中" + progress + "%";
                    } else {
                        buttonLabel = "下载中";
                    }
                    break;
                case 8:
                    buttonLabel = "下载完成";
                    break;
                case 16:
                    buttonLabel = "下载失败,点击重试";
                    break;
                default:
                    buttonLabel = "查看详情";
                    break;
            }
        }

        return buttonLabel;
    }
}
