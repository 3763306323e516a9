/*
 * Plans two one-shot wake-up alarms that deliver a reminder push built from the stored push
 * config, and removes them again. updateSchedules always cancels first. It then checks that the
 * push config is complete and the upgrade-banner pricing state is usable. If every check passes,
 * it sets alarms fTime and sTime seconds from now and enables the boot receiver so the alarms are
 * restored after a reboot. cancelSchedules removes both alarms and their pending intents and
 * disables the boot receiver.
 */
package com.torvirex.Camly.service.managers.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.service.model.Config;
import com.torvirex.Camly.service.model.UpgradeBannerModel;
import com.torvirex.Camly.utils.SettingsApp;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ScheduleManager {
    private static final String TAG = "ScheduleManager";
    private Context context;
    /**
     * The two broadcasts differ only by request code (0 and 1), so the system keeps them as
     * separate pending intents and both alarms can exist at the same time.
     */
    private PendingIntent alarmIntent1;
    private PendingIntent alarmIntent2;
    private AlarmManager alarmManager;
    /**
     * The extra key shared with ScheduleAlarmReceiver, which reads the JSON config back under it.
     */
    public static final String KEY_PUSH_CONFIG = "pushConfig";

    public ScheduleManager(Context context) {
        this.context = context;
        createIntents(context);

        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private void createIntents(Context context) {
        Intent intent = new Intent(context, ScheduleAlarmReceiver.class);
        Gson gson = new Gson();
        intent.putExtra(KEY_PUSH_CONFIG, gson.toJson(InitDI.Companion.injectSettingsApp().getPushConfig()));

        alarmIntent1 = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        alarmIntent2 = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Returns false at the first condition that fails. Alarms are set only when every check on the
     * push config and the upgrade-banner model passes.
     */
    private boolean isScheduleNeed() {
        SettingsApp settings = InitDI.Companion.injectSettingsApp();
        if (settings.isAllFree())
            return false;
        settings.isProductsFree();

        Config.PushConfig config = settings.getPushConfig();
        if (config==null) return false;
        if (config.getfTime()==null) return false;
        if (config.getsTime()==null) return false;
        if (config.getType()==-1) return false;
        if (TextUtils.isEmpty(config.getMessage())) return false;
        // Scheduling stops once the receiver's show counter reaches the limit. For example, with a
        // limit of 2, after two deliveries the count is 2 and nothing more is scheduled.
        if (settings.getSchedulePushShowsCount()>= config.getCountShowsValue()) return false;

        UpgradeBannerModel upgradeBannerModel = settings.getUpgradeBannerModel();
        if (upgradeBannerModel == null) return false;
        if (upgradeBannerModel.isBuyed()) return false;
        if (upgradeBannerModel.isByedAll()) return false;
        if (TextUtils.isEmpty(upgradeBannerModel.getCurrency())) return false;
        if (upgradeBannerModel.getPriceSubItems() <= 0) return false;
        if (upgradeBannerModel.getPriceUpgrade() <= 0) return false;
        if (upgradeBannerModel.getPriceUpgradeSale() <= 0) return false;
        if (upgradeBannerModel.getProducts() == null) return false;
        if (upgradeBannerModel.getProducts().size() <= 0) return false;
        if (!upgradeBannerModel.isProButtonShow()) return false;
        if (upgradeBannerModel.isInstalledAndFreeAll(context)) return false;

        return true;
    }

    private void setBootReceiverState(int state) {
        ComponentName receiver = new ComponentName(context, ScheduleBootReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver, state, PackageManager.DONT_KILL_APP);
    }

    public void cancelSchedules() {
        Log.i(TAG, "cancelSchedules");
        // With no context the boot receiver cannot be switched either, so the method returns
        // early.
        if (context==null) return;

        if (alarmManager != null) {
            // The intents are rebuilt with the same request codes. Extras do not count when
            // pending intents are matched, so the cancel calls find the alarms set earlier.
            createIntents(context);
            alarmManager.cancel(alarmIntent1);
            alarmManager.cancel(alarmIntent2);
            // Cancelling the pending intents themselves means the next createIntents call builds
            // new ones that carry the current config.
            alarmIntent1.cancel();
            alarmIntent2.cancel();
        }

        setBootReceiverState(PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    public void updateSchedules() {
        // Clearing first means repeated calls never stack alarms, and a state that no longer
        // qualifies ends with no alarms and the boot receiver disabled.
        cancelSchedules();
        Log.i(TAG, "updateSchedules");

        if (!isScheduleNeed()) return;

        Config.PushConfig config = InitDI.Companion.injectSettingsApp().getPushConfig();

        long currentMillis = System.currentTimeMillis();
        // Offsets are given in seconds and converted to milliseconds. For example, an fTime of
        // 3600 plans the first alarm one hour from now.
        long firstMillis = currentMillis + config.getfTime()*1000;
        long secondMillis = currentMillis + config.getsTime()*1000;

        SimpleDateFormat sdf = new SimpleDateFormat();
        Log.i(TAG, "updateSchedules alarm1 plan at "+sdf.format(new Date(firstMillis)));
        Log.i(TAG, "updateSchedules alarm2 plan at "+sdf.format(new Date(secondMillis)));

        // New pending intents are needed here because cancelSchedules just cancelled the old ones.
        createIntents(context);
        // RTC_WAKEUP uses wall-clock time and wakes the device. set is not exact, so the system
        // may deliver the alarm later than planned.
        alarmManager.set(AlarmManager.RTC_WAKEUP, firstMillis, alarmIntent1);
        alarmManager.set(AlarmManager.RTC_WAKEUP, secondMillis, alarmIntent2);

        // The boot receiver is enabled only while alarms are pending, so after a restart it calls
        // updateSchedules again.
        setBootReceiverState(PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }
}
