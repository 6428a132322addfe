/*
 * Ties one page's ad to that page's lifecycle: showAd creates a TxNativeAd only while AdManager's
 * flag is on, and resume, pause and stop forward to it, doing nothing when no ad was created.
 */
package com.veltetro.istar.ads;

import android.app.Activity;
import android.widget.FrameLayout;

/**
 * The ad slot of a page.
 */
public class AdSlot {
    private BaseAd ad;

    /**
     * Loads a native ad into the container when ads are on.
     */
    public void showAd(Activity activity, FrameLayout container, int index) {
        if (AdManager.getInstance().isAdShow()) {
            ad = new TxNativeAd();
            ad.loadAd(activity, container, index);
        }
    }

    public void resume() {
        if (ad != null) {
            ad.resume();
        }
    }

    public void pause() {
        if (ad != null) {
            ad.pause();
        }
    }

    public void stop() {
        if (ad != null) {
            ad.release();
            // Cleared so that a resume or pause after stop does nothing.
            ad = null;
        }
    }
}
