/*
 * Counts activities through the lifecycle callbacks and, whenever none is in the started state,
 * schedules the app's own process to be killed after a fixed delay. Each callback adjusts one
 * counter, then notifyCountChanged cancels any pending kill and reposts it only while started is
 * zero or below, so starting any activity cancels the kill.
 */
package com.torvirex.Camly.service.managers;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

public class AppOOMRestorer implements Application.ActivityLifecycleCallbacks {
    protected static final String TAG = "AppOOMRestorer";

    private int resumed = 0;
    private int started = 0;
    private int created = 0;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs it, so the kill
     * runnable runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * 20 * 60 * 1000 = 1,200,000 ms, that is twenty minutes.
     */
    private static final int KILL_DELAY = 20 * 60 * 1000;
    private Runnable runnableKill = new Runnable() {
        @Override
        public void run() {
            log("process kill");
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    };

    private void log(String msg) {
    }

    private void notifyCountChanged() {
        log("notifyCountChanged");
        log("resumed = " + resumed);
        log("started = " + started);
        log("created = " + created);

        // Kill the process once no activity has been started for KILL_DELAY
        handler.removeCallbacks(runnableKill);
        // Because the pending kill is removed first, every callback while nothing is started,
        // including onActivitySaveInstanceState, restarts the full twenty-minute wait.
        if (started <= 0)
            handler.postDelayed(runnableKill, KILL_DELAY);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        created++;
        notifyCountChanged();
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        created--;
        notifyCountChanged();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumed--;
        notifyCountChanged();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumed++;
        notifyCountChanged();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        notifyCountChanged();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started++;
        notifyCountChanged();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        started--;
        notifyCountChanged();
    }
}
