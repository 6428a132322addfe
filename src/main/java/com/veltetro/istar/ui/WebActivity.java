/*
 * Shows one web page in an IStarWebView under a title bar with back and close buttons, a progress
 * bar and an error panel that replaces the page when the main page fails to load. onCreate
 * inflates the layout and initViews wires listeners, then installs the web clients, loads the
 * "url" extra with extra request headers (or a bundled asset page when there is none), and finally
 * applies the title, hidden and horizontal options from the intent extras and then from the url's
 * query parameters. Fullscreen video from the page is moved into a separate landscape container,
 * and the Back key leaves that video before it walks page history. Resume and pause are passed to
 * the page as JavaScript calls to IStar.
 */
package com.veltetro.istar.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltetro.istar.model.IStarCity;
import com.veltetro.istar.service.WeatherService;
import com.veltetro.istar.ui.base.ServiceActivity;
import com.veltetro.istar.ui.view.MyProgressBar;
import com.veltetro.istar.util.CommonParams;
import com.veltetro.istar.util.CommonUtils;
import com.veltetro.istar.util.Logger;
import com.veltetro.istar.util.NetworkUtil;
import com.veltetro.istar.webview.IStarWebView;
import com.veltetro.zaerrstrear.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WebActivity extends ServiceActivity implements IStarWebView.WebViewObserver {

    IStarWebView webView;
    FrameLayout videoContainer;
    FrameLayout contentContainer;
    private RelativeLayout titleBar;
    private TextView errorBackButton;
    private RelativeLayout errorContainer;
    private TextView titleText;
    private TextView backButton;
    private TextView closeButton;
    private MyProgressBar progressBar;
    /**
     * Each key is read both as an intent extra and as a query parameter of the loaded url.
     */
    private final String hiddenKey = "hidden";
    private final String titleKey = "title";
    private final String horizontalKey = "horizontal";
    private final String stbKey = "stb";

    /**
     * A non-null customView means fullscreen video is showing; onKeyDown and hideCustomView test
     * it.
     */
    private View customView;
    private FrameLayout customViewContainer;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Orientation requested before the video went fullscreen, restored when it is hidden.
     */
    private int orientationBeforeCustomView;
    /**
     * Shared fill-parent params, used both for the video view inside its wrapper and for the
     * wrapper inside videoContainer.
     */
    private static final FrameLayout.LayoutParams FILL_PARAMS = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("WebActivity", "cycle--->onCreate");
        setContentView(R.layout.activity_web);
        initViews();
    }

    public void initViews() {
        webView = (IStarWebView) findViewById(R.id.web_istar);
        titleBar = (RelativeLayout) findViewById(R.id.ly_title);
        errorBackButton = (TextView) findViewById(R.id.btn_error_back);
        errorContainer = (RelativeLayout) findViewById(R.id.rl_error_container);
        titleText = (TextView) findViewById(R.id.tv_title);
        backButton = (TextView) findViewById(R.id.btn_back);
        closeButton = (TextView) findViewById(R.id.btn_close);
        progressBar = (MyProgressBar) findViewById(R.id.pg_loading);
        videoContainer = (FrameLayout) findViewById(R.id.fl_video_container);
        contentContainer = (FrameLayout) findViewById(R.id.fl_container);

        webView.setWebObs(this);
        // Returning true consumes every long press, so the WebView's own long-press handling does
        // not run.
        webView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        // Back steps through page history and closes the activity only when there is none left.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Tapping the error panel reloads and hides the panel at once; if the reload fails again,
        // the error callbacks show it again.
        errorContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                webView.reload();
                showErrorView(false);
            }
        });

        // Clients are installed before the first load so that the first page's progress and error
        // callbacks are handled.
        setupWebClients();
        loadUrl();
        // Runs after loading starts, so the title and bar visibility are applied while the page
        // loads.
        loadIntentExtras();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        webView.destroy();
    }

    public void loadIntentExtras() {
        Intent intent = getIntent();
        // A missing title extra leaves the title text empty.
        String title = intent.getStringExtra(titleKey);
        titleText.setText(title);
        boolean hidden = intent.getBooleanExtra(hiddenKey, false);
        if (hidden) {
            titleBar.setVisibility(View.GONE);
        }
        boolean hor = intent.getBooleanExtra(horizontalKey, false);
        if (hor) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        // The url can hide the bar, enable stb or force landscape, but never undo what the extras
        // set; a title in the url replaces the title extra.
        applyUrlParams(intent.getStringExtra("url"));
    }

    /**
     * Boolean.valueOf is true only for "true" in any letter case, so "hidden=1" leaves the bar
     * visible; stb can be turned on only from the url.
     */
    private void applyUrlParams(String url) {
        if (!TextUtils.isEmpty(url)) {
            Map<String, String> urlParams = CommonUtils.parseUrlParams(url);
            if (urlParams.containsKey(hiddenKey) && Boolean.valueOf(urlParams.get(hiddenKey))) {
                titleBar.setVisibility(View.GONE);
            }
            if (urlParams.containsKey(stbKey) && Boolean.valueOf(urlParams.get(stbKey))) {
                webView.enableStb();
            }
            if (urlParams.containsKey(titleKey)) {
                String title = urlParams.get(titleKey);
                titleText.setText(title);
            }
            if (urlParams.containsKey(horizontalKey) && Boolean.valueOf(urlParams.get(horizontalKey))) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }

    public void loadUrl() {
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        // Headers are built only for a real url; the asset fallback loads with no extra headers.
        if (!TextUtils.isEmpty(url)) {
            Map<String, String> requestHeaders = new HashMap<String, String>();
            putRequestParams(requestHeaders, url);
            webView.loadUrl(url, requestHeaders);
        } else {
            webView.loadUrl("file:///android_asset/jstest/index.html");
        }

    }

    public void putRequestParams(Map<String, String> map, String url) {
        // Common params are only added for the app's own site
        boolean useCommonParams = isOwnSite(url);
        IStarCity city = WeatherService.getInstance().getCurrentCity();
        if (city != null) {
            Logger.debug("WebActivity", "city id=" + city.getCityID());
            map.put("c", city.getCityID());
        }
        map.put("channel", "bd");
        map.put("jv", "2");
        if (useCommonParams) {
            map.putAll(CommonParams.getCommonParams());
        }
    }

    private static boolean isOwnSite(String url) {
        // A url with no host, such as a relative or malformed one, is treated as not the own site.
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        // Lowercasing with Locale.US keeps the match independent of the device locale.
        host = host.toLowerCase(Locale.US);
        // The leading dot in the suffix stops a host such as "myservice.example" from matching.
        return host.equals("service.example") || host.endsWith(".service.example");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug("WebActivity", "cycle--->onResume");
        // The page is told about each resume through a javascript: url.
        webView.loadUrl("javascript: IStar.onResume()");
    }

    public void setupWebClients() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.debug("WebActivity", "webview--->shouldOverrideUrlLoading url=" + url);
                // Returning false lets the WebView load every link itself instead of passing it to
                // another app.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Logger.debug("WebActivity", "webview--->onPageStarted url==" + url);
                // Each page start restarts the progress bar; a main-frame error hides it.
                progressBar.startLoading();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Logger.debug("WebActivity", "webview--->onPageFinished url=" + url);
                // Close is shown only when there is history, since without history the back button
                // already closes the activity.
                if (webView.canGoBack()) {
                    closeButton.setVisibility(View.VISIBLE);
                } else {
                    closeButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                // On newer platforms, super forwards main-frame errors to the older overload
                // below, so both handlers can run for one failure. A failed sub-resource, such as
                // one image, leaves the page shown.
                super.onReceivedError(view, request, error);
                Logger.debug("WebActivity", "webview--->onReceivedError2");
                // Only main-frame errors hide the progress bar and show the error panel.
                if (request.isForMainFrame()) {
                    progressBar.setVisibility(View.GONE);
                    showErrorView(true);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Logger.debug("WebActivity", "webview--->onReceivedError errorCode=" + errorCode
                        + "  description=" + description);
                // Blanks the failed page's body through JavaScript before showing the error panel.
                view.loadUrl("javascript:document.body.innerHTML=''");
                showErrorView(true);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                Logger.debug("WebActivity", "webview--->onProgressChanged  newProgress="
                        + newProgress);
                progressBar.updateProgress(newProgress);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
                Logger.debug("WebActivity", "webview--->onShowCustomView");
                showCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                super.onHideCustomView();
                Logger.debug("WebActivity", "webview--->onHideCustomView");
                hideCustomView();
            }

            @Override
            public View getVideoLoadingProgressView() {
                Logger.debug("WebActivity", "webview--->getVideoLoadingProgressView");
                return super.getVideoLoadingProgressView();
            }
        });
    }

    private void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // Only one custom view at a time: a second request is dismissed through its own callback
        // and nothing else changes.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }

        // Saves the current request so hideCustomView can put it back after forcing landscape.
        orientationBeforeCustomView = getRequestedOrientation();
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        customViewContainer = new FrameLayout(this);
        customViewContainer.setBackgroundResource(R.color.black_a);
        customViewContainer.addView(view, FILL_PARAMS);

        // The page container is hidden and the black wrapper holding the video fills
        // videoContainer.
        contentContainer.setVisibility(View.GONE);
        videoContainer.setVisibility(View.VISIBLE);
        videoContainer.addView(customViewContainer, FILL_PARAMS);
        // Passing false sets FLAG_FULLSCREEN, since setFullScreen sets the flag when its argument
        // is false.
        setFullScreen(false);
        // The fields are set last; from here on customView marks the video as showing.
        customView = view;
        customViewCallback = callback;
    }

    /**
     * Restores the page, clears fullscreen and requests the orientation asked for before the custom
     * view. Fields are cleared before the callback, so a repeated hide does nothing.
     */
    private void hideCustomView() {
        if (customView != null) {
            contentContainer.setVisibility(View.VISIBLE);
            videoContainer.setVisibility(View.GONE);
            setFullScreen(true);
            setOrientation(orientationBeforeCustomView);

            videoContainer.removeView(customViewContainer);
            customViewContainer = null;
            customView = null;
            customViewCallback.onCustomViewHidden();
        }
    }

    private void setFullScreen(boolean enable) {
        int flag = enable ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN;
        // The mask limits the change to FLAG_FULLSCREEN: true gives flag 0 and clears it, false
        // sets it.
        getWindow().setFlags(flag, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void setOrientation(int orientation) {
        // Skips the request when the same orientation is already requested.
        if (getRequestedOrientation() != orientation) {
            setRequestedOrientation(orientation);
        }
    }

    /**
     * Swaps the web view and the error panel; the panel's text depends on whether a network is
     * available when it is shown.
     */
    private void showErrorView(boolean show) {
        if (show) {
            errorContainer.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            boolean isNetAvailable = NetworkUtil.isNetworkAvailable(WebActivity.this);
            if (!isNetAvailable) {
                errorBackButton.setText(R.string.loading_failed2);
            } else {
                errorBackButton.setText(R.string.loading_failed);
            }
        } else {
            errorContainer.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes a fullscreen video, then goes back in page history, and only then
        // falls to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (customView != null) {
                hideCustomView();
                return true;
            } else if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void setLandscape(boolean landscape) {
        if (landscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.debug("WebActivity", "cycle--->onConfiguration Changed");
    }

    @Override
    protected void onPause() {
        Logger.debug("WebActivity", "cycle--->onPause");
        super.onPause();
        // Tells the page about the pause after the activity's own pause handling.
        webView.loadUrl("javascript: IStar.onPause()");
    }
}
