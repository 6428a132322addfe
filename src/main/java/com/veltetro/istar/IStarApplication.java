/*
 * Runs one-time startup work for the app. It stores the application context in a static field and
 * finds the name of the current process. Only outside the ":remote" process does it set up the
 * shared weather store, the server config (holidays, then amusing content), the calendar manager,
 * the saved city, the ad manager and usage statistics.
 */
package com.veltetro.istar;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.baidu.mobstat.StatService;
import com.veltetro.istar.ads.AdManager;
import com.veltetro.istar.config.ServerConfig;
import com.veltetro.istar.model.IStarCity;
import com.veltetro.istar.service.WeatherService;
import com.veltetro.istar.util.CalendarManager;
import com.veltetro.istar.util.DateHelper;
import com.veltetro.istar.util.Logger;
import com.veltetro.istar.util.PreferenceStore;

public class IStarApplication extends Application {


    WeatherService configStore;
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first because initSdk passes getContext() to the weather store, and a read
        // before this line would return null.
        context = IStarApplication.this;
        Logger.info("init", "---start---");
        String processName = getProcessName(IStarApplication.this);
        // Each process of the app creates its own Application instance, so onCreate runs again in
        // the ":remote" process. This check limits SDK setup to the other processes.
        if (!"com.veltetro.istar:remote".equals(processName)) {
            //主进程初始化SDK
            initSdk();
        }
        Logger.info("init", "---over---");
    }


    public static Context getContext() {
        return context;
    }


    //获得当前进程的名字
    private String getProcessName(Context context) {
        //获得当前进程的id
        int pid = android.os.Process.myPid();
        // Matches this process's pid against the running processes that ActivityManager reports.
        // If none matches, the empty string is returned, which the caller treats as not remote, so
        // initSdk still runs.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : am.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return "";
    }

    public void initSdk() {
        Logger.info("init", "----");
        configStore = WeatherService.getInstance();
        configStore.setContext(getContext());
        int currentYear = DateHelper.getCurrentYear();
        ServerConfig configManager = ServerConfig.getInstance();
        // The context is set before loadHolidays, which may use it for a local broadcast. The
        // current year's holidays come from the file cache if present; otherwise a network fetch
        // is started and its result arrives later.
        configManager.setContext(this);
        configManager.loadHolidays(currentYear, false);
        CalendarManager.getInstance().init(getApplicationContext());
        configManager.loadAmusingConfig();
        // The city saved under "city_obj" may be absent, and whatever comes back, including null,
        // is handed to the store.
        IStarCity city = (IStarCity) PreferenceStore.getObject(this, "city_obj");
        Logger.debug("IStarApplication", "city is: " + city);
        configStore.setCity(city);
        //广告管理器
        AdManager.getInstance().init(this);

        initStatistics();
    }


    /**
     * 初始化百度统计
     */
    private void initStatistics() {
        Logger.info("init", "bai du statics");
        StatService.setAppKey("YOUR_BAIDU_APP_KEY");
        StatService.setAppChannel(this, "bd", true);
        StatService.setSessionTimeOut(60);
    }

}
