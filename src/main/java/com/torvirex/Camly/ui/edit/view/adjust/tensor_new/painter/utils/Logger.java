package com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "Logger";
    /**
     * Shared by all tags, so each elapsed time is the gap since the last log from any caller, or
     * since class load.
     */
    private static long lastTime = System.currentTimeMillis();

    /**
     * Logs the message with the time elapsed since the previous call
     */
    public static void e(String msg) {
        e(TAG, msg);
    }

    /**
     * Logs the message with the time elapsed since the previous call
     */
    public static void e(String tag, String msg) {
        Log.e(tag, "(time = " + (System.currentTimeMillis() - lastTime) + ")" + msg);
        lastTime = System.currentTimeMillis();
    }

}
