/*
 * Loads calendar configuration (holidays, calendar banner, amusing content, festival table) and
 * keeps it in the shared WeatherService store. At startup, cached files are parsed into that
 * store. A refresh sends the current year plus the version of each stored part to the config
 * server. The reply reaches onServiceResult and then parseConfig, which updates the store,
 * rewrites the caches and notifies listeners with local broadcasts. setContext must run before any
 * path that broadcasts or writes preferences, because those use the stored context.
 */
package com.veltetro.istar.config;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.veltetro.istar.ads.AdManager;
import com.veltetro.istar.exception.ApiException;
import com.veltetro.istar.model.AmusingViewModel;
import com.veltetro.istar.model.CalendarBanner;
import com.veltetro.istar.model.FestivalTable;
import com.veltetro.istar.model.Holiday;
import com.veltetro.istar.navigation.WebLauncher;
import com.veltetro.istar.service.ConfigCallback;
import com.veltetro.istar.service.WeatherService;
import com.veltetro.istar.service.task.AsyncRequest;
import com.veltetro.istar.service.task.BackgroundTask;
import com.veltetro.istar.util.CalendarManager;
import com.veltetro.istar.util.CommonParams;
import com.veltetro.istar.util.DateHelper;
import com.veltetro.istar.util.FileCache;
import com.veltetro.istar.util.Logger;
import com.veltetro.istar.util.PreferenceStore;
import com.veltetro.istar.weather.RequestParams;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerConfig implements ConfigCallback {


    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static ServerConfig instance;
    private Context context;
    public WeatherService configStore;


    private ServerConfig() {
        // Values set here go into the store returned by WeatherService.getInstance(), the same
        // call IStarApplication makes.
        this.configStore = WeatherService.getInstance();
    }

    public static ServerConfig getInstance() {
        if (instance == null) {
            instance = new ServerConfig();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void loadHolidays(int currentYear, boolean broadcast) {
        Logger.info("init", "get holidays year=" + currentYear + " send=" + broadcast);

        // The year is appended to the file name, so each year keeps its own holiday cache.
        String cacheContent = FileCache.read("/config_cache_holiday" + String.valueOf(currentYear));
        // An empty read means there is no cache, so the year is fetched from the server. That
        // result arrives later through onServiceResult, and no broadcast is sent here whatever the
        // flag says.
        if ("".equals(cacheContent)) {

            Map<String, String> params = new HashMap<>();
            params.put("y", String.valueOf(currentYear));
            fetchConfig(params);
        } else {

            Holiday holiday = Holiday.parseString(cacheContent);
            // A cache that fails to parse gives null and is ignored; no network fetch is started
            // in that case.
            if (holiday != null) {
                Logger.debug("IServerConfig", "holiday is from file " + holiday.toString());
                configStore.setHoliday(holiday);
                if (broadcast) {
                    Intent intent = new Intent("broad_cast_holiday");
                    // The broadcast carries the holiday's own year, not the year that was
                    // requested.
                    intent.putExtra("year", holiday.getYear());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
        }
    }

    public void loadAmusingConfig() {
        Logger.info("IServerConfig", "get-amusing");
        String cacheAmusingFile = "/istar-file/config_cache_amusing";
        String amusingFileContent = FileCache.read(cacheAmusingFile);
        // Only the file cache is read. A missing or unparsable file leaves the store's current
        // model in place.
        if (!"".equals(amusingFileContent)) {
            AmusingViewModel viewModel = AmusingViewModel.parser(amusingFileContent);
            if (viewModel != null) {
                configStore.setAmusingModel(viewModel);
            }

        }
    }

    public Holiday getHolidayConfig() {
        // Always asks the store for the current calendar year, whatever year was loaded last.
        int currentYear = DateHelper.getCurrentYear();
        return configStore.getHoliday(currentYear);
    }


    public void scheduleRefresh() {
        // Posts message 1 with a 5000 ms delay; handleMessage then builds the version parameters
        // and calls fetchConfig. Calling this twice queues two refreshes.
        refreshHandler.sendEmptyMessageDelayed(1, 5000);
    }

    public void loadCalendarBanner() {
        String bannerFile = "/istar-file/config_cache_calendar_banner";
        String content = FileCache.read(bannerFile);
        // Same pattern as the amusing config: an empty or unparsable cache file changes nothing.
        if (!"".equals(content)) {
            CalendarBanner calendarBanner = CalendarBanner.parseString(content);
            if (calendarBanner != null) {
                configStore.setCalendarBanner(calendarBanner);
            }
        }
    }

    //延时刷新配置
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each vNN parameter carries the version of the matching stored part and falls back to
            // "1" when that part is absent. The exception is v02, which is left out when no
            // holiday is stored for the current year. "first" and "ad" are always sent as "10".
            switch (msg.what) {
                case 1:
                    Logger.info("init", "start refresh config");
                    int currentYear = DateHelper.getCurrentYear();
                    Map<String, String> params = new HashMap<>();
                    params.put("y", String.valueOf(currentYear));
                    Holiday holiday = getHolidayConfig();
                    if (holiday != null) {
                        params.put("v02", String.valueOf(holiday.getVersion()));
                    }
                    CalendarBanner calendarBanner = configStore.getCalendarBanner();
                    if (calendarBanner != null) {
                        params.put("v03", String.valueOf(calendarBanner.version));
                    } else {
                        params.put("v03", "1");
                    }
                    AmusingViewModel amusingViewModel = configStore.getAmusingModel();
                    if (amusingViewModel != null) {
                        params.put("v04", amusingViewModel.getVersion());
                    } else {
                        params.put("v04", "1");
                    }
                    params.put("first", "10");
                    params.put("ad", "10");
                    // The festival table is read from CalendarManager.getSharedInstance(), whereas
                    // parseConfig stores it through getInstance().
                    FestivalTable table = CalendarManager.getSharedInstance().getFestivalConfig();

                    if (table != null) {
                        params.put("v05", String.valueOf(table.getVersion()));
                    } else {
                        params.put("v05", "1");
                    }

                    fetchConfig(params);
                    break;
                default:
                    break;
            }

        }
    };


    public void fetchConfig(final Map<String, String> params) {
        Logger.info("IServerConfig", "async task");
        // Adds the channel to the caller's map, so the map passed in is modified.
        params.put("ch", "bd");
        final String url = "http://app-server.example/config";
        new AsyncRequest(new BackgroundTask() {
            @Override
            public Object doInBackground() {
                Logger.debug("IServerConfig", "config--->start url=" + url);

                String rsl = "";
                // An ApiException is rethrown from the background task. Any other exception is
                // logged, and the empty string becomes the result.
                try {
                    rsl = CommonParams.request(url, params);
                } catch (ApiException e) {
                    throw e;
                } catch (Exception e) {
                    Logger.error("IServerConfig", "config Exception." + e.getMessage());
                }

                Logger.debug("IServerConfig", "config--->params = " + String.valueOf(params) + " rsl = " + rsl);
                return rsl;
            }
        }, this, 0).execute(new RequestParams[0]);
    }

    @Override
    public void onServiceResult(int state, int stateCode, int requestCode, Object data, String tag) {
        Logger.debug("IServerConfig", "cycle--->onServiceResult step=" + state + " stateCode=" + stateCode + "  requestCode=" + requestCode + "  tag=" + tag);
        // Only state 3 with status 200 is parsed. String.valueOf turns a null into "null", which
        // parseConfig cannot read as a JSON object, so it is only logged.
        if (3 == state && 200 == stateCode) {
            String config = String.valueOf(data);
            Logger.debug("IServerConfig", "cycle--->onCallBack config");
            this.parseConfig(config);
        }
    }


    /**
     * Each top-level key is handled in a fixed order. A malformed section throws JSONException,
     * which skips every later section but keeps those already applied.
     */
    public void parseConfig(String fullConfig) {

        if (TextUtils.isEmpty(fullConfig)) {
            Logger.debug("IServerConfig", "config is null");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(fullConfig);
            if (jsonObject != null) {
                if (jsonObject.has("holidays")) {
                    JSONObject object = jsonObject.getJSONObject("holidays");
                    Holiday holiday = Holiday.parseJson(object);

                    if (holiday != null) {
                        Logger.debug("IServerConfig", "holiday is " + holiday.toString());
                        // The store is updated and listeners are notified before the cache is
                        // written. The cache file is named by the holiday's own year.
                        configStore.setHoliday(holiday);
                        Intent intent = new Intent("broad_cast_holiday");
                        intent.putExtra("year", holiday.getYear());
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                        FileCache.write("/config_cache_holiday" + String.valueOf(holiday.getYear()), object.toString());
                    }
                }
                if (jsonObject.has("calendar_banner")) {
                    JSONObject object = jsonObject.getJSONObject("calendar_banner");
                    CalendarBanner calendarBanner = CalendarBanner.parseJson(object);
                    if (calendarBanner != null) {
                        configStore.setCalendarBanner(calendarBanner);
                        // Written to the same file that loadCalendarBanner reads, so the next
                        // start picks it up.
                        FileCache.write("/istar-file/config_cache_calendar_banner", object.toString());
                        Intent intent = new Intent("broad_cast_banner");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                }
                if (jsonObject.has("amusing")) {
                    String configStr = jsonObject.getString("amusing");
                    Logger.debug("IServerConfig", "amusing--->" + configStr);
                    AmusingViewModel viewModel = AmusingViewModel.parser(configStr);
                    configStore.setAmusingModel(viewModel);
                    String cacheAmusingFile = "/istar-file/config_cache_amusing";
                    // The raw string is cached so that loadAmusingConfig can parse it again on the
                    // next start.
                    FileCache.write(cacheAmusingFile, configStr);
                }
                if (jsonObject.has("first")) {
                    JSONObject object = jsonObject.getJSONObject("first");
                    if (object.has("url")) {
                        // Skipped when there is no context, because openFirstUrl saves the URL to
                        // preferences.
                        if (context != null) {
                            String url = object.optString("url");
                            Logger.debug("IServerConfig", "first--->url=" + url);
                            openFirstUrl(url);
                        }
                    }
                }
                if (jsonObject.has("ad")) {
                    if (context != null) {
                        JSONObject object = jsonObject.getJSONObject("ad");
                        // isShow defaults to false when it is missing, so an "ad" object without
                        // it turns ads off. The value goes both to AdManager and to the "ad-show"
                        // preference.
                        boolean isShow = object.optBoolean("isShow", false);
                        AdManager.getInstance().setAdShow(isShow);
                        PreferenceStore.putBoolean(context, "ad-show", isShow);
                    }
                }

                if (jsonObject.has("festival")) {
                    JSONObject object = jsonObject.getJSONObject("festival");
                    FestivalTable festivalTable = FestivalTable.parseJson(object);
                    CalendarManager.getInstance().setFestivalConfig(festivalTable);
                    // Cached in its own file; this class never reads that file back.
                    FileCache.write("/istar-file/config_cache_festival", object.toString());
                }
            }
        } catch (JSONException e) {
            // Parse errors are only logged, and nothing is retried.
            Logger.debug("IServerConfig", "json error :" + e.getMessage());
        }
    }

    private void openFirstUrl(String url) {
        // An empty URL is ignored. Otherwise the URL is saved to preferences before it is opened.
        if (!TextUtils.isEmpty(url)) {
            PreferenceStore.saveUrl(context, url);
            new WebLauncher().open(url);
        }
    }
}
