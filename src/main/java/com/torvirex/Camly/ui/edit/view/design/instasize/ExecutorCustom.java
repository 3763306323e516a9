/*
 * Runs delayed Runnables on a single background HandlerThread. start must be called before
 * addRunnable or removeRunnable, which otherwise throw IllegalArgumentException. stop quits the
 * thread and clears the handler, so start can create a fresh thread later.
 */
package com.torvirex.Camly.ui.edit.view.design.instasize;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

public class ExecutorCustom {
    public static final String TAG = "ExecutorCustom";
    private Handler handlerAsynch;
    private HandlerThread handlerThread;

    /**
     * The delay is in milliseconds, as Handler.postDelayed expects.
     */
    public void addRunnable(Runnable runnable, int delay) {
        if (handlerAsynch == null) {
            Log.e(TAG, "addRunnable : Executor not start");
            throw new IllegalArgumentException("Executor not started");
        }
        if (runnable == null) {
            Log.d(TAG, "addRunnable : Runnable is null - nothing started");
        }

        handlerAsynch.postDelayed(runnable, delay);
    }

    public boolean isStarted() {
        return handlerAsynch != null;
    }

    public void removeRunnable(Runnable runnable) {
        if (handlerAsynch == null) {
            Log.e(TAG, "addRunnable : Executor not start");
            throw new IllegalArgumentException("Executor not started");
        }
        if (runnable == null) {
            Log.d(TAG, "addRunnable : Runnable is null - nothing removed");
        }

        handlerAsynch.removeCallbacks(runnable);
    }

    /**
     * Repeat calls are ignored while the handler exists, so only one thread runs at a time.
     */
    public void start() {
        if (handlerAsynch != null) {
            Log.w(TAG, "start : Executor already started");
            return;
        }
        handlerThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();

        Looper looper = handlerThread.getLooper();
        handlerAsynch = new Handler(looper);
    }

    public void stop() {
        if (handlerAsynch == null) {
            Log.d(TAG, "stop : Executor not started");
            return;
        }
        // Quitting the looper drops any Runnables still queued. The null handler then marks the
        // executor as stopped.
        handlerThread.quit();
        handlerAsynch = null;
    }
}
