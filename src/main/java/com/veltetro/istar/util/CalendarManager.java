/*
 * Lunar and solar calendar helper that keeps built-in festival tables keyed "month&day", a
 * per-year cache of LunarYear objects, a per-month cache of CalendarCache lists keyed
 * "year-month", and an optional FestivalTable read from the file cache. init must run first, since
 * it fills the festival tables and the week names that getWeekName reads. buildLunarDetails turns
 * a solar date plus its lunar year and month into the zodiac animal and the year, month and day
 * stem-branch pairs.
 */
package com.veltetro.istar.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.veltetro.istar.model.FestivalTable;
import com.veltetro.istar.model.LunarYear;
import com.veltetro.zaerrstrear.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarManager {
    public static CalendarManager instance;
    public Map<String, String> lunarFestivals;
    public Map<String, String> solarFestivals;
    /**
     * Keyed by solar year and filled on demand by getSolarTerm and getLunarYearInfo, so each
     * LunarYear is built once.
     */
    public SparseArray<LunarYear> lunarYears;
    public Map<String, List<CalendarCache>> calendarCache;

    public FestivalTable festivalConfig;
    public String[] weekNames;

    public CalendarManager() {
        lunarFestivals = new HashMap<String, String>();
        solarFestivals = new HashMap<String, String>();
        lunarYears = new SparseArray<LunarYear>();
        calendarCache = new HashMap<String, List<CalendarCache>>();
    }

    /**
     * getInstance and getSharedInstance both lazily create and share this one field without
     * locking; the public constructor can still make separate instances.
     */
    public static CalendarManager getInstance() {
        if (instance == null) {
            instance = new CalendarManager();
        }
        return instance;
    }

    public static CalendarManager getSharedInstance() {
        if (instance == null) {
            instance = new CalendarManager();
        }
        return instance;
    }

    /**
     * Until this runs, weekNames is null, so getWeekName throws NullPointerException, and the
     * festival tables stay empty.
     */
    public void init(Context context) {
        initLunarFestivals();
        initSolarFestivals();
        loadFestivalConfig();

        weekNames = context.getResources().getStringArray(R.array.week);
    }

    public void loadFestivalConfig() {
        // A null or empty read leaves festivalConfig as it was; while it is null, the
        // getFestivalConfig lookups return "" or 0.
        String local = FileCache.read("/istar-file/config_cache_festival");
        if (!TextUtils.isEmpty(local)) {
            festivalConfig = FestivalTable.parseString(local);
        }
    }

    public String getWeekName(int index) {
        // The index is 1-based with a wrap: 1 reads weekNames[0], 7 reads weekNames[6], and 0 or
        // any negative value also reads weekNames[6].
        int i = index - 1;
        if (i < 0) {
            i = 6;
        }

        if (i > weekNames.length) {
            return "-";
        }

        return weekNames[i];
    }

    public void initLunarFestivals() {
        lunarFestivals.put("1&1", "春节");
        lunarFestivals.put("1&15", "元宵节");
        lunarFestivals.put("2&2", "龙头节");
        lunarFestivals.put("5&5", "端午节");
        lunarFestivals.put("7&7", "七夕节");
        lunarFestivals.put("7&15", "中元节");
        lunarFestivals.put("8&15", "中秋节");
        lunarFestivals.put("9&9", "重阳节");
        lunarFestivals.put("10&1", "寒衣节");
        lunarFestivals.put("10&15", "下元节");
        lunarFestivals.put("12&8", "腊八节");
        lunarFestivals.put("12&23", "小年");
    }

    public void initSolarFestivals() {
        solarFestivals.put("1&1", "元旦");
        solarFestivals.put("2&2", "湿地日");
        solarFestivals.put("2&14", "情人节");
        solarFestivals.put("3&8", "妇女节");
        solarFestivals.put("3&12", "植树节");
        solarFestivals.put("3&15", "消费者节日");
        solarFestivals.put("4&1", "愚人节");
        solarFestivals.put("4&22", "地球日");
        solarFestivals.put("5&1", "劳动节");
        solarFestivals.put("5&4", "青年节");
        solarFestivals.put("5&12", "护士节");
        solarFestivals.put("5&18", "博物馆日");
        solarFestivals.put("6&1", "儿童节");
        solarFestivals.put("6&5", "环境日");
        solarFestivals.put("6&23", "奥林匹克日");
        solarFestivals.put("7&1", "建党节");
        solarFestivals.put("8&1", "建军节");
        solarFestivals.put("9&3", "抗战胜利日");
        solarFestivals.put("9&10", "教师节");
        solarFestivals.put("10&1", "国庆节");
        solarFestivals.put("12&1", "艾滋病日");
        solarFestivals.put("12&24", "平安夜");
        solarFestivals.put("12&25", "圣诞节");
    }

    public String getLunarFestival(int year, int month, int day) {
        // Keys are unpadded, so 1 January is "1&1"; both festival tables use this format.
        String key = String.valueOf(month) + "&" + String.valueOf(day);
        // The last day of lunar month 12 is checked before the table, so its name wins over any
        // table entry for that day; year is used only for this check.
        if (month == 12 && day == CalendarUtil.getLunarMonthDays(year, month)) {
            return "除夕";
        } else if (lunarFestivals.containsKey(key)) {
            return lunarFestivals.get(key);
        }

        return "";
    }

    public String getSolarFestival(int year, int month, int day) {
        String key = String.valueOf(month) + "&" + String.valueOf(day);
        if (solarFestivals.containsKey(key)) {
            return solarFestivals.get(key);
        }

        return "";
    }

    public void setFestivalConfig(FestivalTable table) {
        festivalConfig = table;
    }

    public FestivalTable getFestivalConfig() {
        return festivalConfig;
    }

    public String getFestivalConfigName(int year, int month, int day) {
        if (festivalConfig == null) {
            return "";
        }
        return festivalConfig.getFestivalName(year, month, day);
    }

    public String getFestivalConfigUrl(int year, int month, int day) {
        if (festivalConfig == null) {
            return "";
        }

        return festivalConfig.getFestivalUrl(year, month, day);
    }

    public int getFestivalConfigType(int year, int month, int day) {
        if (festivalConfig == null) {
            return 0;
        }
        return festivalConfig.getFestivalType(year, month, day);
    }

    public List<CalendarCache> getCalendarCache(int year, int month) {
        String key = "";
        if (calendarCache != null) {
            // Month is unpadded, so 2020 and 3 give "2020-3", the same key putCalendarCache
            // writes. A missing key returns null.
            key = String.valueOf(year) + "-" + String.valueOf(month);
            List<CalendarCache> data = null;
            if (calendarCache.containsKey(key)) {
                data = calendarCache.get(key);
            }
            return data;
        }
        return null;
    }

    public void putCalendarCache(int year, int month, List<CalendarCache> caches) {
        String key = String.valueOf(year) + "-" + String.valueOf(month);
        if (calendarCache == null) {
            calendarCache = new HashMap<String, List<CalendarCache>>();
        }
        // Replaces any list stored earlier for the same year and month.
        calendarCache.put(key, caches);
    }

    public String getSolarTerm(int year, int month, int day) {
        String solarTerm = null;

        LunarYear lunarYear = lunarYears.get(year);
        if (lunarYear == null) {
            lunarYear = new LunarYear(year);
            lunarYears.put(year, lunarYear);
        }

        SparseIntArray array = lunarYear.getSolarTermDays();
        // Month m owns term keys 2m-1 and 2m in the solar-term array; month 3 checks keys 5 and 6
        // and names SOLAR_TERMS[4] or SOLAR_TERMS[5].
        int index = month * 2;

        // Both keys must exist, otherwise the result stays null. The later term (key 2m) is tried
        // first, and the earlier one only if that did not match.
        if (array.indexOfKey(index) >= 0 && array.indexOfKey(index - 1) >= 0) {
            if (array.get(index) == day) {
                solarTerm = LunarYear.SOLAR_TERMS[index - 1];
            } else {
                solarTerm = null;
            }

            if (TextUtils.isEmpty(solarTerm) && array.get(index - 1) == day) {
                solarTerm = LunarYear.SOLAR_TERMS[index - 1 - 1];
            }
        }

        // Null when the day is neither of the month's two term days.
        return solarTerm;
    }

    public LunarYear getLunarYearInfo(int year) {
        LunarYear lunarYear = lunarYears.get(year);
        if (lunarYear == null) {
            lunarYear = new LunarYear(year);
            lunarYears.put(year, lunarYear);
        }

        return lunarYear;
    }

    public Map<String, String> getCalendarDetails(CalendarCache cache) {
        if (cache == null) {
            return null;
        }
        // Passes the solar date for the term and day calculations and cYear/cMonth for the
        // year-dependent parts; the returned map holds the keys "sx", "year", "month" and "day".
        return buildLunarDetails(cache.year, cache.month, cache.day, cache.cYear, cache.cMonth, cache.cDay);
    }

    public Map<String, String> buildLunarDetails(int year, int month, int day, int cYear, int cMonth, int cDay) {

        Map<String, String> result_hash = new HashMap<>();
        // Lunar year 4 (CE) is a 甲子 year of the 鼠, so cYear - 4 indexes the stems, branches and
        // animals. cYear must be at least 4. Otherwise the remainder goes negative and the array
        // index fails.
        int tsIndex = (cYear - 4) % 12;
        Logger.debug("CalendarIStar", "chinese date year=" + year + " month=" + month + " day=" + day);
        String z_shengxiao = CalendarUtil.getZodiacAnimals()[tsIndex];
        Logger.debug("CalendarIStar", "chinese date 生肖：" + z_shengxiao);
        result_hash.put("sx", z_shengxiao);

        /** 年干支 */
        String tYear = CalendarUtil.getHeavenlyStems()[(cYear - 4) % 10] + CalendarUtil.getEarthlyBranches()[(cYear - 4) % 12];
        // Same stem and branch positions used for tYear, e.g. cYear 2026 gives 2 and 6.
        int tYIndex = (cYear - 4) % 10;
        int dYIndex = (cYear - 4) % 12;
        result_hash.put("year", tYear);

        LunarYear lunarYear = getLunarYearInfo(year);
        // The month's first term is at key 2·month-1; when that key is absent, jieQI stays 0, so
        // every day counts as on or after the term.
        int index = month * 2 - 1;
        int jieQI = 0;
        SparseIntArray array = lunarYear.getSolarTermDays();
        if (array.indexOfKey(index) >= 0) {
            jieQI = array.get(index);
        }

        // Branch index of the month: solar month 12 maps to 0, and a day before the term moves
        // back one, wrapping 0 to 11. Example: month 3 with its term on day 5 gives 3 from day 5
        // on and 2 for days 1 to 4.
        int tempMonth = month >= 12 ? month - 12 : month;
        int dMInx = day >= jieQI ? tempMonth : tempMonth <= 0 ? 11 : tempMonth - 1;

        Logger.debug("CalendarIStar", "chinese dMInx＝" + dMInx);
        String z_month = CalendarUtil.getEarthlyBranches()[dMInx];
        // tYIndex becomes 1-based here, so the stem formula below yields a 1-based index.
        ++tYIndex;

        int zMInx;
        // zMInx is the month's offset added to the year stem: dMInx 1 gives 12, and dMInx 0 gives
        // -1, which then becomes 11.
        zMInx = dMInx - 1 == 0 ? 12 : dMInx - 1;
        if (zMInx == -1) {
            zMInx = 11;
        }
        // When dMInx is 1 but the lunar month is already 1, the offset falls from 12 to 0, which
        // moves the month stem back two places.
        if (cMonth == 1 && zMInx == 12) {
            zMInx = 0;
        }
        // Likewise a 寅 month (after 立春) still in lunar month 12 takes the next year's stems.
        if (cMonth == 12 && dMInx == 2) {
            zMInx += 2;
        }
        // The value is reduced into 1..10 and used 1-based. Example: cYear 2026 gives tYIndex 3,
        // and dMInx 3 gives zMInx 2, so tMInx is 8, the stem is element 7 and the branch is
        // element 3.
        int tMInx = tYIndex * 2 + zMInx;
        while (tMInx > 10) {
            tMInx -= 10;
        }
        String tMonth = CalendarUtil.getHeavenlyStems()[tMInx - 1] + z_month;
        Logger.debug("CalendarIStar", "chinese tYIndex＝" + tYIndex + " dYIndex＝" + dYIndex + " tMInx＝" + tMInx + " zMInx＝" + zMInx);

        Logger.debug("CalendarIStar", "chinese date " + tYear + "年 " + tMonth + "月");
        result_hash.put("month", tMonth);

        String dayGanZhi;
        //1984年前的日干支无法计算
        if (year < 1984) {
            // The placeholder "@@" stands in for the day pair.
            dayGanZhi = "@@";
            result_hash.put("day", dayGanZhi);
        } else {
            // o ends as a day count from 1984 from which the stem and branch are read; month must
            // be 1 to 12 to index monthHZ.
            int o, index2, index3;

            o = month % 2 == 0 ? 0 : 1;
            o = o * 30;// 单月的日干地支数往后推30数
            o = o + ((year - 1984) * 5 + Math.abs((year - 1984) / 4));//每年天干地支往后推5，闰年多加1

            //每个月往后推的天干地支数
            int[] monthHZ = new int[]{1, 2, 0, 1, 1, 2, 2, 3, 4, 4, 5, 5};

            int j = monthHZ[month - 1];
            o = o + day + j;//日往后数
            if (year % 4 == 0) {
                switch (month) {
                    case 1:
                        o = o - 1;
                        break;
                    case 2:
                        o = o - 1;
                        break;
                }
            }

            // Both remainders are used 1-based, with 0 standing for the last entry. Example:
            // 1984-01-01 gives o = 30 + 0 + 1 + 1 − 1 = 31, so stem element 0 and branch element
            // 6.
            index2 = o % 10;
            index3 = o % 12;

            if (index2 == 0) {
                index2 = 10;
            }

            // Likewise 0 becomes 12 for the branch (亥).
            if (index3 == 0) {
                index3 = 12;
            }

            Logger.debug("CalendarIStar", "chinese date temp2=" + o + " 日干Index：" + index2 + "  index" + index3);
            String day_tian_gan = CalendarUtil.getHeavenlyStems()[index2 - 1];
            String day_di_zhi = CalendarUtil.getEarthlyBranches()[index3 - 1];
            dayGanZhi = day_tian_gan + day_di_zhi;
            Logger.debug("CalendarIStar", "chinese date  日干：" + dayGanZhi + "日");
            result_hash.put("day", dayGanZhi);
        }
        return result_hash;
    }

    /**
     * One day cell of a month view: the solar date and weekday, the lunar date in
     * cYear/cMonth/cDay, festival and tip text, an optional weather range and holiday state.
     */
    public static class CalendarCache {
        public int year;
        public int month;
        public int day;

        public int week;
        public int flag;

        /**
         * The constructor does not set these, so they stay 0 until assigned; buildLunarDetails
         * needs cYear of at least 4.
         */
        public int cYear;
        public int cMonth;
        public int cDay;

        public int festivalType;
        public int tipsColor = 0;

        public String tips;
        public String showTopTips;

        public String date;

        //天气信息
        public String dwt;
        public String minTemp;
        public String maxTemp;
        public boolean hasWeather = false;

        public int holidays = -1;

        public String monthDay;


        public CalendarCache(int y, int m, int d, int flag) {
            this.year = y;
            this.month = m;
            this.day = d;
            this.flag = flag;

            tips = "";
            showTopTips = "";
            // Year is unpadded while month and day are zero-padded: 2020, 3, 7 give date
            // "2020-03-07" and monthDay "03-07".
            date = year + "-";
            monthDay = month < 10 ? ("0" + month) : month + "";
            monthDay += "-";
            monthDay += day < 10 ? ("0" + day) : day + "";
            date += monthDay;
        }

        /**
         * hasWeather records whether the three weather fields are set; clearWeatherRange resets
         * all four together.
         */
        public void setWeatherRange(String w, String min, String max) {
            dwt = w;
            minTemp = min;
            maxTemp = max;
            hasWeather = true;
        }

        public void clearWeatherRange() {
            dwt = null;
            minTemp = null;
            maxTemp = null;
            hasWeather = false;
        }

        @Override
        public String toString() {
            return "VCalendarCache{" +
                    "year=" + year +
                    ", mouth=" + month +
                    ", day=" + day +
                    ", week=" + week +
                    ", flag=" + flag +
                    ", cYear=" + cYear +
                    ", cMouth=" + cMonth +
                    ", cDay=" + cDay +
                    ", tips='" + tips + '\'' +
                    ", fesType=" + festivalType +
                    ", showTopTips='" + showTopTips + '\'' +
                    ", tipsColor=" + tipsColor +
                    ", date='" + date + '\'' +
                    ", dwt='" + dwt + '\'' +
                    ", min='" + minTemp + '\'' +
                    ", max='" + maxTemp + '\'' +
                    ", hasWeather=" + hasWeather +
                    ", holidays=" + holidays +
                    ", mouth_day='" + monthDay + '\'' +
                    '}';
        }
    }

}
