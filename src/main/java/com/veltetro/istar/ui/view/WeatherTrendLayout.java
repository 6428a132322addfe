/*
 * Wraps the trend view and a close button in a frame that animates in and out. show sets the trend
 * height, loads the trend and plays up_to_down; hide resets the loaded state and plays down_to_up,
 * hiding the dim view once that animation ends. Taps on the close button are passed to the
 * TrendCloseObserver when one is set.
 */
package com.veltetro.istar.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.veltetro.zaerrstrear.R;

/**
 * Container for the weather trend view and its close button. It slides in through show() with a
 * height and slides out through hide().
 */
public class WeatherTrendLayout extends FrameLayout {
    private Context context;
    private View rootView;

    private ViewWeatherTrend trendView;

    private ImageButton closeButton;

    private TrendCloseObserver observer;

    public void setObserver(TrendCloseObserver observer) {
        this.observer = observer;
    }

    public WeatherTrendLayout(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;
        // Inflating with this frame as the parent attaches the layout, so the children are found
        // on the frame itself.
        rootView = LayoutInflater.from(this.context).inflate(R.layout.view_trend_container, this);
        trendView = (ViewWeatherTrend) findViewById(R.id.rl_wth_detail);
        closeButton = (ImageButton) findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (observer != null) {
                    observer.onClose();
                }
            }
        });
    }

    public void show(View dimView, int height) {
        trendView.setViewHeight(height);
        trendView.loadTrend();
        slideIn();
    }


    /**
     * Resets the loaded state before the animation starts, so isShowing turns false at once.
     */
    public void hide(final View dimView) {
        trendView.resetLoaded();
        slideOut(dimView);
    }

    private void slideIn() {
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.up_to_down);
        startAnimation(anim);
    }

    private void slideOut(final View dimView) {
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.down_to_up);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // dimView is hidden only once the slide-out ends; a null dimView is allowed.
                if (dimView != null) {
                    dimView.setVisibility(GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        startAnimation(anim);
    }

    /**
     * Reports the trend view's loaded flag, not whether the frame is visible on screen.
     */
    public boolean isShowing() {
        return trendView.isLoaded();
    }

    public interface TrendCloseObserver {
        public void onClose();
    }
}
