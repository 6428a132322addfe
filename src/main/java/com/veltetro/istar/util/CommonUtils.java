/*
 * Small helpers: dp-to-pixel conversion from the display density, MD5 hashing to lowercase hex, an
 * external-storage mounted check, and parsing a query string into a map.
 */
package com.veltetro.istar.util;

import android.content.Context;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class CommonUtils {

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static int dpToPx(Context context, float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Adding 0.5 before the int cast rounds to nearest for positive values: 10 dp at density
        // 2.625 gives 26.25 + 0.5, so 26.
        return (int) (dp * metrics.density + 0.5f);
    }

    public static String md5(String text) {

        String hex = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII text hashes in that
            // encoding, and null text throws NullPointerException. The result is 32 hex
            // characters, or "" if MD5 is unavailable.
            digest.update(text.getBytes());
            hex = bytesToHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            Logger.debug("debug", "md5--->" + "exception");
        }
        return hex;
    }

    /**
     * Two lower-case hex digits a byte, so {-1, 16} becomes "ff10".
     */
    public static String bytesToHex(byte[] bytes) {

        StringBuffer sBuf = new StringBuffer();

        int len = bytes.length;
        for (int i = 0; i < len; i++) {
            sBuf.append(String.format("%02x", bytes[i] & 0xff));
        }
        return sBuf.toString();
    }

    /**
     * 判断SDCard是否可用
     */
    public static boolean isSdCardMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 解析网址URL中的参数
     */
    public static Map<String, String> parseUrlParams(String url) {
        Map<String, String> result = new HashMap<String, String>();
        // Without "?" the map is empty. Keys are kept raw while values are URL-decoded, so "+"
        // becomes a space, and a repeated key keeps its last value.
        int index = url.indexOf("?");
        if (index == -1) {
            return result;
        }

        // A decoding failure ends parsing and returns the parameters stored before it.
        try {
            String query = url.substring(index + 1, url.length());
            // Each parameter is split at its first "=", and one without "=" gets "": "a&b=2" gives
            // a→"" and b→"2".
            for (String param : query.split("&")) {
                String[] expression = param.split("=", 2);

                String value = "";
                if (expression.length > 1) {
                    value = expression[1];
                }
                result.put(expression[0], URLDecoder.decode(value, "UTF-8"));
            }
        } catch (Exception e) {
        }
        return result;
    }
}
