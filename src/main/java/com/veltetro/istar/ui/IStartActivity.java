/*
 * Runs the app's main screen: a startup splash, a bottom button bar that swaps calendar, card and
 * mine fragments in one container, a weather trend panel, and in-app updates. At creation, weather
 * cached in a file is shown at once. When the bound service is ready, weather is requested by the
 * saved city code, and each location result can trigger a location-based request. Every reply
 * comes back through onServiceResult, which updates currentCity, the city history, the calendar
 * fragment and the cache, and retries through the handler. Update checks arrive as local
 * broadcasts and are held back until the splash is hidden; ApkDownloader callbacks then drive a
 * progress dialog and the installer.
 */
package com.veltetro.istar.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.veltetro.istar.navigation.NavigationBarHelper;
import com.veltetro.istar.navigation.WebLauncher;
import com.veltetro.istar.model.IStarCity;
import com.veltetro.istar.model.IStarCityLst;
import com.veltetro.istar.model.Location;
import com.veltetro.istar.model.WeatherInfo;
import com.veltetro.istar.service.ApkDownloader;
import com.veltetro.istar.service.IStartService;
import com.veltetro.istar.service.ConfigCallback;
import com.veltetro.istar.service.WeatherService;
import com.veltetro.istar.ui.base.ServiceActivity;
import com.veltetro.istar.ui.home.AmusingFragment;
import com.veltetro.istar.ui.home.CalendarFragment;
import com.veltetro.istar.ui.home.MineFragment;
import com.veltetro.istar.ui.view.BtnGroupLayoutView;
import com.veltetro.istar.ui.view.WeatherTrendLayout;
import com.veltetro.istar.util.CommonUtils;
import com.veltetro.istar.util.DateHelper;
import com.veltetro.istar.util.FileCache;
import com.veltetro.istar.util.Logger;
import com.veltetro.istar.util.NetworkUtil;
import com.veltetro.istar.util.PreferenceStore;
import com.veltetro.zaerrstrear.R;
import com.tuijkijkjdskjfdjiffd.Wn;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity listens to its own service, the downloader, config callbacks, the calendar
 * fragment, the bottom bar and the trend panel, so most of its behaviour starts from callbacks
 * rather than direct calls.
 */
public class IStartActivity extends ServiceActivity
        implements IStartService.ServiceListener, ApkDownloader.DownloadListener,
        ConfigCallback, CalendarFragment.CalendarListener,
        BtnGroupLayoutView.OnBtnGroupCheckedListener, WeatherTrendLayout.TrendCloseObserver {
    private static final String TAG = "IStartActivity";
    /**
     * Value that weatherRetryCount is reset to. Because the retry check is a post-decrement above
     * zero, a run of replies with city code "1" gets 3 delayed retries (3→2, 2→1, 1→0) before the
     * fourth gives up.
     */
    private static final int MAX_WEATHER_REQUEST_COUNT = 3;
    private static final int MSG_BACK_AGAIN = 10;
    /**
     * Request code matched in onActivityResult for a result that carries either a location or a
     * city id.
     */
    private static final int REQUEST_CITY_OBTAIN = 2;
    /**
     * These three values serve both as weather request codes handed to the service and as handler
     * message codes. A retry can therefore post the reply's request code straight back to the
     * handler, which replays the matching request.
     */
    private static final int MSG_GET_WEATHER_FIND = 4;
    private static final int MSG_GET_WEATHER_BY_SDK = 5;
    private static final int MSG_GET_WEATHER_BY_SEARCH = 6;
    private static final int MSG_HIDE_ANIM = 16;
    private static final int MSG_FIRST_AFTER_VIEW = 15;
    public BtnGroupLayoutView bottomContainer;
    public MineFragment mineFragment;
    public CalendarFragment calendarFragment;
    public AmusingFragment cardFragment;
    /**
     * Set to 3 in onServiceReady and decremented once per location callback.
     */
    public int connectState;
    WeatherService weatherService;
    IStarCity currentCity;
    /**
     * The gTime of the last parsed weather drives the five-minute throttle in requestWeather. This
     * value is replaced on every successful parse.
     */
    WeatherInfo currentWeather;
    private int weatherRetryCount = MAX_WEATHER_REQUEST_COUNT;
    /**
     * Filled field by field from location callbacks, or replaced wholesale by the location passed
     * back in onActivityResult; requestWeatherBySdk reads whatever it holds at that moment.
     */
    Location locationInfo = new Location();
    private RelativeLayout rootContent;
    private RelativeLayout loadingLayout;
    private ImageView loadingImage;
    private FrameLayout weatherContainer;
    private WeatherTrendLayout weatherPanel;
    /**
     * Holds the update extras read later: "update_msg" for the dialog text, and "apk_url" and
     * "apk_size" for the download.
     */
    private Bundle updateBundle;
    /**
     * Set by the download dialog's cancel button and reset by each startDownload; installApk
     * refuses to install while it is true.
     */
    private boolean downloadCanceled = false;
    private Dialog downloadDialog;
    private ProgressBar downloadProgressBar;
    private TextView downloadProgressText;
    /**
     * initialAnimDone and pendingUpdate together delay the update dialog until the splash has slid
     * away. A broadcast arriving earlier only sets pendingUpdate, and MSG_HIDE_ANIM shows the
     * dialog later.
     */
    private boolean initialAnimDone = false;
    private boolean pendingUpdate = false;
    /**
     * 启动时为true，onResume执行后置为false
     */
    boolean firstInit = true;
    /**
     * true,天气请求进行中
     */
    boolean weatherRequesting = false;
    /**
     * Set in onDestroy and cleared in onResume; showUpdateDialog checks it so no dialog is built
     * for a destroyed activity.
     */
    boolean destroyed = false;
    /**
     * City id returned in onActivityResult; requestWeatherSearch does nothing while it is empty.
     */
    private String searchCityId;
    /**
     * Created with the no-argument constructor while the activity is being constructed, so all
     * messages, including the delayed retries, run on that thread's looper.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_WEATHER_FIND:
                    requestWeather();
                    break;
                case MSG_GET_WEATHER_BY_SDK:
                    requestWeatherBySdk();
                    break;
                case MSG_GET_WEATHER_BY_SEARCH:
                    requestWeatherSearch();
                    break;
                case MSG_BACK_AGAIN:
                    // Closes the three-second window in which a second back press exits.
                    backPressed = false;
                    break;
                case MSG_FIRST_AFTER_VIEW:
                    applyWeather(currentWeather);
                    break;
                case MSG_HIDE_ANIM:
                    // Fired 1 or 3 seconds after onCreate by loadLoadingImage. Setting
                    // initialAnimDone before the pending check means later update broadcasts show
                    // their dialog immediately.
                    hideLoadingAnimation();
                    initialAnimDone = true;
                    if (pendingUpdate) {
                        showUpdateDialog();
                        pendingUpdate = false;
                    }
                    // The update badge is restored from the persisted "update" flag, which
                    // setUpdateVisible may have written before the splash finished.
                    if (PreferenceStore.getBoolean(IStartActivity.this, "update")) {
                        bottomContainer.setUpdateVisibility(View.VISIBLE);
                    } else {
                        bottomContainer.setUpdateVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Local broadcast receiver; both actions only refresh the calendar fragment, and are ignored
     * if it has not been created yet.
     */
    public BroadcastReceiver holidayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.debug(TAG, "receiver--->config receiver. action=" + action);
            if ("broad_cast_holiday".equals(action)) {
                // The year extra is only logged; the whole calendar is refreshed whatever its
                // value.
                int year = intent.getIntExtra("year", 0);
                Logger.debug(TAG, "receiver--->holiday receiver. year=" + year);
                if (calendarFragment != null) calendarFragment.refreshCalendar();
            } else if ("broad_cast_banner".equals(action)) {
                if (calendarFragment != null) calendarFragment.refreshTopAdapter();
            }

        }
    };
    /**
     * The extras "need", "requestCode" and "data" come from the update check. Request code 4
     * drives the update badge in both branches, and MineFragment.MSG_CHECK_UPDATE gets an
     * up-to-date toast.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean need = intent.getBooleanExtra("need", false);
            int requestCode = intent.getIntExtra("requestCode", 0);
            Logger.debug(TAG, "checkUpdate---> checkUpdateReceiver  isNeed="
                    + need + "  requestCode=" + requestCode);
            if (!need) {// 已经是最新版本了
                if (requestCode == 4) setUpdateVisible(false);// 隐藏更新的文字图标
                if (requestCode == MineFragment.MSG_CHECK_UPDATE)
                    Toast.makeText(IStartActivity.this,
                                    R.string.new_version, Toast.LENGTH_LONG).show();// 新版本
            } else {
                if (requestCode == 4) setUpdateVisible(true);// 显示更新的文字图标
                updateBundle = intent.getBundleExtra("data");
                // Before the splash is hidden the bundle is only stored, and MSG_HIDE_ANIM shows
                // the dialog later.
                if (initialAnimDone) {
                    showUpdateDialog();
                } else {
                    pendingUpdate = true;
                }

            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the views are looked up before applyWeather inflates the main layout
        // into rootContent, and applyWeather sets bottomContainer before the delayed MSG_HIDE_ANIM
        // reads it.
        super.onCreate(savedInstanceState);
        Logger.info("act-init", "onCreate isInit=" + firstInit);
        checkApiLevel();
        setContentView(R.layout.activity_istart);
        rootContent = (RelativeLayout) findViewById(R.id.rl_parent_content);
        loadingLayout = (RelativeLayout) findViewById(R.id.rl_loading);
        loadingImage = (ImageView) findViewById(R.id.img_loading);
        weatherContainer = (FrameLayout) findViewById(R.id.ly_wth_container);
        weatherContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissWeatherPanel();
            }
        });
        // The service is fetched before loadCity, which reads the saved city through it.
        weatherService = WeatherService.getInstance();
        currentCity = weatherService.loadCity();// 读取现在的城市
        // The cached weather is shown straight away, so the calendar has data before the service
        // connects.
        currentWeather = loadCachedWeather();
        registerReceivers();
        bindBoundService();
        // 首次启动时，需要初始化主窗口
        applyWeather(currentWeather);
        loadLoadingImage();

        // Keeps the first onResume from refreshing weather, since onServiceReady already requests
        // it at startup.
        firstInit = true;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void checkApiLevel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        }
    }

    /**
     * Shows the splash image from the URL stored in preferences for 3 seconds. If no bitmap is
     * returned, the bundled default is shown and the splash hides after 1 second.
     */
    private void loadLoadingImage() {
        Logger.info("act-init", "loading image");
        String url = PreferenceStore.getLoadingImageUrl(IStartActivity.this);
        Logger.debug(TAG, "first--->url=" + url);
        Bitmap bm = new WebLauncher().loadBitmap(url);
        if (bm != null) {
            loadingImage.setImageBitmap(bm);
            handler.sendEmptyMessageDelayed(MSG_HIDE_ANIM, 3000L);
        } else {
            Logger.debug(TAG, "first--->loadingImage url is null");
            loadingImage.setImageResource(R.drawable.loading_def);
            handler.sendEmptyMessageDelayed(MSG_HIDE_ANIM, 1000L);
        }
    }

    /**
     * initMainLayout must run first because it assigns bottomContainer, which adjustBottomMargin
     * changes; the calendar fragment is placed last.
     */
    public void applyWeather(WeatherInfo info) {
        initMainLayout();
        adjustBottomMargin();
        showCalendarWithWeather(info);
    }

    /**
     * On Lollipop and later, lifts the bottom bar above the navigation bar: a bar height of 126 px
     * becomes a bottom margin of 126 px. A height of 0 leaves the layout as it is. The cast
     * assumes the bar's parent is a LinearLayout.
     */
    public void adjustBottomMargin() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            NavigationBarHelper helper = new NavigationBarHelper(this);
            int navBarHeight = helper.getNavigationBarHeight(this);
            if (navBarHeight > 0) {
                LinearLayout.LayoutParams params =
                        (LinearLayout.LayoutParams) bottomContainer.getLayoutParams();
                params.setMargins(0, 0, 0, navBarHeight);
                bottomContainer.setLayoutParams(params);
            }
        }
    }

    /**
     * Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside this
     * process reach them; unregisterReceivers in exitApp removes the same two.
     */
    private void registerReceivers() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("broad_cast_holiday");
        filter.addAction("broad_cast_banner");
        manager.registerReceiver(this.holidayReceiver, filter);
        IntentFilter updateFilter = new IntentFilter();
        updateFilter.addAction("check_update");
        manager.registerReceiver(this.updateReceiver, updateFilter);
    }

    /**
     * The location listener is set again on each resume because onServiceLost removes it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        destroyed = false;
        Logger.info("act-init", "onResume isInit=" + firstInit);
        if (service != null) {
            service.setLocationListener(this);
        }
        // Skipped on the first resume after onCreate, since startup weather comes from the cache
        // and onServiceReady.
        if (!firstInit) {
            refreshWeatherIfExpired();
        }
        firstInit = false;
    }

    /**
     * Refreshes only once the calendar fragment exists, and only when there is no weather or
     * isExpired reports it stale against a 3600-second limit. The refresh goes through
     * onRefreshClick, so the retry count is reset as well.
     */
    private void refreshWeatherIfExpired() {
        if (calendarFragment != null && (currentWeather == null
                || WeatherInfo.isExpired(currentWeather.getUpdateTime(), 3600))) {
            Logger.debug(TAG, "onResume weather is expired, grab time is over 1 hour");
            onRefreshClick();
        }
    }

    /**
     * Reads the cache file that onServiceResult writes with the raw response text, then parses it
     * with the same parser used for live replies. An empty read skips parsing and returns null.
     */
    public WeatherInfo loadCachedWeather() {
        Logger.info("act-init", "get weather form file.");
        String fileContent = FileCache.read("/istar-file/weather_cache_abcd");
        WeatherInfo info = null;
        if (!"".equals(fileContent)) info = WeatherInfo.parseObject(fileContent);
        Logger.trace("load.....file....content==" + fileContent);
        return info;
    }

    /**
     * Inflates activity_main into rootContent, attaching it there, then finds the bottom bar
     * through the activity's view tree and becomes its listener.
     */
    public void initMainLayout() {
        LayoutInflater.from(this).inflate(R.layout.activity_main, rootContent);
        bottomContainer = (BtnGroupLayoutView) findViewById(R.id.ly_bottom_container);
        bottomContainer.setOnBtnGroupCheckedListener(this);
    }

    /**
     * Each show method reuses a fragment kept in a field and replaces whatever sits in
     * fl_container, under a tag named after the tab.
     */
    public void showCardFragment() {
        createCardFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fl_container, cardFragment, "card");
        transaction.commit();
    }

    public void showCalendarFragment() {
        createCalendarFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fl_container, calendarFragment, "calendar");
        transaction.commit();
    }

    /**
     * Gives the weather to the fragment before the transaction commits; a null weather leaves any
     * earlier model in place.
     */
    public void showCalendarWithWeather(WeatherInfo info) {
        createCalendarFragment();

        if (info != null) {
            calendarFragment.setWeatherModel(info);
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fl_container, calendarFragment, "calendar");
        transaction.commit();
    }

    public void showMineFragment() {
        createMineFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fl_container, mineFragment, "mine");
        transaction.commit();
    }

    /**
     * The calendar listener is attached only when the fragment is first created;
     * createMineFragment, by contrast, sets its listener on every call.
     */
    private void createCalendarFragment() {
        Logger.debug(TAG, "cycle--->createCalendarFtg");
        if (calendarFragment == null) {
            calendarFragment = CalendarFragment.newInstance();
            calendarFragment.setCalendarListener(this);
        }
    }

    private void createCardFragment() {
        Logger.debug(TAG, "cycle--->createCardFtg");
        if (cardFragment == null) cardFragment = AmusingFragment.newInstance();
    }

    private void createMineFragment() {
        Logger.debug(TAG, "cycle--->createMineFtg");
        if (mineFragment == null) mineFragment = MineFragment.newInstance();
        mineFragment.setListener(this);
    }

    /**
     * Positions 0, 1 and 2 map to calendar, card and mine; any other position is ignored.
     */
    @Override
    public void onBtnGroupChecked(int position) {
        Logger.debug(TAG, "selected position:  " + position);
        switch (position) {
            case 0:
                showCalendarFragment();
                break;
            case 1:
                showCardFragment();
                break;
            case 2:
                showMineFragment();
                break;
            default:
                break;

        }
    }

    @Override
    public void onCalendarDouble() {
        Logger.debug(TAG, "cycle--->onCalendarDouble: position=" + bottomContainer.getCurrentPos());
        if (calendarFragment != null) calendarFragment.scrollToToday();
    }


    /**
     * The flag is set before cleanup so a late update broadcast cannot open a dialog. exitApp then
     * ends the process.
     */
    @Override
    protected void onDestroy() {
        Logger.debug(TAG, "cycle--->onDestroy");
        super.onDestroy();
        destroyed = true;
        if (weatherService != null) {
            weatherService.release();
        }
        exitApp();
    }

    /**
     * Cleanup runs in this order: location stops, receivers are unregistered, and the service is
     * unbound and stopped. All of it must finish before System.exit(0) ends the process, after
     * which nothing else runs.
     */
    public void exitApp() {
        if (service != null) service.stopLocation();
        unregisterReceivers();
        unbindBoundService();
        stopBoundService();
        System.exit(0);
    }

    private void unregisterReceivers() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.unregisterReceiver(this.holidayReceiver);
        manager.unregisterReceiver(this.updateReceiver);
    }

    /**
     * 服务已经创建，激活定位
     */
    @Override
    public void onServiceReady() {
        super.onServiceReady();
        service.setLocationListener(this);
        connectState = 3;
        Logger.info("act-init", "service connected.");
        requestWeather();
        Logger.debug(TAG, "onServiceConnected city==" + currentCity);
        if (currentCity == null || !"search".equals(currentCity.getLabel())) {
            service.startLocation();// 启动位置请求
        }
        onSetup();
    }

    @Override
    public void onServiceLost() {
        super.onServiceLost();
        service.removeLocationListener();
    }

    /**
     * Each fix is handled once: location is stopped after every callback. On failure only a toast
     * is shown and locationInfo keeps its earlier values.
     */
    @Override
    public void onReceiveLocation(BDLocation location) {
        connectState--;
        Logger.debug(TAG, "location--->onReceiveLocation。." + (null == location ? null : location.getLocType()));
        if (null == location || (IStartService.LOC_FAILED == location.getLocType())) {
            showLocationError(40007);
        } else {
            locationInfo.setProvince(location.getProvince());
            locationInfo.setCity(location.getCity());
            locationInfo.setDistrict(location.getDistrict());
            locationInfo.setCoordType(location.getCoorType());
            locationInfo.setLatitude(String.valueOf(location.getLatitude()));
            locationInfo.setLongitude(String.valueOf(location.getLongitude()));
            Logger.trace("mLocation ====== > " + locationInfo);
        }

        service.stopLocation();
        if (calendarFragment != null) calendarFragment.setTopLoading(false);

        Logger.debug(TAG, "location--->" + locationInfo.toString() + "  city=" + currentCity);
        // With no saved city id, weather is always requested by location. Otherwise a new location
        // request is made only when the location key differs from the city label. For example, a
        // city saved from a location reply carries that location's key (see onServiceResult), so
        // moving to a place with a new key fetches again.
        if (currentCity == null || TextUtils.isEmpty(currentCity.getCityID())) { // 如果选择的城市为空
            requestWeatherBySdk();
            if (calendarFragment != null) calendarFragment.setTopLoading(true);
        } else {
            // 定位结果的标签与当前城市标签不同时，重新按定位查询天气
            if (locationInfo.isValid() && currentCity != null
                    && !locationInfo.toKey().equals(currentCity.getLabel())) {
                requestWeatherBySdk();
            }
        }
    }

    /**
     * 根据当前城市编码查询天气，5分钟内已获取过则不再请求
     */
    public boolean requestWeather() {
        if (currentCity == null || TextUtils.isEmpty(currentCity.getCityID())) return false;
        Logger.debug(TAG, "get weather info");
        if (currentWeather != null) {
            int currTime = DateHelper.nowSeconds();
            int interval = Math.abs(currTime - currentWeather.gTime);
            Logger.debug(TAG, "get weather info interval=" + interval);
            if (interval < 5 * 60) return false;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("c", currentCity.getCityID());
        Logger.trace("getWeatherInfoByCode --> " + params);
        if (calendarFragment != null) calendarFragment.setTopLoading(true);
        if (!weatherRequesting)
            requestWeatherWith(this, MSG_GET_WEATHER_FIND, params);
        return true;
    }

    /**
     * 根据搜索的城市编码查询天气
     */
    public void requestWeatherSearch() {
        if (TextUtils.isEmpty(searchCityId)) return;
        Map<String, String> params = new HashMap<String, String>();
        params.put("c", searchCityId);
        Logger.trace("refreshWeatherInfoSearch --> " + params);
        if (calendarFragment != null) calendarFragment.setTopLoading(true);
        requestWeatherWith(this, MSG_GET_WEATHER_BY_SEARCH, params);
    }

    /**
     * The in-flight flag is set before the service call; only onServiceResult clears it, when
     * state reaches 3.
     */
    private void requestWeatherWith(ConfigCallback callback, int what, Map<String, String> params) {
        weatherRequesting = true;
        weatherService.request(callback, what, params);
    }

    /**
     * 根据地理位置查询天气
     */
    public void requestWeatherBySdk() {
        Map<String, String> params = new HashMap<String, String>();
        if (!TextUtils.isEmpty(locationInfo.getLatitude())) {
            params.put("la", locationInfo.getLatitude());
        }
        if (!TextUtils.isEmpty(locationInfo.getLongitude())) {
            params.put("lo", locationInfo.getLongitude());
        }
        if (!TextUtils.isEmpty(locationInfo.getCoordType())) {
            params.put("bc", locationInfo.getCoordType());
        }
        if (!TextUtils.isEmpty(locationInfo.getProvince())) {
            params.put("p", locationInfo.getProvince());
        }
        if (!TextUtils.isEmpty(locationInfo.getCity())) {
            params.put("city", locationInfo.getCity());
        }
        if (!TextUtils.isEmpty(locationInfo.getDistrict())) {
            params.put("d", locationInfo.getDistrict());
        }
        Logger.trace("getWeatherInfoBySDK --> " + params);

        if (!weatherRequesting)
            requestWeatherWith(this, MSG_GET_WEATHER_BY_SDK, params);
    }

    /**
     * 模型服务回调，处理天气返回的结果
     *
     * @param state       执行状态，3 表示结束
     * @param stateCode   http状态码
     * @param requestCode 请求码
     * @param data        result 原始数据
     * @param tag         处理标记
     */
    @Override
    public void onServiceResult(int state, int stateCode, int requestCode,
                                Object data, String tag) {
        Logger.debug(TAG, "cycle--->state=" + state + ", stateCode=" + stateCode
                + ", requestCode=" + requestCode + " tag=" + tag);
        showErrorToast(state, stateCode);
        if (1 == state) calendarFragment.setRefreshEnabled(false);
        boolean finish = false;
        if (3 == state) finish = true;
        if (finish) weatherRequesting = false;
        if (finish && 200 == stateCode) {
            WeatherInfo weather;
            switch (requestCode) {
                case MSG_GET_WEATHER_FIND:
                case MSG_GET_WEATHER_BY_SDK:
                case MSG_GET_WEATHER_BY_SEARCH:
                    Logger.debug(TAG, "weather--->obj " + data.toString());
                    weather = WeatherInfo.parseObject(data);
                    if (null != weather) {
                        currentWeather = weather;
                        // City code "0" takes the store path and "1" takes the delayed-retry path;
                        // any other code updates currentWeather and nothing else.
                        if ("0".equals(weather.getCityCode())) {
                            if (calendarFragment != null) calendarFragment.setTopLoading(false);
                            // A new city is saved only when its id differs from the current one.
                            // Its label records where it came from: the location key for location
                            // requests, "search" for searches, otherwise the old label, or "__"
                            // when there was no city.
                            if (null == currentCity ||
                                    !currentCity.getCityID().equals(weather.getCityId())) {
                                String label = currentCity == null ? "__" : currentCity.getLabel();
                                if (requestCode == MSG_GET_WEATHER_BY_SDK)
                                    label = locationInfo.toKey();
                                if (requestCode == MSG_GET_WEATHER_BY_SEARCH) label = "search";
                                saveCity(weather.getCityId(), weather.getCity(), label);
                            }
                            // History is updated on every stored reply, always with label "__",
                            // and the raw reply is cached for the next launch.
                            saveCityHistory(weather.getCityId(), weather.getCity(), "__");
                            if (calendarFragment != null) calendarFragment.setWeatherModel(weather);
                            FileCache.write("/istar-file/weather_cache_abcd", String.valueOf(data));
                        } else if ("1".equals(weather.getCityCode())) {
                            Logger.debug(TAG, "weather---> maxGetWeather=" + weatherRetryCount);
                            // Replays the same request after 2 s; the message code equals the
                            // request code. Once the count is used up, loading stops and refresh
                            // is enabled again.
                            if (weatherRetryCount-- > 0) {// 延时重新获取
                                handler.sendEmptyMessageDelayed(requestCode, 2000L);
                            } else {
                                if (null != calendarFragment) {
                                    calendarFragment.setTopLoading(false);
                                    calendarFragment.setRefreshEnabled(true);
                                }
                            }
                        }
                    }

                    break;
            }
        } else if (finish && 200 != stateCode && calendarFragment != null) {
            calendarFragment.setTopLoading(false);
            calendarFragment.setRefreshEnabled(true);
        }
    }


    /**
     * Replaces currentCity rather than editing it, then pushes the new object to the weather
     * service and persists it under "city_obj".
     */
    public void saveCity(String code, String city, String label) {
        currentCity = new IStarCity();
        currentCity.setCityID(code);
        currentCity.setName(city);
        currentCity.setLabel(label);
        weatherService.setCity(currentCity);
        PreferenceStore.putObject(this, "city_obj", currentCity);
    }

    /**
     * Keeps the history newest first, with no repeated ids, capped at 12. If the code sits at
     * index 5, it is removed and re-added at the front. With 12 other entries, index 11 is dropped
     * and the new city goes to index 0, so the size stays 12.
     */
    public void saveCityHistory(String code, String city, String label) {
        IStarCityLst cities = (IStarCityLst) PreferenceStore.getObject(this, "cities");
        Logger.debug(TAG, "city is: " + cities);
        if (cities == null) cities = new IStarCityLst();
        if (cities.getCitys() == null) cities.setCitys(new ArrayList<IStarCity>());
        List<IStarCity> cityList = cities.getCitys();
        for (int i = 0; i < cityList.size(); i++) {
            if (code.equals(cityList.get(i).getCityID())) {
                cityList.remove(i);
                break;
            }
        }
        IStarCity istarcity = new IStarCity();
        istarcity.setCityID(code);
        istarcity.setName(city);
        istarcity.setLabel(label);
        if (cities.getCitys().size() >= 12) {
            cities.getCitys().remove(11);
        }
        cities.getCitys().add(0, istarcity);
        cities.setStatus(0);
        PreferenceStore.putObject(this, "cities", cities);
    }

    /**
     * 处理与 服务端 状态错误
     *
     * @param state      服务端定义状态，3 表示结束
     * @param statusCode Http 状态码
     */
    @Override
    public void showErrorToast(int state, int statusCode) {
        if (3 == state && !isFinishing()) {
            if (200 != statusCode) {
                String tip = getString(R.string.failed_bad);
                if (!NetworkUtil.isNetworkAvailable(this)) {
                    tip = getString(R.string.connect_error_1);
                } else {
                    switch (statusCode) {
                        case 405:
                            tip = getString(R.string.connect_failed);
                            break;
                        case 4006:
                            tip = getString(R.string.connect_timeout);
                            break;
                        default:
                            break;
                    }
                }
                Toast.makeText(IStartActivity.this, tip, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 处理定位失败
     */
    public void showLocationError(int code) {
        String tip = getString(R.string.connect_failed);
        switch (code) {
            case 40007:
                tip = getString(R.string.location_failed);
                break;
            default:
                break;
        }
        Toast.makeText(IStartActivity.this, tip, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug(TAG, "onActivityResult  requestCode=" + requestCode + " resultCode=" + resultCode);
        // Only RESULT_OK is handled. A location result replaces locationInfo and requests by
        // position without resetting retries; a city id resets retries and requests by search.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CITY_OBTAIN:
                    if (data != null) {
                        boolean isLocat = data.getBooleanExtra("location", false);
                        if (isLocat) {
                            locationInfo = (Location) data.getSerializableExtra("locationInfo");
                            Logger.debug(TAG, "location--->" + locationInfo.toString());
                            requestWeatherBySdk();
                        } else {
                            searchCityId = data.getStringExtra("cityId");
                            weatherRetryCount = MAX_WEATHER_REQUEST_COUNT;
                            requestWeatherSearch();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Resets retries, but the five-minute throttle in requestWeather still applies.
     */
    @Override
    public void onExpireClick() {
        weatherRetryCount = MAX_WEATHER_REQUEST_COUNT;
        requestWeather();
    }

    /**
     * Tries the saved city first, then a known location city, and otherwise starts location, whose
     * result arrives in onReceiveLocation. The loading indicator is shown only when something was
     * started; a throttled requestWeather leaves it off.
     */
    @Override
    public void onRefreshClick() {
        boolean execute = false;
        if (currentCity != null && !TextUtils.isEmpty(currentCity.getCityID())) {
            weatherRetryCount = MAX_WEATHER_REQUEST_COUNT;
            execute = requestWeather();
        } else if (locationInfo != null && !TextUtils.isEmpty(locationInfo.getCity())) {
            weatherRetryCount = MAX_WEATHER_REQUEST_COUNT;
            requestWeatherBySdk();
            execute = true;
        } else {
            if (service != null) service.startLocation();// 启动位置请求
            execute = true;
        }
        if (execute) calendarFragment.setTopLoading(true);
    }

    /**
     * 天气趋势底栏
     */
    @Override
    public void onWeatherClick() {
        weatherContainer.setVisibility(View.VISIBLE);
        int margin = calendarFragment.getTopHeight();
        if (weatherPanel == null) {
            weatherPanel = new WeatherTrendLayout(this);
            weatherPanel.setObserver(this);
            weatherContainer.addView(weatherPanel);
        }
        weatherPanel.show(weatherContainer, margin);
    }

    @Override
    public boolean isTrendShowing() {
        return weatherPanel != null ? weatherPanel.isShowing() : false;
    }

    /**
     * Returns true only when the panel was actually hidden, so the back key uses the return value
     * to consume the press. The visibility check runs first; in this class only onWeatherClick
     * makes the container visible, and it also creates the panel.
     */
    public boolean dismissWeatherPanel() {
        boolean result = false;
        if (weatherContainer.getVisibility() == View.VISIBLE && weatherPanel.isShowing()) {
            weatherPanel.hide(weatherContainer);
            calendarFragment.releaseTopView();
            result = true;
        }
        return result;
    }

    @Override
    public void onClose() {
        dismissWeatherPanel();
    }

    @Override
    public void onDownloadStart() {
        showDownloadDialog();
    }

    /**
     * The null checks cover callbacks that arrive after finish or failure has cleared the views. A
     * percent of 42 sets the bar to 42 and the text to "42%".
     */
    @Override
    public void onDownloadProgress(int percent) {
        if (this.downloadProgressBar != null)
            this.downloadProgressBar.setProgress(percent);
        if (this.downloadProgressText != null)
            this.downloadProgressText.setText(percent + "%");
    }

    /**
     * Forces 100% before closing the dialog and dropping the view references; installApk then
     * decides whether to launch the installer.
     */
    @Override
    public void onDownloadFinished(String path) {
        onDownloadProgress(100);
        if ((this.downloadDialog != null) && (this.downloadDialog.isShowing())) {
            this.downloadDialog.dismiss();
        }
        this.downloadDialog = null;
        this.downloadProgressBar = null;
        this.downloadProgressText = null;
        installApk(path);
    }

    /**
     * Cleanup is posted with runOnUiThread so the dialog is touched on the UI thread.
     */
    @Override
    public void onDownloadFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ((IStartActivity.this.downloadDialog != null)
                        && (IStartActivity.this.downloadDialog.isShowing())) {
                    IStartActivity.this.downloadDialog.dismiss();
                }
                IStartActivity.this.downloadDialog = null;
                IStartActivity.this.downloadProgressBar = null;
                IStartActivity.this.downloadProgressText = null;
            }
        });
    }

    /**
     * Unlike the broadcast path, this shows the dialog at once, without waiting for the splash.
     */
    @Override
    public void onUpdateAvailable(Bundle updateInfo) {
        this.updateBundle = updateInfo;
        showUpdateDialog();
    }

    /**
     * Needs a stored bundle and a live activity. Each "update_msg" line is appended with its own
     * newline. Confirming starts the download directly on Wi-Fi, and otherwise asks first; both
     * buttons close the dialog.
     */
    public void showUpdateDialog() {
        if (updateBundle != null && !destroyed) {
            ArrayList<String> messages =
                    updateBundle.getStringArrayList("update_msg");
            final Dialog dialog = new Dialog(this, R.style.sf_dialog);
            View view =
                    LayoutInflater.from(this).inflate(R.layout.dialog_update_new_version, null);
            dialog.setContentView(view);
            dialog.setCanceledOnTouchOutside(false);
            if ((messages != null) && (messages.size() > 0)) {
                TextView messageView =
                        (TextView) view.findViewById(R.id.tv_update_msg);
                for (int i = 0; i < messages.size(); i++) {
                    messageView.append(messages.get(i) + "\n");
                }
            }
            ((Button) view.findViewById(R.id.btn_sure)).
                    setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (NetworkUtil.isWifi(IStartActivity.this)) {
                                IStartActivity.this.startDownload();
                            } else {
                                IStartActivity.this.showWifiUpdateDialog();
                            }
                            dialog.dismiss();
                        }
                    });
            ((Button) view.findViewById(R.id.btn_cancel)).
                    setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
            dialog.show();
        }
    }

    /**
     * The negative button has an empty handler, so cancelling only closes the dialog; the positive
     * one starts the download.
     */
    public void showWifiUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_tips);
        builder.setMessage(R.string.no_wifi_update);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton(R.string.button_sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                IStartActivity.this.startDownload();
            }
        });
        builder.show();
    }

    /**
     * Does nothing without a bundle or a non-empty "apk_url". Each call resets the cancel flag and
     * starts a fresh downloader with this activity as its listener.
     */
    public void startDownload() {
        if (updateBundle != null) {
            String url = updateBundle.getString("apk_url");
            long size = updateBundle.getLong("apk_size");
            if (!TextUtils.isEmpty(url)) {
                downloadCanceled = false;
                ApkDownloader downloadManager = new ApkDownloader(url, size);
                downloadManager.setListener(this);
                downloadManager.start();
            }
        }
    }

    /**
     * Cancel only sets downloadCanceled and closes the dialog, and the back key cannot dismiss it.
     * Width is two thirds of the screen, 720 px on a 1080 px display, and height is a fixed 280
     * px.
     */
    public void showDownloadDialog() {
        downloadDialog = new Dialog(this, R.style.sf_dialog);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_down_loading, null);
        downloadDialog.setContentView(view);
        downloadProgressBar = (ProgressBar) view.findViewById(R.id.pb_loading);
        downloadProgressText = (TextView) view.findViewById(R.id.tv_progress);
        ((Button) view.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IStartActivity.this.downloadCanceled = true;
                IStartActivity.this.downloadDialog.dismiss();
            }
        });
        this.downloadDialog.setCancelable(false);
        Window window = this.downloadDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = (CommonUtils.getDisplayMetrics(this).widthPixels * 2 / 3);
        params.height = 280;
        window.setAttributes(params);
        this.downloadDialog.show();
    }

    /**
     * Launches the installer only if the file exists and the user did not cancel.
     * FLAG_ACTIVITY_NEW_TASK is added, and the APK's MIME type is given so the installer handles
     * the VIEW intent.
     */
    public void installApk(String filePath) {
        File file = new File(filePath);
        Logger.debug(TAG, "installApk--filePath=" + filePath + "  isCanceled=" + this.downloadCanceled);
        if (file.exists() && !this.downloadCanceled) {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            startActivity(intent);
        }
    }

    /**
     * The flag is persisted before the view is updated, so MSG_HIDE_ANIM can restore the badge
     * even when bottomContainer is still null.
     */
    private void setUpdateVisible(boolean isUpdate) {
        PreferenceStore.putBoolean(this, "update", isUpdate);
        if (bottomContainer != null) {
            if (isUpdate) {
                bottomContainer.setUpdateVisibility(View.VISIBLE);
            } else {
                bottomContainer.setUpdateVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onSetup() {
        service.setup();
    }

    @Override
    public void onMessage(final int messageType,
                          final ConfigCallback callback) {

        service.sendMessage(messageType, callback);
    }

    /**
     * Slides the splash left by its own full width over 600 ms. Visibility is set to GONE right
     * after the animation starts.
     */
    private void hideLoadingAnimation() {
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                0, Animation.RELATIVE_TO_SELF, -1,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        animation.setDuration(600L);
        animation.setInterpolator(new LinearInterpolator());
        animation.setFillAfter(true);
        loadingLayout.startAnimation(animation);
        loadingLayout.setVisibility(View.GONE);
    }


    /**
     * Armed by the first back press and cleared by MSG_BACK_AGAIN three seconds later.
     */
    private boolean backPressed = false;

    /**
     * A back press first closes an open trend panel. Otherwise the first press arms the exit
     * window with a toast, and a second press within three seconds finishes the activity. Back is
     * always consumed; other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Logger.info("init", "on back app =" + backPressed);
            if (!dismissWeatherPanel()) {
                if (backPressed) {
                    finish();
                } else {
                    backPressed = true;
                    // 三秒内再次按返回键退出
                    String tips = getString(R.string.back_app_tips);
                    Toast.makeText(IStartActivity.this, tips, Toast.LENGTH_SHORT).show();
                    handler.sendEmptyMessageDelayed(MSG_BACK_AGAIN, 3000);
                }
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        Wn.a(newBase, null, 0);
    }
}
