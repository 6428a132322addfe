// Stand-in for the analytics SDK's StatService (no registry serves it): each call the app makes is
// written to Android's log under the tag "StatService" instead of being sent to the analytics service.
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public class StatService {
    private static final String TAG = "StatService";

    public static void setAppKey(String appKey) {
        Log.i(TAG, "appKey " + appKey);
    }

    public static void setAppChannel(Context context, String channel, boolean withPermission) {
        Log.i(TAG, "channel " + channel);
    }

    /**
     * The timeout is only logged here, while the SDK uses it to decide when a new session begins.
     */
    public static void setSessionTimeOut(int seconds) {
        Log.i(TAG, "session timeout " + seconds);
    }

    public static void onPageStart(Context context, String pageName) {
        Log.i(TAG, "page start " + pageName);
    }

    public static void onPageEnd(Context context, String pageName) {
        Log.i(TAG, "page end " + pageName);
    }

    public static void onResume(Context context) {
        Log.i(TAG, "resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.i(TAG, "pause " + context.getClass().getSimpleName());
    }

    public static void onEvent(Context context, String eventId, String label) {
        Log.i(TAG, "event " + eventId + " " + label);
    }
}
