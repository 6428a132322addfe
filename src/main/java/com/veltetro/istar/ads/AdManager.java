/*
 * Holds one process-wide ad flag: getInstance creates the single instance on first use, init loads
 * the saved "ad-show" preference into it, and setAdShow overrides that value until init runs
 * again.
 */
package com.veltetro.istar.ads;

import android.content.Context;

import com.veltetro.istar.util.PreferenceStore;

/**
 * Whether ads are shown: the server's ad flag, kept in the "ad-show" preference.
 */
public class AdManager {
    private static AdManager instance;
    private boolean adShow;

    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public void init(Context context) {
        adShow = PreferenceStore.getBoolean(context, "ad-show");
    }

    public void setAdShow(boolean adShow) {
        this.adShow = adShow;
    }

    public boolean isAdShow() {
        return adShow;
    }
}
