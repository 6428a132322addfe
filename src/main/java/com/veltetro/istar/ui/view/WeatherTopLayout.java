/*
 * Shows the current weather header: temperature, range, description, AQI and PM2.5 text, location,
 * a date area, an animated background and a web page chosen by weather type. refreshWeather pushes
 * a WeatherInfo through the animation parent, the surface view, the text setters and the web view.
 * onShow and onHide start and stop the surface, the animations and the page. A WeatherObserver
 * reports whether the trend panel is showing, supplies the weather code for restarts and receives
 * most taps. A rotating image shows loading between startLoading and stopLoading.
 */
package com.veltetro.istar.ui.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltetro.istar.config2.IStarConfig;
import com.veltetro.istar.model.WeatherInfo;
import com.veltetro.istar.navigation.Analytics;
import com.veltetro.istar.ui.WebActivity;
import com.veltetro.istar.util.FileCache;
import com.veltetro.istar.util.Logger;
import com.veltetro.istar.webview.IStarWeatherWebView;
import com.veltetro.zaerrstrear.R;

public class WeatherTopLayout extends BaseTopLayout implements View.OnClickListener {
    private Context context;

    public LinearLayout weatherContainer;
    public LinearLayout dateContainer;
    public LinearLayout aqiContainer;
    public TextView yearView;
    public TextView monthView;

    private TextView temView;
    private TextView temFlagView;
    private TextView desView;
    private TextView rangeView;

    private TextView aqiPmView;
    private TextView airDesView;

    private TextView noWeatherView;

    private WeatherAnimateParentView animateParent;

    private ImageButton refreshButton;
    private ImageView loadingImage;

    public TextView locationView;
    public TextView locationEnView;

    private ImageView bgImage;
    private LinearLayout locationContainer;

    private TextView expireView;

    private IStarWeatherWebView webView;
    /**
     * Last URL built by refreshWeather; refreshData reloads it when showWeb is true.
     */
    private String weatherUrl;

    private WthAnimSurfaceView surfaceView;

    private WeatherObserver observer;

    public WeatherTopLayout(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public void setObserver(WeatherObserver observer) {
        this.observer = observer;
    }

    /**
     * bgImage is looked up on the inflated view, so it can be found before addView runs. Two asset
     * fonts are loaded: one for the AQI, date and English location text, and a thin one for the
     * temperature text.
     */
    public void initViews() {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_weather_top, null);

        bgImage = (ImageView) view.findViewById(R.id.img_weather_bg);
        addView(view);
        surfaceView = (WthAnimSurfaceView) view.findViewById(R.id.sf_animate_container);

        temView = (TextView) view.findViewById(R.id.tv_weather_tem);
        temFlagView = (TextView) view.findViewById(R.id.tv_weather_tem_flag);
        desView = (TextView) view.findViewById(R.id.tv_weather_des);
        rangeView = (TextView) view.findViewById(R.id.tv_weather_range);

        noWeatherView = (TextView) view.findViewById(R.id.tv_no_weather);

        aqiPmView = (TextView) view.findViewById(R.id.tv_aqi_pm);

        animateParent = (WeatherAnimateParentView) view.findViewById(R.id.fl_animate_container);

        weatherContainer = (LinearLayout) view.findViewById(R.id.ly_wth_container);
        weatherContainer.setOnClickListener(this);

        refreshButton = (ImageButton) view.findViewById(R.id.btn_refresh);
        loadingImage = (ImageView) view.findViewById(R.id.img_loading);

        yearView = (TextView) view.findViewById(R.id.tv_year);
        monthView = (TextView) view.findViewById(R.id.tv_month);
        dateContainer = (LinearLayout) view.findViewById(R.id.ly_date_container);
        aqiContainer = (LinearLayout) view.findViewById(R.id.ly_aqi_container);
        locationView = (TextView) view.findViewById(R.id.tv_location);
        locationEnView = (TextView) view.findViewById(R.id.tv_location_en);
        locationContainer = (LinearLayout) view.findViewById(R.id.ly_location_container);
        locationContainer.setOnClickListener(this);

        expireView = (TextView) view.findViewById(R.id.tv_expire);
        expireView.setOnClickListener(this);

        refreshButton.setOnClickListener(this);
        dateContainer.setOnClickListener(this);
        aqiContainer.setOnClickListener(this);
        airDesView = (TextView) view.findViewById(R.id.tv_air_des);

        Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/KellySlab.ttf");

        aqiPmView.setTypeface(font);
        airDesView.setTypeface(font);

        yearView.setTypeface(font);
        monthView.setTypeface(font);

        locationEnView.setTypeface(font);

        Typeface fontThin = Typeface.createFromAsset(getContext().getAssets(), "fonts/Exo2Thin.ttf");
        temView.setTypeface(fontThin);
        rangeView.setTypeface(fontThin);
        temFlagView.setTypeface(fontThin);

        webView = (IStarWeatherWebView) view.findViewById(R.id.web_istar);
        // A transparent background with zero alpha lets the animated layers beneath show through
        // the page.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getBackground().setAlpha(0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Logger.debug("WeatherTopLayout", "cycle--->onFinishInflate");
    }

    /**
     * isNight picks the planet shown; the sun alpha is adjusted only when weather info is present.
     */
    public void updateAnimation(boolean isNight, WeatherInfo weatherInfo) {
        animateParent.showPlanet(isNight);
        if (weatherInfo != null) {
            animateParent.adjustSunAlpha(weatherInfo.weatherType);
        }
    }

    /**
     * Hides the no-weather message, then fills each field. An empty temperature or weather type
     * shows --, while an empty min or max leaves the previous range text in place. The weather
     * type is turned into a display name by IStarConfig.
     */
    private void setWeatherInfo(WeatherInfo weatherInfo) {
        noWeatherView.setVisibility(GONE);

        if (!TextUtils.isEmpty(weatherInfo.getTempType())) {
            temView.setText(weatherInfo.getTempType());
        } else {
            temView.setText("--");
        }

        temFlagView.setVisibility(View.VISIBLE);

        if (!TextUtils.isEmpty(weatherInfo.getMin())
                && !TextUtils.isEmpty(weatherInfo.getMax())) {
            rangeView.setText(
                    weatherInfo.getMin() + "/" + weatherInfo.getMax() + "°");
        }

        IStarConfig appConfig = IStarConfig.getInstance();

        if (!TextUtils.isEmpty(weatherInfo.getWeatherType())) {
            String weatherName = appConfig.getWeatherName(weatherInfo.getWeatherType());
            desView.setText(weatherName);
        } else {
            desView.setText("--");
        }
    }

    /**
     * The colour comes from the AQI value alone and is applied to the AQI number, the PM2.5 number
     * and the description. E.g. AQI 120 with PM2.5 80 falls in the third band and colours all
     * three; an empty PM2.5 prints -- and appends the description uncoloured; a non-numeric AQI
     * gives colour 0, so everything stays plain.
     */
    private void setAqiInfo(WeatherInfo weatherInfo) {
        String aqiDes = weatherInfo.getAqiDesc();
        if (TextUtils.isEmpty(aqiDes)) {
            aqiDes = " --";
        }
        // The label is set first because the description below is appended to it.
        airDesView.setText(getContext().getString(R.string.aqi_quality));

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append("AQI:");

        String aqi = weatherInfo.getAqi();
        String pm25 = weatherInfo.getPm25();
        int color = getAqiColor(aqi);

        if (TextUtils.isEmpty(aqi)) {
            ssb.append(" --");
        } else if (color != 0) {
            appendColoredSpan(ssb, aqi, color);
        } else {
            ssb.append(aqi);
        }

        ssb.append(" PM2.5:");
        if (TextUtils.isEmpty(pm25)) {
            ssb.append(" --");
            airDesView.append(aqiDes);
        } else if (color != 0) {
            appendColoredSpan(ssb, pm25, color);
            appendColoredText(airDesView, aqiDes, color);
        } else {
            ssb.append(pm25);
            airDesView.append(aqiDes);
        }
        aqiPmView.setText(ssb);
    }

    /**
     * A null weatherInfo leaves the header unchanged. The page URL is rebuilt from the weather
     * type on every call and kept in weatherUrl for later reloads in refreshData.
     */
    public void refreshWeather(WeatherInfo weatherInfo) {
        if (weatherInfo != null) {
            Logger.debug("WeatherTopLayout", "cycle--->weather refreshWeather id=" + weatherInfo.getCityId());
            int weatherId = animateParent.refreshWeather(weatherInfo);
            // While the observer reports the trend panel showing, the animation and surface keep
            // their current weather; text, AQI and the page still update.
            if (!observer.isTrendShowing()) {
                animateParent.onWeatherChanged(weatherId);
                surfaceView.updateWeather(weatherInfo);
            }

            setWeatherInfo(weatherInfo);
            setAqiInfo(weatherInfo);

            locationEnView.setText(weatherInfo.getPinyin());

            weatherUrl = FileCache.buildWeatherUrl(weatherInfo.getWeatherType());
            webView.clearHistory();
            webView.loadUrl(weatherUrl);
        }
    }

    /**
     * Appends to the view's current text, with one colour span covering the whole appended word.
     */
    public void appendColoredText(TextView tv, String text, int color) {
        SpannableString word = new SpannableString(text);
        ForegroundColorSpan span = new ForegroundColorSpan(color);
        word.setSpan(span, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.append(word);
    }

    /**
     * Colours only the appended text: the span runs from the old builder length to the new one,
     * e.g. after AQI: (4 chars), appending 120 colours positions 4 to 7.
     */
    public void appendColoredSpan(SpannableStringBuilder ssb, String text, int color) {
        ForegroundColorSpan span = new ForegroundColorSpan(color);
        int length = ssb.length();
        ssb.append(text);
        ssb.setSpan(span, length, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Bands are upper-exclusive: below 50, 50 to 99, 100 to 149, 150 to 199, 200 to 299, and 300
     * or more each get their own colour, e.g. 75 gets the second and 300 the last. Text that is
     * not an integer, including null or empty, returns 0, which the callers treat as no colour.
     */
    public int getAqiColor(String aqiValue) {
        try {
            int value = Integer.valueOf(aqiValue);
            if (value < 50) {
                return Color.rgb(0x66, 0xcc, 0x00);
            } else if (value < 100) {
                return Color.rgb(0xfb, 0xd1, 0x2a);
            } else if (value < 150) {
                return Color.rgb(0xfe, 0x88, 0x00);
            } else if (value < 200) {
                return Color.rgb(0xcc, 0x00, 0x00);
            } else if (value < 300) {
                return Color.rgb(0x96, 0x04, 0x53);
            } else {
                return Color.rgb(0x62, 0x00, 0x1e);
            }
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setLocation(String location) {
        locationView.setText(location);
    }

    public void setYear(String year) {
        yearView.setText(year);
    }

    public void setMonthIcon(String monthIcon) {
        monthView.setText(monthIcon);
    }

    /**
     * Restarts the surface and animations, and reloads the page if one has been built.
     */
    @Override
    public void onShow() {
        refreshData(true);
    }

    /**
     * Does nothing while the observer reports the trend panel showing. showWeb controls whether
     * weatherUrl is reloaded, and only once a weather refresh has set it.
     */
    public void refreshData(boolean showWeb) {
        if (!observer.isTrendShowing()) {
            String weatherCode = observer.getWeatherCode();
            if (!TextUtils.isEmpty(weatherCode)) {
                try {
                    // A non-numeric weather code skips the weather id, but the surface is still
                    // started.
                    int weatherId = Integer.parseInt(weatherCode);
                    animateParent.onWeatherChanged(weatherId);
                    surfaceView.setWeather(weatherId);
                } catch (NumberFormatException e) {
                }
            }
            surfaceView.start();
            if (showWeb && !TextUtils.isEmpty(weatherUrl)) {
                webView.loadUrl(weatherUrl);
            }
        }
    }

    /**
     * Stops the surface and animations and replaces the weather page with a local asset page while
     * hidden; onShow restarts them through refreshData.
     */
    @Override
    public void onHide() {
        surfaceView.stop();
        animateParent.stopAnimations();
        webView.clearHistory();
        webView.loadUrl("file:///android_asset/jstest/null.html");
    }

    /**
     * Stops only the animation parent; unlike onHide, the surface and page keep running.
     */
    public void pauseAnimation() {
        animateParent.stopAnimations();
    }

    public void setExpireVisible(boolean visible) {
        expireView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setBackgroundImage(int resId) {
        bgImage.setImageResource(resId);
    }

    /**
     * Built on the first startLoading and dropped by stopLoading, so each loading cycle gets a new
     * animation.
     */
    private Animation rotateAnimation;

    public void startLoading() {
        if (rotateAnimation == null) {
            // Spins from -360 to 360 degrees about the image centre, two full turns every 2000 ms,
            // repeating forever.
            rotateAnimation = new RotateAnimation(-360f, 360f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(2000);
            rotateAnimation.setFillAfter(true);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setRepeatMode(Animation.RESTART);
        }

        // Does not start again while a spin is already running, so repeated calls do not restart
        // it.
        if (!rotateAnimation.hasStarted()) {
            loadingImage.startAnimation(rotateAnimation);
        }
        loadingImage.setVisibility(View.VISIBLE);
    }

    public void stopLoading() {
        if (rotateAnimation != null) {
            if (rotateAnimation.hasStarted()) {
                rotateAnimation.cancel();
            }
            loadingImage.clearAnimation();
            rotateAnimation = null;
        }
        loadingImage.setVisibility(View.GONE);
    }

    public void setRefreshVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;

        refreshButton.setVisibility(visibility);
    }

    /**
     * Passes the pause state to the surface without stopping it.
     */
    public void setWthPause(boolean isPause) {
        surfaceView.setPause(isPause);
    }

    /**
     * A tap on the weather area also calls onHide after notifying the observer, which stops the
     * animations and the page. The AQI area logs an analytics event and opens the air-quality page
     * in WebActivity with a title extra. Every other tap goes to the observer and is ignored when
     * none is set.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ly_wth_container: {
                if (observer != null) observer.onWeatherClick();
                onHide();
            } break;
            case R.id.ly_date_container: {
                if (observer != null) observer.onDateClick();
            } break;
            case R.id.ly_location_container: {
                if (observer != null) observer.onLocationClick();
            } break;
            case R.id.ly_aqi_container: {
                Analytics.eventBaiDuStatics(getContext(), "mof", "空气质量2");
                Intent intent = new Intent();
                intent.setClass(getContext(), WebActivity.class);
                intent.putExtra("url", "http://weather-site.example/weather/air");
                intent.putExtra("title", "空气质量");
                getContext().startActivity(intent);
            } break;
            case R.id.tv_expire: {
                if (observer != null) observer.onExpireClick();
            } break;
            case R.id.btn_refresh: {
                if (observer != null) observer.onRefreshClick();
            } break;
        }
    }

    /**
     * isTrendShowing and getWeatherCode are called without a null check from refreshWeather and
     * refreshData, so an observer must be set before either runs.
     */
    public interface WeatherObserver {
        public boolean isTrendShowing();
        public String getWeatherCode();
        public void onLocationClick();
        public void onRefreshClick();
        public void onDateClick();
        public void onWeatherClick();
        public void onExpireClick();
    }
}
