/*
 * Supplies two pages to a ViewPager: page 0 is a weather layout and page 1 a calendar layout. Both
 * layouts are built once in the constructor and reused, so instantiateItem adds the same instance
 * every time and destroyItem only detaches it. Setters forward data to one or both layouts. The
 * adapter also observes both layouts and passes their clicks and queries on to the
 * CalendarFragment listener; with no listener set, clicks do nothing, getWeatherCode returns null
 * and isTrendShowing returns false.
 */
package com.veltetro.istar.ui.calendar;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.veltetro.istar.model.WeatherInfo;
import com.veltetro.istar.ui.home.CalendarFragment;
import com.veltetro.istar.ui.view.BaseTopLayout;
import com.veltetro.istar.ui.view.CalendarTopLayout;
import com.veltetro.istar.ui.view.WeatherTopLayout;
import com.veltetro.istar.util.Logger;

import java.util.Map;

public class CalendarPagerAdapter extends PagerAdapter implements CalendarTopLayout.CalendarObserver,
        WeatherTopLayout.WeatherObserver {

    private WeatherTopLayout weatherView;
    private CalendarTopLayout calendarView;
    private static int PAGE_COUNT = 2;
    private CalendarFragment listener;

    public CalendarPagerAdapter(Context context) {
        super();
        weatherView = new WeatherTopLayout(context);
        // Both layouts report to this adapter, which forwards to the listener set later with
        // setListener.
        weatherView.setObserver(this);
        calendarView = new CalendarTopLayout(context);
        calendarView.setObserver(this);
    }

    public void setListener(CalendarFragment listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is the layout view itself, so identity is the whole test.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BaseTopLayout topview;
        // Any position other than 0 gets the calendar layout.
        if (position == 0) {
            topview = weatherView;
        } else {
            topview = calendarView;
        }
        container.addView(topview);
        return topview;
    }

    public void setBackgroundImage(int resId) {
        weatherView.setBackgroundImage(resId);
    }

    public void pauseWeather() {
        weatherView.pauseAnimation();
    }

    public void updateWeather(WeatherInfo info) {
        weatherView.refreshWeather(info);
    }

    /**
     * Year and month icon go to both layouts so either page shows them.
     */
    public void setYear(String year) {
        weatherView.setYear(year);
        calendarView.setYear(year);
    }

    public void setMonthIcon(String icon) {
        weatherView.setMonthIcon(icon);
        calendarView.setMonthIcon(icon);
    }

    public void setLocation(String location) {
        weatherView.setLocation(location);
    }

    public void updateWeatherState(boolean isNight, WeatherInfo weatherInfo) {
        weatherView.updateAnimation(isNight, weatherInfo);
    }

    public void setDate(int year, int month, int day) {
        calendarView.setDate(year, month, day);
    }

    public void setWeekIcon(String week, int weekPos) {
        calendarView.setWeekIcon(week, weekPos);
    }

    public void setChinaDate(String chinaDate) {
        calendarView.setChinaDate(chinaDate);
    }

    public void setGanZhi(Map<String, String> gzMap) {
        calendarView.setChinaTianGanDiZhi(gzMap);
    }

    public void setYiJi(String info) {
        // Null or empty text is ignored and the previous text stays.
        if (!TextUtils.isEmpty(info)) {
            calendarView.setYiJi(info);
        }
    }

    public void switchViews(BaseTopLayout showView, BaseTopLayout hideView) {
        showView.show();
        hideView.hide();
    }

    public void showPage(int index) {
        // Any index other than 0 shows the calendar and hides the weather layout.
        if (index == 0) {
            switchViews(weatherView, calendarView);
        } else {
            switchViews(calendarView, weatherView);
        }
    }

    public void setWeatherExpired(boolean expired) {
        // Expired weather also hides the refresh button. Fresh weather leaves it unchanged.
        if (expired) {
            weatherView.setRefreshVisible(false);
        }
        weatherView.setExpireVisible(expired);
    }

    @Override
    public void onLocationClick() {
        if (listener != null) {
            listener.onLocationClick();
        }
    }

    @Override
    public String getWeatherCode() {
        // Reads the listener's weatherCode field directly each time it is asked.
        return listener != null ? listener.weatherCode : null;
    }

    @Override
    public void onExpireClick() {
        if (listener != null) {
            listener.onExpireClick();
        }
    }

    @Override
    public void onRefreshClick() {
        if (listener != null) {
            listener.onRefreshClick();
        }
    }

    /**
     * Both the year/month and date clicks open the listener's date picker.
     */
    @Override
    public void onYearMonthClick() {
        if (listener != null) {
            listener.showDatePicker();
        }
    }

    @Override
    public void onDateClick() {
        if (listener != null) {
            listener.showDatePicker();
        }
    }

    @Override
    public void onWeatherClick() {
        if (listener != null) {
            listener.onWeatherClick();
        }
    }

    @Override
    public boolean isTrendShowing() {
        boolean isShow = false;
        if (listener != null) {
            isShow = listener.isTrendShowing();
        }
        // Logs the answer, including the false returned when no listener is set.
        Logger.debug("debug", "isTrendShow isShow = " + isShow);
        return isShow;
    }

    /**
     * Starts or stops the weather layout's loading display; setWeatherLoading does the same.
     */
    public void setWeatherBusy(boolean isBusy) {
        if (weatherView != null) {
            if (isBusy) {
                weatherView.startLoading();
            } else {
                weatherView.stopLoading();
            }
        }
    }

    public void setCalendarTitle(String title) {
        if (calendarView != null) {
            calendarView.setTipsLeft(title);
        }
    }

    /**
     * Shows or hides the refresh button; setWeatherExpired(true) hides it as well.
     */
    public void setWeatherEnabled(boolean enable) {
        if (weatherView != null) {
            weatherView.setRefreshVisible(enable);
        }
    }

    public void setWeatherPaused(boolean isPause) {
        weatherView.setWthPause(isPause);
    }

    public void refreshCalendar() {
        if (calendarView != null) {
            calendarView.refreshBackground();
        }
    }

    public void resetWeather() {
        weatherView.show();
    }

    public void setWeatherLoading(boolean isLoading) {
        setWeatherBusy(isLoading);
	}
}
