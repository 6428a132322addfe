/*
 * Converts a solar date to its lunar day through the lunar calendar library and returns that day's
 * yi and ji lists as one string.
 */
package com.veltetro.istar.util;

import android.text.TextUtils;

import com.nlf.calendar.Lunar;
import com.nlf.calendar.Solar;

/**
 * The almanac of a day.
 */
public class CalendarInfo {

    /**
     * The day's 宜 list, then ¤, then its 忌 list.
     */
    public String getYiJi(int year, int month, int day) {
        Lunar lunar = Solar.fromYmd(year, month, day).getLunar();
        // Items are joined with spaces; a day with neither list gives just ¤.
        return TextUtils.join(" ", lunar.getDayYi()) + "¤" + TextUtils.join(" ", lunar.getDayJi());
    }
}
