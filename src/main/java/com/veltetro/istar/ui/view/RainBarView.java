/*
 * Bare view that stores a rain height and a background colour; of the two setters, only
 * setRainBgColor changes what is shown, by applying the colour as the view's background.
 */
package com.veltetro.istar.ui.view;

import android.content.Context;
import android.view.View;

public class RainBarView extends View {
    private int rainBgColor;
    private int rainHeight;

    public RainBarView(Context context) {
        super(context);
    }

    public int getRainHeight() {
        return rainHeight;
    }

    public void setRainHeight(int rainHeight) {
        this.rainHeight = rainHeight;
    }

    public int getRainBgColor() {
        return rainBgColor;
    }

    public void setRainBgColor(int rainBgColor) {
        this.rainBgColor = rainBgColor;
        setBackgroundColor(this.rainBgColor);
    }

    public void setPx(int px) {
    }
}
