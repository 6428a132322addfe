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
        setVisibility(VISIBLE);
        onShow();
    }

    public void hide() {
        setVisibility(INVISIBLE);
        onHide();
    }

    public abstract void onShow();

    public abstract void onHide();
}
