/*
 * Holds the bitmap for the current weather type, looked up through WeatherIconMapper, and draws it
 * sliding right by STEP pixels each frame, wrapping at the view's width. onDraw schedules its own
 * next frame, so the loop runs only while isAnimating is true and stops by itself otherwise.
 * start, setPause and setWeather invalidate the view, which restarts the loop when the conditions
 * hold again.
 */
package com.veltetro.istar.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.veltetro.istar.config2.WeatherIconMapper;
import com.veltetro.istar.model.WeatherInfo;

import java.util.Locale;

/**
 * The header's weather layer: the current weather's icon drifting across while started and not
 * paused.
 */
public class WthAnimSurfaceView extends View {
    private static final float STEP = 2f;
    private int weather = -1;
    private Bitmap icon;
    private boolean started;
    private boolean paused;
    private float x;

    public WthAnimSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void updateWeather(WeatherInfo info) {
        try {
            // A weather type that is not a number becomes -1, which clears the icon.
            setWeather(Integer.parseInt(info.getWeatherType()));
        } catch (NumberFormatException e) {
            setWeather(-1);
        }
    }

    public void setWeather(int weather) {
        // An unchanged type skips the bitmap decode.
        if (this.weather != weather) {
            this.weather = weather;
            // The type is formatted as two digits, so 7 becomes "07"; a resource of 0 leaves no
            // icon.
            int res = weather < 0 ? 0
                    : WeatherIconMapper.getIconRes(String.format(Locale.US, "%02d", weather));
            icon = res == 0 ? null : BitmapFactory.decodeResource(getResources(), res);
            invalidate();
        }
    }

    public void start() {
        started = true;
        invalidate();
    }

    public void stop() {
        started = false;
        invalidate();
    }

    public void setPause(boolean pause) {
        paused = pause;
        invalidate();
    }

    public boolean isAnimating() {
        return started && !paused && icon != null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isAnimating()) {
            return;
        }
        // Drawn a quarter of the way down the view.
        canvas.drawBitmap(icon, x, getHeight() / 4f, null);
        // With a width of 300, x goes from 299 to 301 % 300 = 1. The max with 1 avoids a modulo by
        // zero before layout.
        x = (x + STEP) % Math.max(1, getWidth());
        postInvalidateOnAnimation();
    }
}
