/*
 * Current-time helpers read from the device clock in the default time zone.
 */
package com.veltetro.istar.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateHelper {

    public static int getCurrentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * Today as yyyy-MM-dd, zero-padded so that it compares with other such dates as a string.
     */
    public static String getToday() {
        // Locale.US keeps the digits ASCII whatever the device language.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public static int nowSeconds() {
        // Whole seconds since the Unix epoch, truncated to an int.
        return (int) (System.currentTimeMillis() / 1000);
    }
}
