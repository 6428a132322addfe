/*
 * Maps each pager position to a month offset from today's month and reuses a small pool of
 * CalendarPager views for those months, setting each page's calendar and view mode in
 * instantiateItem. Month changes come from the VScrollerView given to setScroller and go through
 * onCalendarPageSelected. That method recomputes the current year, month and clamped day, moves
 * currentPosition, requests holidays, and refreshes the current page and its neighbours. Day
 * clicks, scroll offsets and view-mode switches from the pages come back through onDayClick and
 * the Observer methods and are passed on to the CalendarFragment. The mode field is shared by all
 * pages, and CalendarDayView reads the static colors loaded here when it draws.
 */
package com.veltetro.istar.ui.calendar;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.veltetro.istar.config.ServerConfig;
import com.veltetro.istar.model.Holiday;
import com.veltetro.istar.model.WeatherInfo;
import com.veltetro.istar.service.WeatherService;
import com.veltetro.istar.ui.calendar.CalendarAdapter.OnDayClickListener;
import com.veltetro.istar.ui.home.CalendarFragment;
import com.veltetro.istar.ui.view.CalendarPager;
import com.veltetro.istar.ui.view.VScrollerView;
import com.veltetro.istar.util.CalendarUtil;
import com.veltetro.istar.util.Logger;
import com.veltetro.zaerrstrear.R;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Month pager over a fixed range of positions. Position centerPosition (100) shows today's month,
 * and every other position is that many months away from it. With getCount at 1000, that allows
 * 100 months back and 899 forward. Views are keyed by position % pageCount, so positions four
 * apart share one CalendarPager, and at most four exist.
 */
public class MonthPagerAdapter extends PagerAdapter implements OnDayClickListener, CalendarPager.Observer {
    /**
     * Set through setScroller, which also registers the page-change listener. Until then no month
     * selection reaches onCalendarPageSelected.
     */
    public VScrollerView scroller;

    /**
     * Last info given to setWeatherInfo or refreshWeathers. refreshPages hands it to the current
     * page's updateWeather.
     */
    public WeatherInfo weatherInfo;

    /**
     * Reads the static centerPosition at construction, so the adapter starts on today's month.
     */
    public int currentPosition = centerPosition;

    /**
     * Used to build every CalendarPager and to read the color resources.
     */
    public Context context;

    /**
     * Holds pages under the key position % pageCount. The constructor fills it through
     * createInitialPage, so it is non-null from then on.
     */
    public Map<Integer, View> pageMap;

    /**
     * Starts as WEATHER. instantiateItem applies it to every page it returns, and onPageSelected
     * and selectPageIndex replace it.
     */
    public CalendarPager.ViewModeType mode;

    /**
     * currentMonth, pageMonth and computeMonth results are 1-based, while todayMonth keeps the
     * 0-based Calendar.MONTH value. The constructor adds 1 to bridge them.
     */
    int currentYear;

    int currentMonth;

    /**
     * Day of the selected date. onCalendarPageSelected clamps it to the page's month length and
     * keeps the clamped value, so 31 becomes 28 in a 28-day February and stays 28 on the way on to
     * March.
     */
    int currentDay;

    /**
     * pageYear and pageMonth change only in the constructor and onCalendarPageSelected. onDayClick
     * leaves them alone, so they keep the shown month while currentYear and currentMonth follow a
     * clicked day.
     */
    int pageYear;

    int pageMonth;

    public static int centerPosition = 100;

    /**
     * Size of the view pool. Every position is turned into a map key with % pageCount.
     */
    private final int pageCount = 4;
    /**
     * Returned by getCount as the number of pager positions.
     */
    private final int pageLimit = 1000;
    /**
     * These are statics, so every new adapter overwrites them through loadColors with colors from
     * its own context.
     */
    public static int colorWhite;
    public static int colorBlack;
    public static int colorRed;
    public static int colorGray;
    public static int colorOrange;
    public static int colorTransparent;
    public static int colorHoliday;
    public static int colorOvertime;
    /**
     * startTime and endTime time createInitialPage for the constructor's log line.
     */
    long startTime;
    long endTime;
    boolean firstLoad = true;

    /**
     * Receives day clicks, scroll offsets and mode switches. Every call is null-checked, so a null
     * listener only drops those callbacks.
     */
    CalendarFragment listener;

    //calendarToday
    int todayYear;
    /**
     * Captured once at construction. computeMonth and computeYear measure every offset from these
     * values.
     */
    int todayMonth;
    int todayDay;

    /**
     * Colors are loaded before the first page is built, because CalendarDayView reads the static
     * colors when it draws.
     */
    public MonthPagerAdapter(Context context, CalendarFragment dateListener) {
        Logger.debug("MouthAdapter", "cycle--->MouthAdapter");
        this.context = context;
        GregorianCalendar today = new GregorianCalendar();
        todayYear = today.get(Calendar.YEAR);
        todayMonth = today.get(Calendar.MONTH);
        todayDay = today.get(Calendar.DATE);

        currentYear = todayYear;
        currentMonth = todayMonth + 1;
        currentDay = todayDay;
        pageMonth = currentMonth;
        pageYear = currentYear;
        this.listener = dateListener;
        mode = CalendarPager.ViewModeType.WEATHER;
        loadColors();
        startTime = System.currentTimeMillis();
        createInitialPage();
        endTime = System.currentTimeMillis();
        Logger.debug("MouthAdapter", "cycle--->time@ MouthAdapter" + "  t(t2-t1)=" + (endTime - startTime));
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Assigns a new map, so any pages held before are dropped, not just the first key.
     */
    public void createInitialPage() {
        pageMap = new HashMap<>();
        CalendarPager page = createPage();
        // 100 % 4 = 0, so the first page is stored under key 0 with index 1. This is the same key
        // and index instantiateItem would give position 100.
        int pos = centerPosition % pageCount;
        page.setIndex(pos + 1);
        pageMap.put(pos, page);
    }

    /**
     * Removes by key, so it drops the page shared by every position with the same remainder. For
     * example, removePage(5) and removePage(101) both remove key 1.
     */
    public void removePage(int position) {
        int p = position % pageCount;
        pageMap.remove(p);
    }

    /**
     * Registers this adapter through both observer setters, so the page's callbacks come back to
     * this adapter's Observer methods.
     */
    public CalendarPager createPage() {
        CalendarPager pager = new CalendarPager(context, this);
        pager.setObserver(this);
        pager.setCalendarObserver(this);
        return pager;
    }


    /**
     * Clearing first keeps repeated setScroller calls from stacking listeners. Only onPageSelected
     * does work, forwarding the position to onCalendarPageSelected.
     */
    private void setScrollListener() {
        scroller.clearOnPageChangeListeners();
        scroller.addOnPageChangeListener(new VScrollerView.OnPageChangeListener() {
            @Override
            public void onPageSelected(int pos) {
                onCalendarPageSelected(pos);
            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public int getCount() {
        return pageLimit;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the item object, so identity comparison
        // is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        int pos = position % pageCount;
        Logger.debug("MouthAdapter", "cycle--->instantiateItem backToDay positin=" + position + "  pos=" + pos);
        // The key is position % 4. A missing key gets a new page whose index is key + 1, which is
        // always in the range 1..4.
        CalendarPager pager = (CalendarPager) pageMap.get(pos);
        if (pager == null) {
            pager = createPage();
            pager.setIndex(pos + 1);
            pageMap.put(pos, pager);
        }

        // Offset from the center page, not from the previous page. For example, position 97 gives
        // -3.
        int dec = position - centerPosition;
        Calendar c = new GregorianCalendar();
        int m = computeMonth(dec);
        int maxDay = CalendarUtil.getDaysInMonth(computeYear(dec), m);
        //此处是必须的,以免跨越过快月份时,如1月31到2月31日情况,因为2月没31日,就会被设置成3月
        if (c.get(Calendar.DATE) > maxDay) {
            c.set(Calendar.DATE, maxDay);
        }
        // c starts as the current date and time, then moves by dec months. The lenient Calendar
        // carries any overflow into the year, so November + 3 becomes February of the next year.
        c.set(Calendar.MONTH, c.get(Calendar.MONTH) + dec);
        // Every page takes the adapter's shared mode before its calendar is set.
        pager.setMode(mode);
        // The second argument is true only for the center page and its two neighbours.
        pager.setCalendar(c, !(Math.abs(dec) > 1));

        // A recycled page can still be attached from an earlier position. addView throws
        // IllegalStateException for a view that already has a parent.
        removeFromParent(pager);
        container.addView(pager);
        return pager;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the view. pageMap keeps the page, so the next position with the same key
        // reuses it.
        Logger.debug("MouthAdapter", "cycle--->destroyItem backToDay position=" + position);
        container.removeView((View) object);
    }

    public int getCurrentYear() {
        return currentYear;
    }

    public int getCurrentMonth() {
        return currentMonth;
    }


    public int getPageMonth() {
        return pageMonth;
    }

    public int getPageYear() {
        return pageYear;
    }

    public int getCurrentDay() {
        return currentDay;
    }

    /**
     * No clamping happens here. The next onCalendarPageSelected clamps the day to that page's
     * month.
     */
    public void setCurrentDay(int currentDay) {
        this.currentDay = currentDay;
    }

    public void setScroller(VScrollerView scroller) {
        this.scroller = scroller;
        setScrollListener();
    }

    @Override
    public void onDayClick(View v, int year, int month, int day) {
        this.currentYear = year;
        this.currentMonth = month;
        this.currentDay = day;
        if (listener != null) {
            listener.onCalendarDayClick(v, year, month, day);
        }
    }

    public void setWeatherInfo(WeatherInfo weatherInfo) {
        this.weatherInfo = weatherInfo;
    }

    /**
     * Stores the info and sets it only on the current page. The neighbours are handled in
     * refreshPages.
     */
    public void refreshWeathers(WeatherInfo info) {
        Logger.debug("MouthAdapter", "cycle--->weathers refreshWeathers mCurrentPos=" + currentPosition);
        this.weatherInfo = info;
        getCurrentPage().setWeather(this.weatherInfo);
    }

    /**
     * The current page gets updateWeather with the stored info, while its neighbours only refresh.
     * A neighbour key with no page yet is skipped.
     */
    public void refreshPages() {
        getCurrentPage().updateWeather(weatherInfo);
        CalendarPager prePage = getPrevPage();
        if (prePage != null) {
            prePage.refresh();
        }
        CalendarPager nextPage = getNextPage();
        if (nextPage != null) {
            nextPage.refresh();
        }
    }

    public CalendarPager getCurrentPage() {
        return getPage(currentPosition);
    }

    /**
     * With four keys, the previous, current and next positions use three different keys. For
     * example, 99, 100 and 101 give 3, 0 and 1.
     */
    public CalendarPager getPrevPage() {
        return getPage(currentPosition - 1);
    }

    public CalendarPager getNextPage() {
        return getPage(currentPosition + 1);
    }


    /**
     * Java's % keeps the sign, so position -1 gives key -1, which is never stored. That key
     * returns null, as does any key not yet filled.
     */
    public CalendarPager getPage(int position) {
        int p = position % pageCount;
        return (CalendarPager) pageMap.get(p);
    }

    public CalendarPager.ViewModeType getMode() {
        return mode;
    }

    @Override
    public void onPageScrolled(int pageCount, int offset, int pageWidth, int touchSlop) {
        Logger.debug("MouthAdapter", "scroller page: pos=" + pageCount + " offset=" + offset + " width=" + pageWidth + "  slop=" + touchSlop);
        if (listener != null) {
            listener.scrollToPage(pageCount, offset, pageWidth, touchSlop);
        }
    }

    /**
     * Here pos is a view-mode page, not a month position. Only the neighbouring pages get the new
     * mode in this method, those that exist; a page created later takes mode in instantiateItem.
     */
    @Override
    public void onPageSelected(int pos) {
        // The current page is not set here; only its neighbours are, and the listener gets the
        // view-mode page and mode through switchPage.
        mode = toMode(pos);
        Logger.debug("MouthAdapter", "state--->onPageSelect page=" + pos + "  state=" + mode);
        CalendarPager page = getPrevPage();
        if (page != null) page.setMode(mode);
        page = getNextPage();
        if (page != null) page.setMode(mode);
        if (listener != null) {
            listener.switchPage(pos, mode);
        }
    }


    public void releaseCurrentPage() {
        CalendarPager currentPage = getCurrentPage();
        // Dereferences getCurrentPage's result directly, so the current position's key must
        // already hold a page.
        currentPage.release();
    }

    /**
     * Reads every color from this adapter's context and writes it to the shared statics.
     */
    public void loadColors() {
        colorWhite = context.getResources().getColor(R.color.white_a);
        colorRed = context.getResources().getColor(R.color.red_a);
        colorBlack = context.getResources().getColor(R.color.black);
        colorGray = context.getResources().getColor(R.color.gray_d);
        colorOrange = context.getResources().getColor(R.color.org_a);
        colorTransparent = context.getResources().getColor(R.color.transparent);
        colorHoliday = context.getResources().getColor(R.color.holiday);
        colorOvertime = context.getResources().getColor(R.color.jiaban);
    }

    /**
     * Detaches every stored page so the next instantiateItem can add it again. It then moves
     * currentPosition without touching the month fields.
     */
    public void selectToTarget(int position) {
        Logger.debug("MouthAdapter", "state--->selectToTarget target=" + position);
        // Detaches every pooled page, whether or not it is near the target position.
        for (View p : pageMap.values()) {
            removeFromParent(p);
        }
        currentPosition = position;
    }

    public void removeFromParent(View view) {
        if ((view != null) && (view.getParent() != null)) {
            Logger.debug("MouthAdapter", "state--->parentRemove: view parent is not null");
            ((ViewGroup) view.getParent()).removeView(view);
        } else {
            Logger.debug("MouthAdapter", "state--->parentRemove: view parent is null");
        }
    }

    /**
     * Returns the 1-based month that lies monthOffset months from today's month. For example, with
     * todayMonth 10 (November), +3 gives (13 % 12) + 1 = 2. With -14 it gives (-2 + 12 + 10) % 12
     * + 1 = 9. The + 12 keeps the negative remainder from dropping below zero.
     */
    public int computeMonth(int monthOffset) {
        int month = 0;
        if (monthOffset >= 0) {
            month = (todayMonth + monthOffset) % 12;
        } else {
            // Java's monthOffset % 12 lies in -11..0 here, so adding 12 and todayMonth keeps the
            // sum non-negative before the final % 12.
            month = (monthOffset % 12 + 12 + todayMonth) % 12;
        }
        month = month + 1;
        return month;
    }

    /**
     * The year of the month that lies monthOffset months from today's month: todayMonth +
     * monthOffset and computeMonth's 0-based month differ by whole years.
     */
    public int computeYear(int monthOffset) {
        // The numerator is always a multiple of 12, so the division is exact even when it is
        // negative. For example, with todayMonth 10, an offset of +3 gives (13 - 1) / 12 = 1, and
        // -14 gives (-4 - 8) / 12 = -1.
        return todayYear + (todayMonth + monthOffset - (computeMonth(monthOffset) - 1)) / 12;
    }

    /**
     * 选到那一页   回调
     */
    public void onCalendarPageSelected(int position) {

        // Offset of the selected position from the center. For example, position 102 gives +2.
        int monthOffset = position - centerPosition;
        // This first value only picks maxDay. currentMonth is set again from c below.
        currentMonth = computeMonth(monthOffset);
        Logger.debug("MouthAdapter", "cycle--->onPageSelected positin=" + position + "  mCYear=" + currentYear + "  mCMouth=" + currentMonth + " mCDay=" + currentDay + "  dec=" + monthOffset);

        // c starts at the present moment. Only its month and date are changed below.
        Calendar c = Calendar.getInstance();
        int maxDay = CalendarUtil.getDaysInMonth(computeYear(monthOffset), currentMonth);
        // Clamps the day to the page's month in the page's year, and sets it after the month
        // shift, so day 31 neither rolls over a shorter month of today's nor of the page's.
        if (currentDay > maxDay) {
            currentDay = maxDay;
        }
        c.set(Calendar.MONTH, c.get(Calendar.MONTH) + monthOffset);
        c.set(Calendar.DATE, currentDay);
        // The year is read back from c, so crossing December/January updates currentYear.
        currentYear = c.get(Calendar.YEAR);
        currentMonth = c.get(Calendar.MONTH) + 1;
        pageMonth = currentMonth;
        pageYear = currentYear;
        // This must be set before getCurrentPage and refreshPages run, because both pick pages by
        // currentPosition.
        currentPosition = position;
        Logger.debug("MouthAdapter", "state--->onPageSelect state=" + mode);
        CalendarPager page = getCurrentPage();
        Logger.debug("MouthAdapter", "cycle--->onPageSelected positin=" + position + "  mCYear=" + currentYear + "  mCMouth=" + currentMonth + " mCDay=" + currentDay );
        // Runs after currentYear and currentMonth hold the new page's month, so January and
        // December pages request the neighbouring year.
        loadHolidays(currentYear, currentMonth);
        page.applyMode(mode);
        refreshPages();
        // Selects the clamped currentDay on the new current page.
        page.selectDate(currentYear, currentMonth, currentDay);
    }

    public void onDateChanged(int year, int month, int day) {
        // The page selects the date first, so getCurrentSelect returns the view for that date when
        // onDayClick runs.
        CalendarPager page = getCurrentPage();
        page.selectDate(year, month, day);
        // Also routes through onDayClick, so the stored date fields and the listener follow the
        // change.
        onDayClick(page.getCurrentSelect(), year, month, day);
    }

    /**
     * Only months 1 and 12 fetch anything. December fetches the next year, January the previous
     * one, and months 2..11 return early. A fetch happens when that year's holiday list is missing
     * or empty.
     */
    public void loadHolidays(int year, int month) {
        Logger.debug("MouthAdapter", "cycle--->judgeGetHolidays() month=" + month);
        // Month values above 12 are treated like December.
        if (month >= 12) {
            year = year + 1;
        } else if (month > 1) {
            return; //if not jan or dec
        } else {
            year = year - 1;
        }
        // Looks up the holiday data cached for the adjusted year.
        Holiday curHoliday = WeatherService.getInstance().getHoliday(year);
        if (curHoliday != null) {
            if (curHoliday.getHolidays().size() < 1) {
                ServerConfig.getInstance().loadHolidays(year, true);
            }
        } else {
            ServerConfig.getInstance().loadHolidays(year, true);
        }
    }

    /**
     * pageIndex 1 slides the current page Right; any other value slides it Left. The neighbouring
     * pages that exist then take the mode from toMode.
     */
    public void selectPageIndex(int pageIndex) {
        // Unlike onPageSelected, this method does not call listener.switchPage.
        CalendarPager.PageDirection dir =
                pageIndex == 1 ?
                        CalendarPager.PageDirection.Right : CalendarPager.PageDirection.Left;
        getCurrentPage().slideTo(dir, 0.0F, true);

        mode = toMode(pageIndex);
        Logger.debug("MouthAdapter", "state--->selectPageIndex position=" + pageIndex + "  state=" + mode);
        CalendarPager page = getPrevPage();
        if (page != null) page.setMode(mode);
        page = getNextPage();
        if (page != null) page.setMode(mode);
    }

    /**
     * @param page position
     */
    public CalendarPager.ViewModeType toMode(int page) {
        // Only 1 maps to WEATHER. 2 and every other value, for example 0, give NORMAL.
        CalendarPager.ViewModeType modeType = CalendarPager.ViewModeType.NORMAL;
        switch (page) {
            case 1:
                modeType = CalendarPager.ViewModeType.WEATHER;
                break;
            case 2:
                modeType = CalendarPager.ViewModeType.NORMAL;
                break;
        }
        return modeType;
    }
}
