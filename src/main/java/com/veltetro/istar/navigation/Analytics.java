/*
 * Static wrappers that forward each call unchanged to Baidu's StatService, so callers need no SDK
 * import; nothing is checked or buffered here.
 */
package com.veltetro.istar.navigation;

import android.content.Context;

import com.baidu.mobstat.StatService;

/**
 * Page and event statistics, handed on to the statistics SDK.
 */
public class Analytics {

    public static void onPageStart(Context context, String pageName) {
        StatService.onPageStart(context, pageName);
    }

    public static void onPageEnd(Context context, String pageName) {
        StatService.onPageEnd(context, pageName);
    }

    public static void onResume(Context context) {
        StatService.onResume(context);
    }

    public static void onPause(Context context) {
        StatService.onPause(context);
    }

    /**
     * Forwards any event id and label to StatService.onEvent.
     */
    public static void eventBaiDuStatics(Context context, String eventId, String label) {
        StatService.onEvent(context, eventId, label);
    }
}
