// Stand-in for the ad service's native ad data (an ad service is not rebuilt): the members the app
// reads; the NativeAD stand-in never hands one out.
package com.qq.e.ads.nativ;

import android.view.View;

public interface NativeADDataRef {
    String getTitle();

    String getDesc();

    String getIconUrl();

    String getImgUrl();

    void onExposured(View view);

    void onClicked(View view);

    boolean isAPP();

    int getAPPStatus();

    int getProgress();
}
