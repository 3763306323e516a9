/*
 * Writes error-level log lines, each prefixed with the milliseconds elapsed since the previous
 * line logged here.
 */
package com.torvirex.Camly.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "Logger";

    /**
     * Shared across all callers; set at class load and reset after each line.
     */
    private static long lastTime = System.currentTimeMillis();

    public Logger() {
    }

    public static void e(final String message) {
        Logger.e(TAG, message);
    }

    public static void e(final String TAG, final String message) {
        long dt = System.currentTimeMillis() - lastTime;
        Log.e(TAG, "(time = " + dt + ")" + message);
        lastTime = System.currentTimeMillis();
    }
}
