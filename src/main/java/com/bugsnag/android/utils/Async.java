/*
 * Runs a task on a one-shot AsyncTask, off the calling thread, and catches any Exception it throws
 * so it never reaches the caller.
 */
package com.bugsnag.android.utils;

import android.os.AsyncTask;

import com.bugsnag.android.Logger;

public class Async {

    /**
     * Shared by every call; while it is null, exceptions from delegates are dropped without any
     * log.
     */
    public static Logger logger;

    public static void safeAsync(final Runnable delegate) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... params) {
                try {
                    delegate.run();
                } catch (final Exception e) {
                    if (logger != null) logger.warn("Error in bugsnag", e);
                }
                return null;
            }
        }.execute();
    }
}
