/*
 * Robolectric tests of the calendar tab. They cover the 42-cell month grid, lunar labels, festival
 * and solar-term tips, and holiday marks taken from the server config. They also cover the day
 * header and its dialog, moving between months, the forecast on day cells and the countdown
 * header. Most tests start the app and move to a date with pick, which calls the fragment's
 * onDateSet as the date picker would and checks the selection. They then read cells of the current
 * CalendarPager page by the tags mth (the day number) and cmth (the tip line). Holiday tables are
 * written into the server config before startApp, and the lunar checks compare CalendarUtil and
 * CalendarManager with the library's Solar and Lunar.
 */
package com.veltetro.istar;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nlf.calendar.Lunar;
import com.nlf.calendar.Solar;
import com.veltetro.istar.model.WeatherInfo;
import com.veltetro.istar.service.WeatherService;
import com.veltetro.istar.ui.IStartActivity;
import com.veltetro.istar.ui.calendar.MonthPagerAdapter;
import com.veltetro.istar.ui.view.CalendarDayView;
import com.veltetro.istar.ui.view.CalendarPager;
import com.veltetro.istar.ui.view.VScrollerView;
import com.veltetro.istar.util.CalendarManager;
import com.veltetro.istar.util.CalendarManager.CalendarCache;
import com.veltetro.istar.util.FileCache;
import com.veltetro.zaerrstrear.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static com.veltetro.istar.util.CalendarUtil.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CalendarTest extends AppTestBase {
    /**
     * The year at class load time, which the holiday and pick dates are relative to.
     */
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);
    /**
     * No zero padding, as in 2026-3-5, which is how the cache's year, month and day fields are
     * joined and how countdown dates are written.
     */
    private static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("yyyy-M-d");
    private IStartActivity activity;

    @Test
    public void monthShowsLunarLabelsFestivalsTermsAndHolidays() {
        // A day off on October 1 and a working day on October 10 of this year, stored as version
        // 9.
        holidays(YEAR, "10-01", "|10-10");
        activity = startApp();
        idleFor(5000); // the config refresh brings these, whatever the first request got
        // Version 9 is what holidays writes, so this waits until the app holds this test's table
        // and not an earlier one.
        waitFor("holidays", () -> WeatherService.getInstance().getHoliday(YEAR).getVersion() == 9);
        assertTrue(page().getCurrentSelect().isToday());
        for (CalendarDayView cell : findAll(page(), CalendarDayView.class)) {
            CalendarCache c = cell.getCalendarCache();
            Lunar l = Solar.fromYmd(c.year, c.month, c.day).getLunar();
            // On the first lunar day, the expected tip is the month name with any leap marker
            // removed plus 月. On other days it is the lunar day's name. A cell with its own
            // showTopTips (a festival or term) shows that text instead.
            String label = l.getDay() == 1 ? l.getMonthInChinese().replace("闰", "") + "月" : l.getDayInChinese();
            assertEquals(TextUtils.isEmpty(c.showTopTips) ? label : c.showTopTips, tips(cell));
            // flag is nonzero only for the cells of the neighbouring months, and those draw their
            // day number in gray_d.
            if (c.flag != 0) {
                assertEquals(app().getColor(R.color.gray_d), text(cell, "mth").getCurrentTextColor());
            }
        }
        pick(YEAR, 10, 1);
        assertEquals("休", mark(YEAR, 10, 1));
        assertEquals("班", mark(YEAR, 10, 10));
        // October 2 is in neither list, so it carries no mark.
        assertEquals("", mark(YEAR, 10, 2));
        // next year's: never the day of the server's festival table (today + 2)
        pick(YEAR + 1, 10, 1);
        assertEquals("国庆节", tips(cell(YEAR + 1, 10, 1)));
        // Spring Festival is lunar 1-1 of next year, and the eve is the solar day before it. The
        // page is therefore picked by the eve's date, and the festival cell must appear on that
        // same 42-cell page.
        Solar spring = Lunar.fromYmd(YEAR + 1, 1, 1).getSolar();
        Solar eve = spring.next(-1);
        pick(eve.getYear(), eve.getMonth(), eve.getDay());
        assertEquals("除夕", tips(cell(eve.getYear(), eve.getMonth(), eve.getDay())));
        assertEquals("春节", tips(cell(YEAR + 1, spring.getMonth(), spring.getDay())));
        // Counts up from December 21 until the library names 冬至 as that day's term.
        int winter = 21;
        while (!"冬至".equals(Solar.fromYmd(YEAR + 1, 12, winter).getLunar().getJieQi())) {
            winter++;
        }
        pick(YEAR + 1, 12, 1);
        assertEquals("冬至", tips(cell(YEAR + 1, 12, winter)));
    }

    @Test
    public void tappingADayShowsItsDatePageAndYiJiDialog() {
        activity = startApp();
        pick(2026, 12, 1);
        cell(2026, 12, 16).performClick();
        assertEquals(R.drawable.day_16, imageRes(R.id.img_day_cal));
        // December 16, 2026 is a Wednesday, hence week_3 together with day_16.
        assertEquals(R.drawable.week_3, imageRes(R.id.img_week));
        assertEquals("丙午年【马年】\n庚子月 甲子日\n冬月初八   ", header(R.id.tv_calendar_des));
        Lunar l = Solar.fromYmd(2026, 12, 16).getLunar();
        // The yi and ji headers must equal the library's lists joined by single spaces.
        assertEquals(String.join(" ", l.getDayYi()) + "/" + String.join(" ", l.getDayJi()),
                header(R.id.tv_yi) + "/" + header(R.id.tv_ji));

        pick(2026, 1, 1);
        cell(2026, 1, 3).performClick();
        // A day early in January still carries the previous gan-zhi year and the lunar month 冬月.
        assertEquals("乙巳年【蛇年】\n戊子月 丁丑日\n冬月十五   ", header(R.id.tv_calendar_des));
        // Tapping the yi/ji container opens a dialog. Its title spells the selected solar date in
        // Chinese, and its yi text matches the header.
        activity.findViewById(R.id.rl_yj_container).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("2026年一月三日", text(dialog.findViewById(R.id.tv_calendar_tips)));
        assertEquals(header(R.id.tv_yi), text(dialog.findViewById(R.id.tv_yi)));
    }

    @Test
    public void scrollerPickerAndSecondTabTapMoveBetweenMonths() {
        activity = startApp();
        // The first day of next month, where one scroller step forward should land.
        Calendar next = Calendar.getInstance();
        next.set(Calendar.DAY_OF_MONTH, 1);
        next.add(Calendar.MONTH, 1);
        VScrollerView scroller = activity.calendarFragment.dateScroller;
        scroller.setCurrentItem(scroller.getCurrentItem() + 1);
        settle();
        assertEquals(String.valueOf(next.get(Calendar.YEAR)), header(R.id.tv_year_cal));
        // The selection keeps today's day of month, clamped to the next month's length. For
        // example, the 31st followed by April gives April 30.
        int day = Math.min(Calendar.getInstance().get(Calendar.DAY_OF_MONTH),
                next.getActualMaximum(Calendar.DAY_OF_MONTH));
        assertSelected(next.get(Calendar.YEAR), next.get(Calendar.MONTH) + 1, day);

        activity.findViewById(R.id.ly_year_container).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months and DatePicker months are both zero-based, so the picker opens on the
        // selected month.
        assertEquals(next.get(Calendar.MONTH), picker.getDatePicker().getMonth());
        // Month index 2 is March, so confirming selects March 20 of next year.
        picker.updateDate(YEAR + 1, 2, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertSelected(YEAR + 1, 3, 20);
        assertEquals(String.valueOf(YEAR + 1), header(R.id.tv_year_cal));

        pick(2024, 2, 29);
        // Twelve steps from February 29, 2024 land on February 2025, which has only 28 days, so
        // the day is clamped to 28.
        scroller.setCurrentItem(scroller.getCurrentItem() + 12);
        settle();
        assertSelected(2025, 2, 28);

        // A tap on the calendar's own tab, the first child, brings the selection back to today and
        // this year.
        activity.bottomContainer.getChildAt(0).performClick();
        settle();
        assertTrue(page().getCurrentSelect().isToday());
        assertEquals(String.valueOf(YEAR), header(R.id.tv_year_cal));
    }

    @Test
    public void datePageShowsPlainGridAndWeatherPageTheForecast() {
        // Saved before the start, so the app fetches this city's weather and today's cell shows
        // the low/high pair as its tip.
        saveCity("101020100", "上海");
        activity = startApp();
        CalendarDayView today = page().getCurrentSelect();
        waitFor("forecast", today::hasWeather);
        assertEquals("14/21°", tips(today));
        assertTrue(weatherIcon(today).isShown());

        // Page 1 of the top pager shows the same grid without temperatures or icons, and false
        // switches pages without animation.
        activity.calendarFragment.topPager.setCurrentItem(1, false);
        settle();
        for (CalendarDayView cell : findAll(page(), CalendarDayView.class)) {
            assertFalse(tips(cell).endsWith("°"));
            assertFalse(weatherIcon(cell).isShown());
        }
        // Without the forecast, today's tip falls back to the cache's own tips text.
        assertEquals(today.getCalendarCache().tips, tips(today));

        activity.calendarFragment.topPager.setCurrentItem(0, false);
        settle();
        assertEquals("14/21°", tips(today));
        assertTrue(weatherIcon(today).isShown());

        // a city whose weather is not ready yet has no forecast list
        activity.calendarFragment.setWeatherModel(WeatherInfo.parseObject("{\"city_code\":1,\"city_id\":\"101020100\"}"));
        // a mode switch before the neighbouring months exist
        MonthPagerAdapter months = new MonthPagerAdapter(activity, null);
        // onPageSelected(2) on an adapter built with a null second argument keeps the mode NORMAL,
        // while selectPageIndex(1) switches it to WEATHER.
        months.onPageSelected(2);
        assertEquals(CalendarPager.ViewModeType.NORMAL, months.getMode());
        months.selectPageIndex(1);
        assertEquals(CalendarPager.ViewModeType.WEATHER, months.getMode());
    }

    @Test
    public void countdownFromServerShowsInDateHeader() throws Exception {
        activity = startApp();
        // The start sends exactly one countdown request.
        assertEquals(1, server.requestsTo("/weather/countdown").size());
        JSONObject push;
        // The expected text is rebuilt from the same server answer, using its push name and its
        // stime in yyyy-M-d.
        try (InputStream in = new URL(appserver.AppServer.BASE + "/weather/countdown").openStream()) {
            push = new JSONObject(new String(FileCache.readAll(in), "UTF-8")).getJSONObject("push");
        }
        long days = LocalDate.parse(push.getString("stime"), YMD).toEpochDay() - LocalDate.now().toEpochDay();
        String name = push.getString("name");
        // A start still ahead shows 距, the name, a line break and 还有N天, so three days ahead gives
        // 还有3天. A start today or earlier shows the name alone.
        assertEquals(days > 0 ? "距" + name + "\n还有" + days + "天" : name, header(R.id.tv_tips_left));
    }

    @Test
    public void countdownRulesForRunningPastAndBadDates() {
        activity = startApp();
        LocalDate today = LocalDate.now();
        // Starts in three days and ends in five, so the header counts down three days.
        countdown("春假", today.plusDays(3), today.plusDays(5).format(YMD));
        assertEquals("距春假\n还有3天", header(R.id.tv_tips_left));
        // Started yesterday and ends today, so the event is still running and only its name shows.
        countdown("运动会", today.minusDays(1), today.format(YMD));
        assertEquals("运动会", header(R.id.tv_tips_left));
        // The next three updates are an event already over, an end that does not parse and an
        // empty name. None of them replaces 运动会, as the last assertion checks.
        countdown("旧事", today.minusDays(5), today.minusDays(1).format(YMD));
        countdown("坏日期", today, "明天");
        countdown("", today.plusDays(1), today.plusDays(1).format(YMD));
        // A server answer whose push is null leaves the header unchanged as well.
        activity.calendarFragment.onServiceResult(3, 200, 7, "{\"status\":0,\"push\":null}", null);
        assertEquals("运动会", header(R.id.tv_tips_left));
    }

    @Test
    public void ganZhiSolarTermsAndLunarDates() {
        assertEquals("丙午马庚子甲子", ganZhi(Solar.fromYmd(2026, 12, 16)));
        assertEquals("乙巳蛇戊子丁丑", ganZhi(Solar.fromYmd(2026, 1, 3))); // before 小寒
        assertEquals("乙巳蛇庚寅乙卯", ganZhi(Solar.fromYmd(2026, 2, 10))); // after 立春, before 春节
        // Checks every day from 2016 through 2031: the app's solar term must equal the library's,
        // and be null where there is none.
        for (Solar d = Solar.fromYmd(2016, 1, 1); d.getYear() < 2032; d = d.next(1)) {
            Lunar l = d.getLunar();
            String term = l.getJieQi();
            assertEquals(d.toYmd(), term.isEmpty() ? null : term,
                    CalendarManager.getInstance().getSolarTerm(d.getYear(), d.getMonth(), d.getDay()));
            if (term.isEmpty()) { // cn.6tail turns the month at the term's hour
                assertEquals(d.toYmd(), l.getYearInGanZhi() + l.getYearShengXiao() + l.getMonthInGanZhiExact()
                        + l.getDayInGanZhi(), ganZhi(d));
            }
        }
        // A leap month comes back as a negative month: August 1, 2025 is day 8 of leap month 6,
        // written 闰六月初八.
        assertEquals("{y=2025, m=-6, d=8}", ymd(getLunarDate(2025, 8, 1)));
        assertEquals("闰六月初八", getLunarDateText(2025, -6, 8));
        // After the last day of lunar month 6 of 2025 comes leap month 6, day 1. After the twelfth
        // month's last day comes 2026-1-1.
        assertEquals("{y=2025, m=-6, d=1}", ymd(getNextLunarDate(2025, 6, getLunarMonthDays(2025, 6))));
        assertEquals("{y=2026, m=1, d=1}", ymd(getNextLunarDate(2025, 12, getLunarMonthDays(2025, 12))));
        // Numerals above ten are written in Chinese as tens and units, so 23 gives 二十三.
        assertEquals("十 十二 二十三 三十一", toChineseLunar(10) + " " + toChineseLunar(12) + " "
                + toChineseLunar(23) + " " + toChineseLunar(31));
    }

    @Test
    public void gridHolds42DaysFromTheSundayOfTheFirstWeek() {
        activity = startApp();
        // year, month, days before the 1st (Sunday, Saturday, Friday), days in the month
        for (int[] m : new int[][]{{2026, 2, 0, 28}, {2026, 8, 6, 31}, {2027, 1, 5, 31}}) {
            pick(m[0], m[1], 10);
            List<CalendarDayView> cells = findAll(page(), CalendarDayView.class);
            assertEquals(42, cells.size());
            LocalDate day = LocalDate.of(m[0], m[1], 1).minusDays(m[2]);
            assertEquals(java.time.DayOfWeek.SUNDAY, day.getDayOfWeek());
            for (int i = 0; i < 42; i++, day = day.plusDays(1)) {
                CalendarCache c = cells.get(i).getCalendarCache();
                // -1 marks leading cells, 0 the month itself and 1 trailing cells. February 2026
                // starts on a Sunday, so cells 0 to 27 are 0 and cells 28 to 41 are 1.
                int flag = i < m[2] ? -1 : i < m[2] + m[3] ? 0 : 1;
                assertEquals(day.format(YMD) + " " + flag, c.year + "-" + c.month + "-" + c.day + " " + c.flag);
                assertEquals(String.valueOf(c.day), text(cells.get(i).findViewWithTag("mth")));
            }
        }
    }

    @Test
    public void decemberAndJanuaryMarkTheNeighbourYearsHolidays() {
        int first = YEAR + 2; // not loaded at the start; the next year starts Tuesday or later
        // getValue()%7 makes Sunday 0 and Monday 1. The loop stops once January 1 has at least two
        // leading cells, which puts December 30 and 31 on the January page.
        while (LocalDate.of(first + 1, 1, 1).getDayOfWeek().getValue() % 7 < 2) {
            first++;
        }
        int y = first;
        // Year y has days off on December 31 and January 2 and a working day on December 30. Year
        // y+1 has days off on January 1 and December 30 and a working day on January 4.
        holidays(y, "12-31", "01-02", "|12-30");
        holidays(y + 1, "01-01", "12-30", "|01-04");
        activity = startApp();
        pick(y, 12, 1);
        // Year y+1 is not loaded when the app starts, so the mark appears only after its table
        // arrives, and waitFor drives the looper until then.
        waitFor("next year's holidays", () -> "休".equals(mark(y + 1, 1, 1)));
        assertEquals("班", mark(y + 1, 1, 4));
        pick(y + 1, 1, 15);
        waitFor("last year's holidays", () -> "休".equals(mark(y, 12, 31)));
        assertEquals("班", mark(y, 12, 30));
        // The 01-02 entry belongs to year y's own January, so January 2 of y+1 stays unmarked.
        assertEquals("", mark(y + 1, 1, 2));
    }

    /** The server's holidays of a year: days off, then "|" and working days. */
    private static void holidays(int year, String... days) {
        // Writes into the server's live config at holidays.years.<year>. with creates years if
        // needed, and putObject replaces any earlier entry for that year.
        ObjectNode entry = ((ObjectNode) server.config.get("holidays")).with("years").putObject("" + year);
        entry.put("version", 9);
        for (String day : days) {
            // A leading | puts the day into array b (working days), otherwise it goes into a (days
            // off). The | itself is removed.
            entry.withArray(day.startsWith("|") ? "b" : "a").add(day.replace("|", ""));
        }
    }

    private CalendarPager page() {
        return activity.calendarFragment.calendarAdapter.getCurrentPage();
    }

    private void pick(int year, int month, int day) {
        // onDateSet takes a zero-based month, as DatePicker does, hence month - 1.
        activity.calendarFragment.onDateSet(null, year, month - 1, day);
        settle();
        assertSelected(year, month, day);
    }

    private void assertSelected(int year, int month, int day) {
        CalendarCache c = page().getCurrentSelect().getCalendarCache();
        assertEquals(year + "-" + month + "-" + day, c.year + "-" + c.month + "-" + c.day);
    }

    private CalendarDayView cell(int year, int month, int day) {
        for (CalendarDayView cell : findAll(page(), CalendarDayView.class)) {
            CalendarCache c = cell.getCalendarCache();
            if (c.year == year && c.month == month && c.day == day) {
                return cell;
            }
        }
        throw new AssertionError("no cell " + year + "-" + month + "-" + day);
    }

    private String mark(int year, int month, int day) {
        List<String> texts = visibleTexts(cell(year, month, day));
        // When both marks are visible, 休 wins, and a cell with neither gives an empty string.
        return texts.contains("休") ? "休" : texts.contains("班") ? "班" : "";
    }

    private static TextView text(View cell, String tag) {
        return (TextView) cell.findViewWithTag(tag);
    }

    private static String tips(CalendarDayView cell) {
        return text(cell, "cmth").getText().toString();
    }

    private static ImageView weatherIcon(CalendarDayView cell) {
        // The cell's first ImageView in drawing order is taken to be its weather icon.
        return findAll(cell, ImageView.class).get(0);
    }

    private String header(int id) {
        return text(activity.findViewById(id));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private int imageRes(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void countdown(String name, LocalDate start, String end) {
        // Only the start goes through YMD, and the end is passed as given, so a test can hand in
        // an end that does not parse.
        activity.calendarFragment.updateCountdown(name, start.format(YMD), end);
    }

    /** buildLunarDetails' year, animal, month and day. */
    private static String ganZhi(Solar d) {
        Map<String, Integer> l = getLunarDate(d.getYear(), d.getMonth(), d.getDay());
        // buildLunarDetails takes the solar date together with its lunar date from getLunarDate,
        // and the year, sx, month and day entries are joined.
        Map<String, String> g = CalendarManager.getInstance().buildLunarDetails(d.getYear(), d.getMonth(),
                d.getDay(), l.get("y"), l.get("m"), l.get("d"));
        return g.get("year") + g.get("sx") + g.get("month") + g.get("day");
    }

    private static String ymd(Map<String, Integer> date) {
        // Descending key order gives y, m, d, so the string is stable, for example {y=2025, m=-6,
        // d=8}.
        return new TreeMap<String, Integer>(date).descendingMap().toString();
    }
}
