/*
 * A WebView whose constructor turns JavaScript on right after the layout inflates it, so pages
 * loaded into it can run scripts from the first load.
 */
package com.veltetro.istar.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The transparent weather page of the header, JavaScript on.
 */
public class IStarWeatherWebView extends WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public IStarWeatherWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
    }
}
