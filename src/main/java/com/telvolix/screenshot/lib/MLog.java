/*
 * Writes verbose log messages under one fixed tag, formatted with String.format, and only while a
 * package-set flag is on.
 */
package com.telvolix.screenshot.lib;

import android.util.Log;

public class MLog {

    private static final String TAG = "ScreenshotManager";
    private static boolean isLogEnable;

    static void enableLog(boolean enable) {
        isLogEnable = enable;
    }

    public static void v(String format, Object... obj){
        if(!isLogEnable) {
            return;
        }
        Log.v(TAG, String.format(format,obj));
    }
}
