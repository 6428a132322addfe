/*
 * One month page of the calendar. It passes its month, weather and selection to a CalendarAdapter
 * built around itself, and reports horizontal drags to an Observer. setCalendar loads a month
 * using the owner's forecast. setMode, applyMode and slideTo switch between the weather and plain
 * modes and redraw through refresh. Touch handling runs through trackDrag in both
 * onInterceptTouchEvent and onTouchEvent: a gesture becomes a drag only once it is mostly
 * horizontal, then onTouchEvent streams offsets and endDrag picks a page when the finger lifts. An
 * Observer must be set before any drag reaches onTouchEvent.
 */
package com.veltetro.istar.ui.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import com.veltetro.istar.model.WeatherInfo;
import com.veltetro.istar.ui.calendar.CalendarAdapter;
import com.veltetro.istar.ui.calendar.MonthPagerAdapter;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * One month page of the calendar tab, drawn by its CalendarAdapter in the current view mode. A
 * horizontal drag on it moves the header between its weather and date pages.
 */
public class CalendarPager extends FrameLayout {

    public enum ViewModeType {
        WEATHER, NORMAL
    }

    public enum PageDirection {
        Left, Right
    }

    public interface Observer {
        /**
         * While a horizontal drag moves: offset is how far the finger went left, in pixels.
         */
        void onPageScrolled(int pageCount, int offset, int pageWidth, int touchSlop);

        /**
         * When a drag ends past half the width: 1 the weather page, 2 the date page.
         */
        void onPageSelected(int page);
    }

    /**
     * The month adapter whose weatherInfo setCalendar reads each time a month is loaded.
     */
    private final MonthPagerAdapter owner;
    private final CalendarAdapter adapter;
    /**
     * The system's scaled touch slop in pixels: how far a finger must move before a drag starts.
     * It is also passed on to the Observer.
     */
    private final int touchSlop;
    private Observer observer;
    /**
     * Stored and returned for callers; nothing in this class reads it.
     */
    private int index;
    /**
     * Starts at WEATHER, so setMode(WEATHER) on a new page does not redraw.
     */
    private ViewModeType state = ViewModeType.WEATHER;
    /**
     * Where the gesture's ACTION_DOWN landed; both the slop test and the drag offset are measured
     * from here.
     */
    private float downX;
    private float downY;
    /**
     * True from the moment trackDrag claims a horizontal drag until the finger lifts or the
     * gesture is cancelled.
     */
    private boolean dragging;

    public CalendarPager(Context context, MonthPagerAdapter owner) {
        super(context);
        this.owner = owner;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        adapter = new CalendarAdapter(context, this);
    }

    public void setObserver(Observer observer) {
        this.observer = observer;
    }

    public void setCalendarObserver(CalendarAdapter.OnDayClickListener listener) {
        adapter.setListener(listener);
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * The mode this page shows, redrawn when it changes.
     */
    public void setMode(ViewModeType mode) {
        // Skips the redraw when the mode is unchanged; applyMode redraws even then.
        if (state != mode) {
            applyMode(mode);
        }
    }

    public void applyMode(ViewModeType mode) {
        state = mode;
        refresh();
    }

    public ViewModeType getCurrentState() {
        return state;
    }

    /**
     * Loads the month of cal with the pager's forecast; isCurrent selects today there.
     */
    public void setCalendar(Calendar cal, boolean isCurrent) {
        adapter.setWeather(owner.weatherInfo);
        // cal must be a GregorianCalendar, otherwise the cast throws ClassCastException.
        adapter.loadMonth((GregorianCalendar) cal, isCurrent);
    }

    public void setWeather(WeatherInfo info) {
        adapter.refreshWeather(info);
    }

    public void updateWeather(WeatherInfo info) {
        adapter.refreshHolidays(info);
    }

    public void refresh() {
        // Redraws from the weather the adapter already holds, so a mode change needs no new
        // forecast.
        adapter.refreshHolidays(adapter.weather);
    }

    /**
     * Marks the month's holidays again, after the holidays of a year arrive.
     */
    public void release() {
        adapter.refreshCellLabels();
    }

    public void selectDate(int year, int month, int day) {
        adapter.setSelectedDate(year, month, day);
    }

    public CalendarDayView getCurrentSelect() {
        return adapter.getSelectedView();
    }

    /**
     * Right shows the weather in the cells, Left the plain calendar.
     */
    public void slideTo(PageDirection direction, float offset, boolean animate) {
        // Right maps to WEATHER and Left to NORMAL; nothing happens when the page is already in
        // that mode.
        ViewModeType mode = direction == PageDirection.Right ? ViewModeType.WEATHER : ViewModeType.NORMAL;
        if (mode != state) {
            applyMode(mode);
            if (animate) {
                // Fades in from alpha offset to full opacity over 250 ms, so offset is an alpha in
                // 0..1; for example 0.3 starts at 30% opacity.
                AlphaAnimation fade = new AlphaAnimation(offset, 1f);
                fade.setDuration(250);
                adapter.rootView.startAnimation(fade);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        trackDrag(event);
        // Taps still reach the day cells until the gesture becomes a horizontal drag; from then on
        // the pager takes the events.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        trackDrag(event);
        // Positive when the finger moved left: with downX at 300 and the finger now at 180, offset
        // is 120.
        int offset = (int) (downX - event.getX());
        int action = event.getActionMasked();
        if (dragging && action == MotionEvent.ACTION_MOVE) {
            // The page count is always 2 (weather and date).
            observer.onPageScrolled(2, offset, getWidth(), touchSlop);
        } else if (dragging && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            // Cleared before endDrag so the next gesture starts fresh even if the observer throws.
            dragging = false;
            endDrag(offset);
        }
        // Returns true even without a drag so this view keeps getting the rest of the gesture.
        return true;
    }

    private void trackDrag(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            dragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging) {
            float dx = Math.abs(event.getX() - downX);
            // The horizontal distance must beat both the slop and the vertical distance. With a
            // slop of 16, dx 20 and dy 25 is not a drag, which leaves the gesture to a vertical
            // parent.
            if (dx > touchSlop && dx > Math.abs(event.getY() - downY)) {
                dragging = true;
                // Stops the parents, such as VScrollerView, from taking over the gesture once it
                // is horizontal.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
    }

    /**
     * Past half the width the header turns to the other page; otherwise it goes back.
     */
    private void endDrag(int offset) {
        int width = getWidth();
        // With a width of 1080, an offset of 600 (> 540) gives NORMAL, -600 gives WEATHER, and 300
        // keeps the current state.
        ViewModeType target = offset > width / 2 ? ViewModeType.NORMAL
                : offset < -width / 2 ? ViewModeType.WEATHER : state;
        if (target != state) {
            // Only notifies the observer; this page's own mode stays as it is until setMode or
            // slideTo changes it.
            observer.onPageSelected(target == ViewModeType.WEATHER ? 1 : 2);
        } else {
            // Snaps back by reporting the resting offset: 0 on the weather page, or width +
            // touchSlop on the date page (1080 + 16 = 1096).
            observer.onPageScrolled(2, state == ViewModeType.WEATHER ? 0 : width + touchSlop, width, touchSlop);
        }
    }
}
