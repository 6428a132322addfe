/*
 * Builds, for one solar year, a map from term key to day of month by reading the lunar calendar
 * library's term table once in the constructor; getSolarTermDays hands out that same map, not a
 * copy.
 */
package com.veltetro.istar.model;

import android.util.SparseIntArray;

import com.nlf.calendar.Solar;

import java.util.Map;

/**
 * The 24 solar terms of one solar year. Month m holds the terms at keys 2m-1 and 2m; SOLAR_TERMS
 * is indexed by key - 1.
 */
public class LunarYear {
    public static final String[] SOLAR_TERMS = {"小寒", "大寒", "立春", "雨水", "惊蛰", "春分", "清明",
            "谷雨", "立夏", "小满", "芒种", "夏至", "小暑", "大暑", "立秋", "处暑", "白露", "秋分", "寒露",
            "霜降", "立冬", "小雪", "大雪", "冬至"};

    private final SparseIntArray solarTermDays = new SparseIntArray();

    public LunarYear(int year) {
        // 31 December lies in the lunar year that began in this solar year; its term table runs
        // from the previous December to the next spring, and names this year's 冬至 DONG_ZHI.
        Map<String, Solar> table = Solar.fromYmd(year, 12, 31).getLunar().getJieQiTable();
        for (int i = 0; i < SOLAR_TERMS.length; i++) {
            // Every term is looked up by its Chinese name, except the last (i = 23), which is
            // looked up as DONG_ZHI.
            Solar day = table.get(i == SOLAR_TERMS.length - 1 ? "DONG_ZHI" : SOLAR_TERMS[i]);
            // The key is i + 1: 小寒 at i = 0 goes to key 1 and 冬至 at i = 23 to key 24.
            solarTermDays.put(i + 1, day.getDay());
        }
    }

    /**
     * Keys 1..24 to the day of the month of that term in this year.
     */
    public SparseIntArray getSolarTermDays() {
        return solarTermDays;
    }
}
