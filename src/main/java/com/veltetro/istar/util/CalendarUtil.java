/*
 * Date helpers over GregorianCalendar and the lunar calendar library's Solar, Lunar and
 * LunarMonth. The month base differs between methods: getDaysInMonth and getLunarDate take 1-based
 * months, while getDayOfWeek passes its month straight to GregorianCalendar. The name arrays are
 * indexed by a 1-based value minus one. getMonthBackground combines the month with the current
 * hour.
 */
package com.veltetro.istar.util;

import com.nlf.calendar.Lunar;
import com.nlf.calendar.LunarMonth;
import com.nlf.calendar.Solar;
import com.veltetro.zaerrstrear.R;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Solar and lunar date helpers. Lunar dates are maps with keys "y", "m" and "d"; a leap month is
 * negative.
 */
public class CalendarUtil {

    public static String[] lunarDayNames = {"初一", "初二", "初三", "初四", "初五", "初六", "初七",
            "初八", "初九", "初十", "十一", "十二", "十三", "十四", "十五", "十六", "十七", "十八", "十九",
            "二十", "廿一", "廿二", "廿三", "廿四", "廿五", "廿六", "廿七", "廿八", "廿九", "三十"};

    public static String[] lunarMonthNames = {"正月", "二月", "三月", "四月", "五月", "六月", "七月",
            "八月", "九月", "十月", "冬月", "腊月"};

    private static final String[] NUMERALS = {"一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};
    private static final String[] STEMS = {"甲", "乙", "丙", "丁", "戊", "己", "庚", "辛", "壬", "癸"};
    private static final String[] BRANCHES = {"子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申",
            "酉", "戌", "亥"};
    private static final String[] ANIMALS = {"鼠", "牛", "虎", "兔", "龙", "蛇", "马", "羊", "猴", "鸡",
            "狗", "猪"};

    /**
     * month is 1-based.
     */
    public static int getDaysInMonth(int year, int month) {
        // GregorianCalendar counts months from 0, hence the minus one: (2024, 2) is February,
        // giving 29.
        return new GregorianCalendar(year, month - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * The grid column 1..7 of a day, Sunday being 1. month is 0-based.
     */
    public static int getDayOfWeek(int year, int month, int day) {
        // The month goes to GregorianCalendar unchanged, so 0 is January.
        return new GregorianCalendar(year, month, day).get(Calendar.DAY_OF_WEEK);
    }

    public static Map<String, Integer> getLunarDate(int year, int month, int day) {
        return toMap(Solar.fromYmd(year, month, day).getLunar());
    }

    public static Map<String, Integer> getNextLunarDate(int lunarYear, int lunarMonth, int lunarDay) {
        // next(1) is the following lunar day, crossing month and year ends.
        return toMap(Lunar.fromYmd(lunarYear, lunarMonth, lunarDay).next(1));
    }

    private static Map<String, Integer> toMap(Lunar lunar) {
        Map<String, Integer> date = new HashMap<String, Integer>();
        date.put("y", lunar.getYear());
        date.put("m", lunar.getMonth());
        date.put("d", lunar.getDay());
        return date;
    }

    public static int getLunarMonthDays(int lunarYear, int lunarMonth) {
        return LunarMonth.fromYm(lunarYear, lunarMonth).getDayCount();
    }

    /**
     * Such as 冬月初八, with 闰 before a leap month.
     */
    public static String getLunarDateText(int lunarYear, int lunarMonth, int lunarDay) {
        // A month of -11 and a day of 8 give 闰冬月初八; the day must be 1 to 30 and the month ±1 to
        // 12.
        return (lunarMonth < 0 ? "闰" : "") + lunarMonthNames[Math.abs(lunarMonth) - 1]
                + lunarDayNames[lunarDay - 1];
    }

    /**
     * The Chinese numeral of 1..31, such as 十二 or 二十三.
     */
    public static String toChineseLunar(int number) {
        int tens = number / 10;
        int units = number % 10;
        // 12 gives tens 1, so the text is 十, then 十二; 23 gives 二十三; 10 gives just 十, since units 0
        // adds nothing.
        String text = tens == 0 ? "" : (tens == 1 ? "" : NUMERALS[tens - 1]) + "十";
        return units == 0 ? text : text + NUMERALS[units - 1];
    }

    /**
     * Returns the shared array itself, so a caller writing into it changes it for every caller.
     */
    public static String[] getHeavenlyStems() {
        return STEMS;
    }

    public static String[] getEarthlyBranches() {
        return BRANCHES;
    }

    public static String[] getZodiacAnimals() {
        return ANIMALS;
    }

    /**
     * Night is before 6:00 and from 18:00.
     */
    public static boolean isNight() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return hour < 6 || hour >= 18;
    }

    /**
     * The header background of a month (1-based): snow from December to February.
     */
    public static int getMonthBackground(int month) {
        // month <= 2 covers January and February.
        boolean snow = month == 12 || month <= 2;
        // Day or night is read from the current hour, not from the month asked about.
        if (isNight()) {
            return snow ? R.drawable.bg_night_snow : R.drawable.bg_night_normal;
        }
        return snow ? R.drawable.bg_day_snow : R.drawable.bg_day_normal;
    }
}
