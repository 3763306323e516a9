/*
 * Handles the alarms that ScheduleManager sets. It reads the push config, stored as JSON in the
 * alarm intent, and counts one more show in settings. It then passes a push-style intent to
 * PushHandler, so the scheduled reminder is displayed as a received push would be.
 */
package com.torvirex.Camly.service.managers.scheduler;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.service.gcm.PushHandler;
import com.torvirex.Camly.service.model.Config;
import com.torvirex.Camly.utils.SettingsApp;
import com.google.gson.Gson;

public class ScheduleAlarmReceiver extends WakefulBroadcastReceiver {
    private static final String TAG = "ScheduleAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive");

        String configStr = intent.getExtras().getString(ScheduleManager.KEY_PUSH_CONFIG);
        // With no config extra there is nothing to show, and the show counter stays unchanged.
        if (TextUtils.isEmpty(configStr)) return;

        Gson gson = new Gson();
        Config.PushConfig pushConfig = gson.fromJson(configStr, Config.PushConfig.class);
        if (pushConfig==null) return;

        SettingsApp settings = InitDI.Companion.injectSettingsApp();
        // ScheduleManager.isScheduleNeed compares this counter with the config's show limit, so
        // each delivery moves it toward the point where no more alarms are scheduled.
        settings.setSchedulePushShowsCount(settings.getSchedulePushShowsCount() + 1);

        Log.i(TAG, "show pushType "+pushConfig.getType());
        Intent intentPush = new Intent();
        intentPush.putExtra("text", pushConfig.getMessage());
        // These extras copy the fields of an incoming push. The push type is sent as a string.
        intentPush.putExtra("count", "");
        intentPush.putExtra("sound", "true");
        intentPush.putExtra("pushType", String.valueOf(pushConfig.getType()));
        PushHandler handler = new PushHandler();
        handler.onHandle(context, intentPush);
    }
}
