/*
 * Logging front end in which only info forwards to android.util.Log.i with its tag; every other
 * method has an empty body and drops its message.
 */
package com.veltetro.istar.util;

import android.util.Log;

public class Logger {
    public static void trace(String text){
    }

    public static void debug(String tag,String text){
    }

    public static void verbose(String tag,String text){
    }

    public static void warning(String tag,String text){
    }

    public static void error(String tag,String text){
    }

    public static void exception(String tag,String text,Throwable exc){
    }

    public static void info(String tag,String text){
        Log.i(tag, text);
    }

}
