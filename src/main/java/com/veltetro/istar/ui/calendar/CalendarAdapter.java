/*
 * Builds and drives one month page of a calendar: a fixed grid of six week rows of seven
 * CalendarDayView cells, created once and reused for every month loaded into it. loadMonth turns a
 * year and month into 42 CalendarCache cells covering trailing days of the previous month, the
 * month itself and leading days of the next. It marks holidays, workdays, lunar dates and festival
 * labels on them, stores the list in CalendarManager and binds it to the views through refreshUI.
 * Later weather and holiday updates rewrite those cells and ask the bound views to redraw, while
 * setSelectedDate and the click listener keep one selected cell.
 */
package com.veltetro.istar.ui.calendar;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltetro.istar.config2.IStarConfig;
import com.veltetro.istar.model.DayWeather;
import com.veltetro.istar.model.Holiday;
import com.veltetro.istar.model.WeatherInfo;
import com.veltetro.istar.service.WeatherService;
import com.veltetro.istar.ui.home.CalendarFragment;
import com.veltetro.istar.ui.view.CalendarDayView;
import com.veltetro.istar.ui.view.CalendarPager;
import com.veltetro.istar.ui.view.DayCellLayout;
import com.veltetro.istar.util.CalendarManager;
import com.veltetro.istar.util.CalendarUtil;
import com.veltetro.istar.util.CommonUtils;
import com.veltetro.istar.util.Logger;
import com.veltetro.zaerrstrear.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

public class CalendarAdapter {

    /**
     * The cell currently drawn as selected; while it is null, refreshUI may auto-select today, and
     * once set it blocks that default selection on later refreshes.
     */
    private CalendarDayView selectedView;

    /**
     * Date of the current selection, with a 1-based month as stored in the cells; setSelectedDate
     * compares against these to decide whether the old view must be unselected.
     */
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;

    public Context context;
    /**
     * Views in grid order after the last refreshUI, so index k matches cells.get(k); empty until a
     * month has been bound.
     */
    private List<CalendarDayView> dayViews;

    /**
     * Subset of dayViews that currently show weather, rebuilt by refreshUI, refreshWeather and
     * refreshHolidays and handed out by getWeatherViews.
     */
    private List<View> weatherViews;

    /**
     * The six rows in top-to-bottom order; refreshUI maps row i, column j to cell index i * 7 + j,
     * so this order fixes the grid layout.
     */
    private List<View> weekRows;
    private LinearLayout row1;
    private LinearLayout row2;
    private LinearLayout row3;
    private LinearLayout row4;
    private LinearLayout row5;
    private LinearLayout row6;

    /**
     * Static, so every adapter shares one font; each initFields call loads it again from assets
     * and replaces the shared instance.
     */
    public static Typeface typeface;

    /**
     * Last weather passed in; null makes applyWeatherData clear the weather range on every cell.
     */
    public WeatherInfo weather = null;
    public IStarConfig weatherConfig = null;

    /**
     * The 42 cells of the loaded page. After being built the list is handed to
     * CalendarManager.putCalendarCache, and a later load of the same month takes its list from
     * getCalendarCache instead of rebuilding.
     */
    private List<CalendarManager.CalendarCache> cells;

    private int todayYear;// 记录本月"今日"的 年
    private int todayMonth;// 记录本月"今日"的 月
    private int todayDay;// 记录本月"今日"的 日
    /**
     * Year and 1-based month of the loaded page, set by loadMonth and reused by refreshCellLabels
     * for the holiday passes.
     */
    private int year;
    private int month;

    /**
     * Built once in init and shared by every cell that createDayCell makes, so they must exist
     * before the rows are filled.
     */
    private RelativeLayout.LayoutParams containerParams;
    private RelativeLayout.LayoutParams monthParams;
    private RelativeLayout.LayoutParams chineseMonthParams;

    public interface OnDayClickListener{
        void onDayClick(View v,int year,int month,int day);
    }

    /**
     * Notified after the selection has already moved; may be null.
     */
    public OnDayClickListener listener;

    public void setListener(OnDayClickListener listener) {
        this.listener = listener;
    }

    private int daysInMonth;
    /**
     * Six rows of seven days; refreshUI binds nothing unless cells holds exactly this many
     * entries.
     */
    private int cellCount =  6 * 7;

    /**
     * Source of the holiday lists per year; getHoliday may return null, which every caller here
     * treats as no data for that year.
     */
    WeatherService weatherService = WeatherService.getInstance();

    public View rootView;
    /**
     * The pager this page is added to; its getCurrentState is passed to the cells when they draw.
     */
    CalendarPager parent;

    /**
     * Timestamps around the grid construction in init, used only for the debug log.
     */
    long t1;
    long t2;

    /**
     * Builds the whole grid at once and attaches it to parent; no month is shown until loadMonth
     * is called.
     */
    public CalendarAdapter(Context context,CalendarPager parent) {
        super();
        this.context = context;
        this.parent = parent;
        init();
    }

    // Inflate the layout and fill the six week rows
    public void init() {
        // Must run first, since it creates the lists that the weekRows.add calls below write to.
        initFields();
        rootView = inflateRootView();
        parent.addView(rootView);

        t1 = System.currentTimeMillis();

        // createDayCell reads these three param objects, so they have to be built before the first
        // fillRow call.
        containerParams = createContainerParams();
        monthParams = createMonthParams();
        chineseMonthParams = createChineseMonthParams();

        row1 = (LinearLayout)rootView.findViewById(R.id.ly_cal_1);
        fillRow(row1);
        row2 = (LinearLayout)rootView.findViewById(R.id.ly_cal_2);
        fillRow(row2);
        row3 = (LinearLayout)rootView.findViewById(R.id.ly_cal_3);
        fillRow(row3);
        row4 = (LinearLayout)rootView.findViewById(R.id.ly_cal_4);
        fillRow(row4);
        row5 = (LinearLayout)rootView.findViewById(R.id.ly_cal_5);
        fillRow(row5);
        row6 = (LinearLayout)rootView.findViewById(R.id.ly_cal_6);
        fillRow(row6);

        // Added in visual order; refreshUI relies on this order for the cell index.
        weekRows.add(row1);
        weekRows.add(row2);
        weekRows.add(row3);
        weekRows.add(row4);
        weekRows.add(row5);
        weekRows.add(row6);

        t2 = System.currentTimeMillis();
        Logger.debug("IStarCalendarViewAdapter", "cycle--->time@ IStarCalendarViewAdapter"+"  t(t2-t1)="+(t2 - t1));
    }


    /**
     * 初始化全局变量
     */
    public void initFields(){
        typeface  = Typeface.createFromAsset(context.getAssets(), "fonts/KellySlab.ttf");

        weatherConfig = IStarConfig.getInstance();

        dayViews = new ArrayList<>();
        weekRows = new ArrayList<>();
        weatherViews = new ArrayList<>();
    }

    /**
     * 本月的日历加载完成
     */
    public void onPageShown() {

    }


    /**
     * Expects cal with a 0-based Calendar month and stores a 1-based month; either reuses the
     * stored cell list for that month or builds a new one, then binds it with refreshUI. isCurrent
     * lets the page auto-select today.
     */
    public void loadMonth(GregorianCalendar cal, boolean isCurrent) {

        // Today's date is read from the device clock on every load, not only on construction.
        GregorianCalendar today = new GregorianCalendar();
        todayYear = today.get(Calendar.YEAR);
        todayMonth = today.get(Calendar.MONTH) + 1;
        todayDay = today.get(Calendar.DAY_OF_MONTH);
        Logger.error("IStarCalendarViewAdapter", "today:" + todayYear + "-" + todayMonth + "-" + todayDay);

        this.year = cal.get(Calendar.YEAR);
        // Stored 0-based here and made 1-based on the next line, the scale CalendarUtil and the
        // cells use.
        this.month = cal.get(Calendar.MONTH);
        this.month = month + 1;
        this.daysInMonth  = CalendarUtil.getDaysInMonth(year, month);
        // Weekday number of the 1st on the 1..7 column scale used below; the leading loop adds
        // day_of_week - 1 cells before it, so a value of 1 means the month starts in the first
        // column.
        final int day_of_week = CalendarUtil.getDayOfWeek(year, month - 1, 1);

        CalendarManager manager = CalendarManager.getInstance();
        cells = manager.getCalendarCache(year, month);

        // Stored cells already carry lunar, festival and holiday marks, so a cache hit skips all
        // of that work.
        if (cells != null && cells.size() > 0) {
            refreshUI(isCurrent);
        } else {
            cells = new ArrayList<>();
            Holiday holiday = weatherService.getHoliday(year);

            // add previous month days first (type -1)
            GregorianCalendar before = new GregorianCalendar(year, month - 2, 1);
            final int b_month = before.get(Calendar.MONTH) + 1;
            final int b_year = before.get(Calendar.YEAR);
            final int days = CalendarUtil.getDaysInMonth(before.get(Calendar.YEAR), b_month);
            // Adds day_of_week - 1 trailing days of the previous month, oldest first. Example:
            // day_of_week 3 and a 30-day previous month give i = 2 then 1, so days 29 and 30 in
            // columns 1 and 2.
            for (int i = day_of_week - 1; i > 0; i -= 1) {
                CalendarManager.CalendarCache tag = new CalendarManager.CalendarCache(b_year, b_month, days - i + 1, -1);
                tag.week = day_of_week - i;
                cells.add(tag);
            }

            // mark current month (type 0)
            for (int i = 1; i <= daysInMonth; i += 1) {
                CalendarManager.CalendarCache tag = new CalendarManager.CalendarCache(year, month, i, 0);
                // Column number wraps within 1..7; with day_of_week 7 the 1st gives (7 + 0) % 7 =
                // 0, mapped to 7.
                int temp = (day_of_week + i - 1) % 7;
                tag.week = temp == 0 ? 7 : temp;
                cells.add(tag);
            }

            // add next month days (type 1)
            GregorianCalendar after = new GregorianCalendar(year, month, 1);
            int af_month = after.get(Calendar.MONTH) + 1;
            final int a_year = after.get(Calendar.YEAR);

            // Tops the grid up to 42 cells, so the number of next-month days depends on how many
            // rows the month itself needs.
            int irest = cellCount- cells.size();
            // Column right after the month's last day. Example: day_of_week 3 and 31 days give (3
            // + 31 - 1) % 7 + 1 = 6, while the last day sits in column 33 % 7 = 5.
            int start = (day_of_week + daysInMonth - 1) % 7 + 1;
            int beginWeek = start == 0 ? 7 : start;
            for (int i = 1; i <= irest; i += 1) {
                CalendarManager.CalendarCache tag = new CalendarManager.CalendarCache(a_year, af_month, i, 1);
                int temp = (beginWeek + i - 1) % 7;
                tag.week = temp == 0 ? 7 : temp;
                cells.add(tag);
            }

            // Copies, because markCellState removes each matched entry from the lists it gets;
            // removals touch only these copies. With no holiday data both stay empty and every
            // cell ends up at -1.
            List<String> holiday_list = new ArrayList<>();
            List<String> workday_list = new ArrayList<>();
            if (holiday != null) {
                holiday_list.addAll(holiday.getHolidays());
                workday_list.addAll(holiday.getWorkdays());
            }

            Map<String, Integer> cMap = null;
            for (int i = 0; i < cells.size(); i += 1) {
                CalendarManager.CalendarCache tag = cells.get(i);
                // Marks against this.year only, so cells from a neighbouring year are left at -1
                // here and handled by the year-boundary passes below.
                markCellState(holiday_list, workday_list, tag, this.year, this.month);
                // The lunar date is computed in full only for the first cell and then stepped one
                // day at a time, which relies on the 42 cells being consecutive days in order; if
                // the first lookup returns null, no cell gets lunar fields.
                if (i == 0 && cMap == null) {
                    cMap = CalendarUtil.getLunarDate(tag.year, tag.month, tag.day);
                } else {
                    if (cMap != null) {
                        cMap = CalendarUtil.getNextLunarDate(cMap.get("y"), cMap.get("m"), cMap.get("d"));
                    }
                }

                if (cMap != null) {
                    tag.cYear = cMap.get("y");
                    tag.cMonth = cMap.get("m");
                    tag.cDay = cMap.get("d");
                }

                // Needs the lunar fields set just above, since the lunar festival lookup and the
                // fallback label read them.
                fillCellInfo(tag);
            }

            // A December page shows January days of the next year; those cells, and any still
            // unmarked, are checked against next year's list. markCellState resets its target
            // first and marks only cells whose year equals n_year, so current-year cells at -1
            // stay -1.
            if (month == 12) { // 月份为12，则加载下一年份对应的假日
                int n_year = year + 1;
                holiday = weatherService.getHoliday(n_year);
                if (holiday != null) {
                    holiday_list = new ArrayList<>();
                    holiday_list.addAll(holiday.getHolidays());
                    workday_list = new ArrayList<>();
                    workday_list.addAll(holiday.getWorkdays());
                    for (int i = 0; i < cells.size(); i += 1) {
                        CalendarManager.CalendarCache tag = cells.get(i);
                        // 所有还未被标志的日期 或者 下一年的日期
                        if (tag.holidays == -1 || tag.year == n_year) {
                            markCellState(holiday_list, workday_list, tag, n_year, month);
                        }
                    }
                }
            } else if (month == 1) {
                // 月份为1，则加载上一年份对应的假日
                int p_year = year - 1;
                // Same pass for a January page, whose leading cells belong to December of the
                // previous year.
                holiday = weatherService.getHoliday(p_year);
                if (holiday != null) {
                    holiday_list = new ArrayList<>();
                    holiday_list.addAll(holiday.getHolidays());
                    workday_list = new ArrayList<>();
                    workday_list.addAll(holiday.getWorkdays());
                    for (int i = 0; i < cells.size(); i += 1) {
                        CalendarManager.CalendarCache tag = cells.get(i);
                        // 所有还未被标志的日期 或者 上一年的日期
                        if (tag.holidays == -1 || tag.year == p_year) {
                            markCellState(holiday_list, workday_list, tag, p_year, month);
                        }
                    }
                }
            }

            // Stored only after every mark is set, so a later cache hit gets finished cells.
            manager.putCalendarCache(year, month, cells);
            refreshUI(isCurrent);
        }

    }

    /**
     * Sets the small label under the day number. Priority is configured festival (which also sets
     * festivalType), then solar festival, then lunar festival, then solar term; the first
     * non-empty one wins and is drawn in the accent colour. Without one, the label is the lunar
     * day name, or on lunar day 1 the lunar month name.
     */
    public void fillCellInfo(CalendarManager.CalendarCache tag){
        int cy = tag.cYear;
        int cm = tag.cMonth;
        int cd = tag.cDay;

        CalendarManager  manager = CalendarManager.getInstance();
        String festival = manager.getFestivalConfigName(tag.year, tag.month, tag.day);
        if (TextUtils.isEmpty(festival)) {
            festival = manager.getSolarFestival(tag.year, tag.month, tag.day);
        } else {
            tag.festivalType = manager.getFestivalConfigType(tag.year, tag.month, tag.day);
        }
        if (TextUtils.isEmpty(festival)) {
            festival = manager.getLunarFestival(cy, cm, cd);
        }
        if (TextUtils.isEmpty(festival)) {
            festival = manager.getSolarTerm(tag.year, tag.month, tag.day);
        }

        tag.showTopTips = festival;

        String cDate = tag.showTopTips;
        if (!TextUtils.isEmpty(tag.showTopTips)) {
            cDate = tag.showTopTips;
            tag.tipsColor = R.color.colorAccent;
        } else {
            // Index cd - 1 because lunar days start at 1; when cd exceeds the table the lookup is
            // skipped and tips keeps the empty festival value.
            if (cd <= CalendarUtil.lunarDayNames.length) {
                cDate = CalendarUtil.lunarDayNames[cd - 1];
                // The sign of cm is dropped before the month-name lookup, so a negative month maps
                // to the same name as its absolute value.
                if (cd == 1 && Math.abs(cm) <= CalendarUtil.lunarMonthNames.length) { // 月份的第一天
                    cDate = CalendarUtil.lunarMonthNames[Math.abs(cm) - 1];
                }
            }
        }

        tag.tips = cDate;

    }

    /**
     * 设置日历布局
     */
    public void refreshUI(boolean isCurrent){
        Logger.debug("IStarCalendarViewAdapter", "cycle--->aqi refreshUI ** parent index: " + parent.getIndex() + "  isCurrent=" + isCurrent);
        // Nothing is bound unless the list holds exactly 42 cells; the views then keep their
        // previous bindings.
        if(cells.size() != cellCount){
            return;
        }

        // Weather ranges go into the cells before the views read them in refreshState.
        applyWeatherData();

        int lineCount = weekRows.size();

        weatherViews.clear();
        dayViews.clear();

        for (int i = 0; i < lineCount; i++) {
            LinearLayout row = (LinearLayout) weekRows.get(i);

            for (int j = 0; j < 7; j++) {
                CalendarDayView dayView = (CalendarDayView) row.getChildAt(j);
                int tindex = i * 7 + j;
                if (cellCount <= tindex) {
                    break;
                }
                final CalendarManager.CalendarCache cell = cells.get(tindex);
                dayView.setCalendarCache(cell);
                dayView.setAdapter(this);
                dayView.setDayTypeFace(typeface);

                dayViews.add(dayView);
                //更新日期格子状态
                dayView.refreshState(parent.getCurrentState(), isCurrent);

                if (dayView.hasWeather()) {
                    weatherViews.add(dayView);
                }

                dayView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The selection is updated before the listener runs, so the listener
                        // already sees the new selected view.
                        setSelectedDate(cell.year,cell.month,cell.day);
                        if(listener != null){
                            listener.onDayClick(v,cell.year,cell.month,cell.day);
                        }
                    }
                });

                // Called for every cell but selects at most once, since it returns as soon as
                // selectedView is set.
                selectDefaultCell(isCurrent,dayView);

            }
        }
    }

    /**
     * Selects today's cell only on the current page and only while nothing is selected, so an
     * earlier choice survives later refreshUI calls.
     */
    private void selectDefaultCell(boolean isCurrent,CalendarDayView dayView){
        if(selectedView != null){
            return;
        }

        if (isCurrent && dayView.isToday()) {
            CalendarManager.CalendarCache currentCache = dayView.getCalendarCache();
            this.selectedYear = currentCache.year;
            this.selectedMonth = currentCache.month;
            this.selectedDay = currentCache.day;
            selectedView = dayView;
            selectedView.select();
        }
    }

    /**
     * 设置星期天气
     * @param weather
     */
    public void setWeather(WeatherInfo weather) {
        this.weather = weather;
    }

    /**
     * apply并填充天气数据
     */
    public void applyWeatherData(){

        if(cells == null){
            return ;
        }

        int size = cells.size();
        if (weather != null && weather.getWeekForecast() != null
                && weather.getWeekForecast().size() >= 1) {
            // Works on a copy so removing consumed days leaves the WeatherInfo list as it was.
            List<DayWeather> weekForecast = new ArrayList<>();
            weekForecast.addAll(weather.getWeekForecast());
            DayWeather pw = weekForecast.remove(0);

            for (int i = 0; i < size; i++) {
                if (weekForecast.size() < 0) {
                    break;
                }
                final CalendarManager.CalendarCache cache = cells.get(i);
                // Cleared before the match test, so weather from an earlier forecast never
                // survives on a cell.
                cache.clearWeatherRange();
                if (cache.date.equals(pw.date)) {
                    cache.setWeatherRange(pw.getWeatherType(), pw.getMin(), pw.getMax());
                    // After the last forecast day matches, pw stays on it; later cells are only
                    // cleared because no later date equals it.
                    if (weekForecast.size() == 0) {
                        continue;
                    }
                    pw = weekForecast.remove(0);
                }
            }
        } else {
            for(int i=0;i<size;i+=1){
                cells.get(i).clearWeatherRange();
            }
        }
    }

    /**
     * 请求到天气数据后刷新
     * @param weather
     */
    public void refreshWeather(WeatherInfo weather) {
        if(weather == null){
            return;
        }

        Logger.debug("IStarCalendarViewAdapter", "cycle--->weathers refreshWeather by weather city" + weather.getCity());
        setWeather(weather);
        applyWeatherData();

        if (dayViews==null || dayViews.size() == 0) {
            //dayViews可能为0
            Logger.debug("IStarCalendarViewAdapter", "cycle--->weathers refreshWeather none ");
            return;
        }
        if (this.weather == null || this.weather.getWeekForecast() == null
                || this.weather.getWeekForecast().size() == 0) {
            //weather不存在,或者没有预报数据
            Logger.debug("IStarCalendarViewAdapter", "cycle--->weathers refreshWeather none ");
            return;
        }

        int size = dayViews.size();
        weatherViews.clear();
        // weatherViews is rebuilt from showsWeather under the pager's current state, not from
        // hasWeather as in refreshUI.
        for(int i =0;i<size;i+=1){
            CalendarDayView dayView = dayViews.get(i);
            dayView.refreshWeather();
            if(dayView.showsWeather(parent.getCurrentState())){
                weatherViews.add(dayView);
            }
        }

    }

    /**
     * Returns the live list, which the refresh methods clear and refill in place.
     */
    public List<View> getWeatherViews(){
        return weatherViews;
    }

    /**
     * 重设日期为当前状态
     */
    public void refreshHolidays(WeatherInfo weatherInfo) {
        // Unlike refreshWeather, a null weatherInfo is accepted here and clears every weather
        // range.
        setWeather(weatherInfo);
        applyWeatherData();
        if (dayViews==null) {
            return;
        }

        if (dayViews.size() ==0) {
            return;
        }

        weatherViews.clear();
        int size = dayViews.size();
        Logger.debug("IStarCalendarViewAdapter", "cycle--->holiday reSetUIByPageSelected() mMonth=" + month + " state=" + parent.getCurrentState());

        // Holiday marks are recomputed before the views redraw, so refreshDisplay draws the new
        // marks.
        refreshCellLabels();

        for(int i=0;i<size;i+=1){
            CalendarDayView dayView = dayViews.get(i);
            dayView.refreshDisplay();

            if(dayView.showsWeather(parent.getCurrentState())){
                weatherViews.add(dayView);
            }
        }

        Logger.debug("IStarCalendarViewAdapter", "cycle--->weather views: "+weatherViews.size());

    }

    /**
     * Values from the last loadMonth; 0 before the first call.
     */
    public int getTodayYear() {
        return todayYear;
    }

    public int getTodayMonth() {
        return todayMonth;
    }

    public int getTodayDay() {
        return todayDay;
    }

    public View getParentView(){
        return parent;
    }

    /**
     * 重新设置假期文案
     */
    public void refreshCellLabels(){
        // 重设年份本地节假日
        Holiday holiday = weatherService.getHoliday(year);
        if (holiday != null) {
            List<String> holiday_list = new ArrayList<>();
            holiday_list.addAll(holiday.getHolidays());
            List<String> workday_list = new ArrayList<>();
            workday_list.addAll(holiday.getWorkdays());
            for (int i = 0; i < dayViews.size(); i += 1) {
                final CalendarDayView dayView = dayViews.get(i);
                markCellState(holiday_list, workday_list, dayView.getCalendarCache(), year, month);
                dayView.refreshHolidayMark();
            }
        }

        if (month == 12) { // 月份为12，则加载下一年份对应的假日
            int n_year = year + 1;
            holiday = weatherService.getHoliday(n_year);
            // Returning ends the method, which skips only the January branch, never reached for
            // month 12.
            if (holiday == null) {
                return;
            }

            List<String> holiday_list = new ArrayList<>();
            holiday_list.addAll(holiday.getHolidays());
            List<String> workday_list = new ArrayList<>();
            workday_list.addAll(holiday.getWorkdays());
            for (int i = 0; i < dayViews.size(); i += 1) {
                final CalendarDayView dayView = dayViews.get(i);
                CalendarManager.CalendarCache tag = dayView.getCalendarCache();
                // 所有还未被标志的日期 或者 下一年的日期
                if (tag.holidays == -1 || tag.year == n_year) {
                    markCellState(holiday_list, workday_list, tag, n_year, month);
                    dayView.refreshHolidayMark();
                }
            }
        }

        if (month == 1) { // 月份为1，则加载上一年份对应的假日
            int p_year = year - 1;
            holiday = weatherService.getHoliday(p_year);
            if (holiday != null) {
                List<String> holiday_list = new ArrayList<>();
                holiday_list.addAll(holiday.getHolidays());
                List<String> workday_list = new ArrayList<>();
                workday_list.addAll(holiday.getWorkdays());
                for (int i = 0; i < dayViews.size(); i += 1) {
                    final CalendarDayView dayView = dayViews.get(i);
                    CalendarManager.CalendarCache tag = dayView.getCalendarCache();
                    // 所有还未被标志的日期 或者 上一年的日期
                    if (tag.holidays == -1 || tag.year == p_year) {
                        markCellState(holiday_list, workday_list, tag, p_year, month);
                        dayView.refreshHolidayMark();
                    }
                }
            }
        }
    }


    public CalendarDayView getSelectedView() {
        return selectedView;
    }

    /**
     * Inflated without a parent; init attaches it to the pager.
     */
    public View inflateRootView() {
        return LayoutInflater.from(context).inflate(R.layout.view_calendar, null);
    }

    /**
     * One instance is shared by all seven cells of a row; weight 1 on each lets them share the
     * row's spare width.
     */
    public LinearLayout.LayoutParams createRowParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 1;
        params.setMargins(0, 0, 0, 0);
        return params;
    }

    public RelativeLayout.LayoutParams createContainerParams() {
        return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * Square box of calendarDaySize for the day number, centred horizontally with a 2 dp top
     * margin.
     */
    public RelativeLayout.LayoutParams createMonthParams() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(CalendarFragment.calendarDaySize, CalendarFragment.calendarDaySize);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
        params.topMargin = CommonUtils.dpToPx(context,2);
        return params;
    }

    /**
     * Full-width label pinned to the bottom with a 10 dp margin, under the day number.
     */
    public RelativeLayout.LayoutParams createChineseMonthParams() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        params.bottomMargin = CommonUtils.dpToPx(context,10);
        return params;
    }

    /**
     * Builds one cell: a CalendarDayView holding a DayCellLayout with the day number and the label
     * below it. Its children carry the tags rlcal, mth and cmth rather than ids, and reset runs
     * only after they are added.
     */
    public CalendarDayView createDayCell() {
        CalendarDayView dayView = new CalendarDayView(context);
        DayCellLayout layout = new DayCellLayout(context);
        layout.setTag("rlcal");

        TextView valueTxt = new TextView(context);
        valueTxt.setGravity(Gravity.CENTER);
        valueTxt.setTag("mth");
        valueTxt.setTextSize(CalendarFragment.dayFontSize);
        layout.addView(valueTxt, this.monthParams);

        TextView tipsTxt = new TextView(context);
        tipsTxt.setGravity(Gravity.CENTER);
        tipsTxt.setTag("cmth");
        tipsTxt.setTextSize(CalendarFragment.dayChineseSize);
        tipsTxt.setSingleLine();
        // The label stays on one line, at most 4 ems wide, ending in an ellipsis when longer.
        tipsTxt.setMaxEms(4);
        tipsTxt.setEllipsize(TextUtils.TruncateAt.END);
        layout.addView(tipsTxt, this.chineseMonthParams);
        dayView.addView(layout, this.containerParams);
        // resets view to its base state.
        dayView.reset();
        return dayView;
    }

    /**
     * Appends seven fresh cells, so a second call on the same row adds seven more children while
     * refreshUI reads only the first seven.
     */
    public void fillRow(LinearLayout row) {
        LinearLayout.LayoutParams rowParams = createRowParams();
        for (int i = 0; i < 7; ++i) {
            CalendarDayView dayCell = createDayCell();
            dayCell.setBackgroundResource(R.color.transparent);
            dayCell.setPadding(0, 0, 0, 0);
            row.addView(dayCell, rowParams);
        }
    }

    //设置日期状态： 班，假期，非班
    public void markCellState(List<String> holiday_list, List<String> workday_list, CalendarManager.CalendarCache tag, int year, int month) {
        tag.holidays = -1; // 先重置为未标记
        if (tag.year == year) {// 只处理与假日年份相同的日期
            int len = holiday_list.size();
            boolean isHoliday = false;
            for (int i = 0; i < len; i += 1) {
                String holiday = holiday_list.get(i);
                if (holiday.equals(tag.monthDay)) {
                    tag.holidays = 0;
                    // The removal is followed at once by break, so the shifted indices are never
                    // read.
                    holiday_list.remove(i);
                    isHoliday = true;
                    break;
                }
            }
            if (!isHoliday) {
                len = workday_list.size();
                for (int i = 0; i < len; i += 1) {
                    String workday = workday_list.get(i);
                    if (workday.equals(tag.monthDay)) {
                        tag.holidays = 1;
                        workday_list.remove(i);
                        break;
                    }
                }
            }
        }
    }


    /**
     * Moves the selection to the given date: clears the selected flag on every bound view, then
     * selects the one whose cell matches. If the date is not on this page no view is selected,
     * while selectedView still points at the previous view.
     */
    public void setSelectedDate(int year, int month, int day) {

        Logger.debug("IStarCalendarViewAdapter","setSelectValue year="+year+" month="+month+" day="+day);

        // Only a different date unselects the old view; picking the same date skips this and
        // selects it again below.
        if(selectedYear != year || selectedMonth != month || selectedDay != day){
            if(selectedView != null){
                selectedView.unselect();
            }
        }

        selectedYear = year;
        selectedMonth = month;
        selectedDay = day;
        int size = dayViews.size();

        for(int i=0;i<size;i+=1){
            CalendarDayView dayView = dayViews.get(i);
            CalendarManager.CalendarCache cell = dayView.getCalendarCache();

            dayView.setSelected(false);

            if (cell.year == selectedYear && cell.month == selectedMonth && cell.day == selectedDay) {
                dayView.select();
                selectedView = dayView;
            }

        }

    }

}
