/*
 * Draws one day of the month grid from a CalendarManager.CalendarCache. It reads today's date from
 * its CalendarAdapter and the view mode from the adapter's parent CalendarPager. reset must run
 * first, because it creates the 休/班 mark and the weather icon that refreshDisplay and
 * refreshHolidayMark use. Colors come from MonthPagerAdapter's statics, which an adapter's
 * loadColors must have filled. select, unselect, refreshState and refreshWeather all end in
 * refreshDisplay, which returns early while the cell has no cache.
 */
package com.veltetro.istar.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltetro.istar.config2.WeatherIconMapper;
import com.veltetro.istar.ui.calendar.CalendarAdapter;
import com.veltetro.istar.ui.home.CalendarFragment;
import com.veltetro.istar.util.CalendarManager;

import static com.veltetro.istar.ui.calendar.MonthPagerAdapter.colorBlack;
import static com.veltetro.istar.ui.calendar.MonthPagerAdapter.colorGray;
import static com.veltetro.istar.ui.calendar.MonthPagerAdapter.colorHoliday;
import static com.veltetro.istar.ui.calendar.MonthPagerAdapter.colorOrange;
import static com.veltetro.istar.ui.calendar.MonthPagerAdapter.colorOvertime;
import static com.veltetro.istar.ui.calendar.MonthPagerAdapter.colorTransparent;
import static com.veltetro.istar.ui.calendar.MonthPagerAdapter.colorWhite;

/**
 * One day of the month grid. Its DayCellLayout holds the day number (tag "mth") and the tips
 * (tag "cmth"); the cell adds a 休/班 mark and, in WEATHER mode, the day's weather icon, with the
 * day's range in place of the tips.
 */
public class CalendarDayView extends RelativeLayout {
    /**
     * A null cache marks an empty cell: reset sets it, and refreshDisplay then does nothing.
     */
    private CalendarManager.CalendarCache cache;
    private CalendarAdapter adapter;
    private Typeface typeface;
    private TextView mark;
    private ImageView weatherIcon;

    public CalendarDayView(Context context) {
        super(context);
    }

    public CalendarManager.CalendarCache getCalendarCache() {
        return cache;
    }

    public void setCalendarCache(CalendarManager.CalendarCache cache) {
        this.cache = cache;
    }

    public void setAdapter(CalendarAdapter adapter) {
        this.adapter = adapter;
    }

    public void setDayTypeFace(Typeface typeface) {
        this.typeface = typeface;
    }

    /**
     * Both arguments are ignored. refreshDisplay reads the mode from the parent pager itself.
     */
    public void refreshState(CalendarPager.ViewModeType state, boolean isCurrent) {
        refreshDisplay();
    }

    public boolean hasWeather() {
        return cache != null && cache.hasWeather;
    }

    public boolean showsWeather(CalendarPager.ViewModeType state) {
        return state == CalendarPager.ViewModeType.WEATHER && hasWeather();
    }

    /**
     * Compares the cell's year, month and day with the adapter's today values, so the adapter must
     * be set before this runs with a cache.
     */
    public boolean isToday() {
        return cache != null && cache.year == adapter.getTodayYear()
                && cache.month == adapter.getTodayMonth() && cache.day == adapter.getTodayDay();
    }

    public void select() {
        setSelected(true);
        refreshDisplay();
    }

    public void unselect() {
        setSelected(false);
        refreshDisplay();
    }

    public void refreshWeather() {
        refreshDisplay();
    }

    /**
     * Draws the cell from its day: around months in gray, today in orange, the selected day on a
     * plain orange background, and in its page's WEATHER mode the forecast in place of the tips.
     */
    public void refreshDisplay() {
        if (cache == null) {
            return;
        }
        TextView dayText = (TextView) findViewWithTag("mth");
        TextView tipsText = (TextView) findViewWithTag("cmth");
        boolean selected = isSelected();
        // Selected text is white on the orange background. Otherwise a nonzero flag gives gray and
        // a zero flag black, and a selected today stays white because the next line checks
        // !selected.
        int plainColor = selected ? colorWhite : cache.flag != 0 ? colorGray : colorBlack;
        dayText.setTypeface(typeface);
        dayText.setText(String.valueOf(cache.day));
        dayText.setTextColor(isToday() && !selected ? colorOrange : plainColor);

        boolean weather = showsWeather(((CalendarPager) adapter.getParentView()).getCurrentState());
        if (weather) {
            // Shows the range as min/max. For example, minTemp 3 and maxTemp 12 give "3/12°".
            tipsText.setText(cache.minTemp + "/" + cache.maxTemp + "°");
            tipsText.setTextColor(plainColor);
            // An icon id of 0 means the weather code has no icon, so the icon is hidden and no
            // image is set.
            int icon = WeatherIconMapper.getIconRes(cache.dwt);
            if (icon != 0) {
                weatherIcon.setImageResource(icon);
            }
            weatherIcon.setVisibility(icon == 0 ? GONE : VISIBLE);
        } else {
            tipsText.setText(cache.tips);
            // tipsColor is a color resource id. It tints only unselected days with a zero flag,
            // and other days use plainColor.
            boolean tinted = cache.tipsColor != 0 && cache.flag == 0 && !selected;
            tipsText.setTextColor(tinted ? getResources().getColor(cache.tipsColor) : plainColor);
            weatherIcon.setVisibility(GONE);
        }
        // In WEATHER mode the tips are shifted right by the icon's left margin plus its width, so
        // the text starts past the icon placed in reset.
        tipsText.setPadding(weather ? CalendarFragment.weatherIconLeft + weatherIcon.getLayoutParams().width : 0,
                0, 0, 0);
        ((View) dayText.getParent()).setPadding(0, weather ? CalendarFragment.calendarDayMarginTop : 0, 0, 0);
        // The orange background pairs with the white text picked for a selected day.
        setBackgroundColor(selected ? colorOrange : colorTransparent);
        refreshHolidayMark();
    }

    /**
     * 休 for a day off (holidays 0), 班 for a working weekend day (holidays 1).
     */
    public void refreshHolidayMark() {
        // Any holidays value other than 0 or 1 hides the mark.
        if (cache != null && (cache.holidays == 0 || cache.holidays == 1)) {
            mark.setText(cache.holidays == 0 ? "休" : "班");
            mark.setBackgroundColor(cache.holidays == 0 ? colorHoliday : colorOvertime);
            mark.setVisibility(VISIBLE);
        } else {
            mark.setVisibility(GONE);
        }
    }

    /**
     * Back to an empty, unselected cell; adds the mark and the weather icon above the cell's
     * content the first time.
     */
    public void reset() {
        // The mark and icon are created only once, so later resets reuse them.
        if (mark == null) {
            mark = new TextView(getContext());
            mark.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
            mark.setTextColor(colorWhite);
            mark.setGravity(Gravity.CENTER);
            LayoutParams markParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            markParams.addRule(ALIGN_PARENT_TOP);
            markParams.addRule(ALIGN_PARENT_RIGHT);
            addView(mark, markParams);

            weatherIcon = new ImageView(getContext());
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,
                    getResources().getDisplayMetrics());
            LayoutParams iconParams = new LayoutParams(size, size);
            iconParams.addRule(ALIGN_PARENT_BOTTOM);
            iconParams.leftMargin = CalendarFragment.weatherIconLeft;
            iconParams.bottomMargin = CalendarFragment.weatherMarginBottom;
            addView(weatherIcon, iconParams);
        }
        // Clearing the cache makes refreshDisplay a no-op until a new cache is set.
        cache = null;
        setSelected(false);
        ((TextView) findViewWithTag("mth")).setText("");
        ((TextView) findViewWithTag("cmth")).setText("");
        mark.setVisibility(GONE);
        weatherIcon.setVisibility(GONE);
    }
}
