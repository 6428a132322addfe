/*
 * Header page whose show and hide calls go to the subclass's onShow and onHide.
 */
package com.veltetro.istar.ui.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A page of the calendar tab's header.
 */
public abstract class BaseTopLayout extends FrameLayout {

    public BaseTopLayout(Context context) {
        super(context);
    }

    public void show() {
        onShow();
    }

    public void hide() {
        onHide();
    }

    public abstract void onShow();

    public abstract void onHide();
}
