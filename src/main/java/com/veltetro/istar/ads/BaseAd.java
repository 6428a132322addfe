/*
 * Base of the ads AdSlot holds: each subclass must load into a container, while the lifecycle
 * hooks do nothing by default.
 */
package com.veltetro.istar.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * An ad shown in a container.
 */
public abstract class BaseAd {

    public abstract void loadAd(Context context, FrameLayout container, int index);

    public void resume() {
    }

    public void pause() {
    }

    public void release() {
    }
}
