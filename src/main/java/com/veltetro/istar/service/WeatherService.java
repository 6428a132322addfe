/*
 * Singleton, created on first use, that caches shared app state and starts requests. Weather and
 * countdown requests both go through start, which drops finished AsyncRequests, keeps the new one
 * and runs it, so release can cancel whatever is still running. setContext must be called before
 * loadCity, which reads the saved city through it. The getters return whatever was last set, or
 * null.
 */
package com.veltetro.istar.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.veltetro.istar.model.AmusingViewModel;
import com.veltetro.istar.model.CalendarBanner;
import com.veltetro.istar.model.Holiday;
import com.veltetro.istar.model.IStarCity;
import com.veltetro.istar.service.task.AsyncRequest;
import com.veltetro.istar.service.task.BackgroundTask;
import com.veltetro.istar.util.PreferenceStore;
import com.veltetro.istar.weather.RequestParams;
import com.veltetro.istar.weather.WeatherApi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Process-wide holder of the current city, the holidays by year, the 发现 layout and the calendar
 * banner, and the starter of the weather and countdown requests.
 */
public class WeatherService {
    private static WeatherService instance;

    /**
     * Used only by loadCity, and null until setContext runs.
     */
    private Context context;
    private IStarCity city;
    /**
     * Holds one Holiday per year; getHoliday returns null for a year that was never set.
     */
    private final SparseArray<Holiday> holidays = new SparseArray<Holiday>();
    private AmusingViewModel amusingModel;
    private CalendarBanner calendarBanner;
    /**
     * Requests started through start; finished ones stay here until the next start removes them.
     */
    private final List<AsyncRequest> requests = new ArrayList<AsyncRequest>();

    public static WeatherService getInstance() {
        if (instance == null) {
            instance = new WeatherService();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setCity(IStarCity city) {
        this.city = city;
    }

    public IStarCity getCurrentCity() {
        return city;
    }

    /**
     * Reads the saved city back and makes it the current one.
     */
    public IStarCity loadCity() {
        // Replaces the current city with whatever getObject returns, including null.
        city = (IStarCity) PreferenceStore.getObject(context, "city_obj");
        return city;
    }

    public void setHoliday(Holiday holiday) {
        // A holiday for a year already stored replaces the earlier one.
        holidays.put(holiday.getYear(), holiday);
    }

    public Holiday getHoliday(int year) {
        return holidays.get(year);
    }

    public void setAmusingModel(AmusingViewModel model) {
        amusingModel = model;
    }

    public AmusingViewModel getAmusingModel() {
        return amusingModel;
    }

    public void setCalendarBanner(CalendarBanner banner) {
        calendarBanner = banner;
    }

    public CalendarBanner getCalendarBanner() {
        return calendarBanner;
    }

    /**
     * Asks the weather for params; the callback gets request code what.
     */
    public void request(ConfigCallback callback, int what, final Map<String, String> params) {
        start(callback, what, new BackgroundTask() {
            @Override
            public Object doInBackground() {
                // params is read on the worker thread, so the caller must not change the map after
                // the call.
                return WeatherApi.getWeatherInfo(params);
            }
        });
    }

    /**
     * Asks the countdown (request code 7).
     */
    public void request(ConfigCallback callback, int what) {
        start(callback, what, new BackgroundTask() {
            @Override
            public Object doInBackground() {
                return WeatherApi.getCountdown();
            }
        });
    }

    private void start(ConfigCallback callback, int what, BackgroundTask task) {
        // Only the requests still running are kept for release.
        for (Iterator<AsyncRequest> kept = requests.iterator(); kept.hasNext(); ) {
            // FINISHED covers both completed and cancelled tasks, so both kinds are removed here.
            if (kept.next().getStatus() == AsyncTask.Status.FINISHED) {
                kept.remove();
            }
        }
        AsyncRequest request = new AsyncRequest(task, callback, what);
        requests.add(request);
        // AsyncTask's default executor is serial, so these requests run one at a time, after any
        // earlier AsyncTask.
        request.execute(new RequestParams[0]);
    }

    /**
     * Cancels the requests that are still running.
     */
    public void release() {
        for (AsyncRequest request : requests) {
            // cancel(true) interrupts the worker, and a cancelled AsyncRequest skips
            // onPostExecute, so its callback never receives the end state.
            request.cancel(true);
        }
        requests.clear();
    }
}
