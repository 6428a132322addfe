// Stand-in for the ad service's native ad loader (an ad service is not rebuilt): loadAD always
// answers that there is no ad, so the app's ad slot stays empty.
package com.qq.e.ads.nativ;

import android.content.Context;

import java.util.List;

public class NativeAD {
    /** the ad service's "no ad to fill" error code */
    public static final int NO_AD = 501;

    private final NativeAdListener listener;

    public NativeAD(Context context, String appId, String placementId, NativeAdListener listener) {
        this.listener = listener;
    }

    /**
     * This stub calls onNoAD before returning and ignores count, while the SDK answers later,
     * after fetching ads.
     */
    public void loadAD(int count) {
        listener.onNoAD(NO_AD);
    }

    public interface NativeAdListener {
        void onADLoaded(List<NativeADDataRef> list);

        void onNoAD(int errorCode);

        void onADStatusChanged(NativeADDataRef ad);

        void onADError(NativeADDataRef ad, int errorCode);
    }
}
