/*
 * Sets the push alarms again after the device restarts, because AlarmManager alarms do not survive
 * a reboot. ScheduleManager enables this receiver only while alarms are planned and disables it
 * when they are cancelled.
 */
package com.torvirex.Camly.service.managers.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ScheduleBootReceiver extends BroadcastReceiver {
    private static final String TAG = "ScheduleBootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive");
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            new ScheduleManager(context).updateSchedules();
        }
    }
}
