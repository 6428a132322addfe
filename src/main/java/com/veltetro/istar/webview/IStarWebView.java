/*
 * A WebView that turns JavaScript on when inflated and can expose one script object named stb,
 * whose setLandscape call is handed to an observer. Android runs bridge calls on a background
 * thread, so enableStb posts each call to the view's UI thread. The observer set through setWebObs
 * is read only when that posted call runs, so it may be set before or after enableStb.
 */
package com.veltetro.istar.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * The web page view of WebActivity, JavaScript on.
 */
public class IStarWebView extends WebView {
    private WebViewObserver observer;

    public interface WebViewObserver {
        void setLandscape(boolean landscape);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public IStarWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
    }

    public void setWebObs(WebViewObserver observer) {
        this.observer = observer;
    }

    /**
     * Lets the page ask for landscape or portrait through stb.setLandscape(boolean).
     */
    @SuppressLint("JavascriptInterface")
    public void enableStb() {
        addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void setLandscape(final boolean landscape) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        // A request made while no observer is set is dropped, not queued.
                        if (observer != null) {
                            observer.setLandscape(landscape);
                        }
                    }
                });
            }
        }, "stb");
    }
}
