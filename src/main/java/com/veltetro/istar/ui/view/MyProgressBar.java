/*
 * Draws a filled bar whose length is the progress percentage of the view's width, in color org_a.
 * startLoading shows it empty, updateProgress grows it and hides it at 100 or more, and each
 * change redraws.
 */
package com.veltetro.istar.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.veltetro.zaerrstrear.R;

/**
 * A thin horizontal page-loading bar.
 */
public class MyProgressBar extends View {
    private final Paint paint = new Paint();
    private int progress;

    public MyProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(getResources().getColor(R.color.org_a));
    }

    public void startLoading() {
        progress = 0;
        setVisibility(VISIBLE);
        invalidate();
    }

    /**
     * Hides the bar at 100.
     */
    public void updateProgress(int progress) {
        this.progress = progress;
        // Any value of 100 or more hides the view, but the new progress is still stored and the
        // view still invalidated.
        if (progress >= 100) {
            setVisibility(GONE);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Float division keeps fractional lengths: progress 40 on a 500-pixel view fills 0 to 200
        // pixels.
        canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), paint);
    }
}
