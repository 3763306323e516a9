/*
 * Starts the OneSignal push SDK, showing notifications even while the app is in focus and
 * unsubscribing when notifications are disabled. It links the subscription to the stored device
 * id. When a notification is opened, the handler pulls an integer pushType from the payload and
 * hands it to SchedulePushClickReceiver. send reports three user flags as "1"/"0" tags. The
 * handler property is set when the helper is constructed, so it is already assigned by the time
 * init() passes it on, even though it is declared later.
 */
package com.torvirex.Camly.utils

import android.content.Context
import android.content.Intent
import android.util.Log

import com.torvirex.Camly.service.managers.scheduler.SchedulePushClickReceiver
import com.onesignal.OSNotificationAction
import com.onesignal.OneSignal

import org.json.JSONObject

class OneSignalHelper(val context: Context) {

    val settingsApp = SettingsApp(context)

    fun init() {

        OneSignal.startInit(context)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .setNotificationOpenedHandler(
                        notificationOpenedHandler
                )
                .init()


        OneSignal.setExternalUserId(settingsApp.deviceId)


    }

    /**
     * The result and every part of its chain may be null; each is read with safe calls.
     */
    private val notificationOpenedHandler =
            OneSignal.NotificationOpenedHandler { result ->
                val data: JSONObject? = result?.notification?.payload?.additionalData
                val onesignalActionId: String? = result?.action?.actionID
                val onesignalType: OSNotificationAction.ActionType? = result?.action?.type

                Log.i("OSNotificationPayload", "result.notification.payload.toJSONObject().toString(): ${result?.notification?.payload?.toJSONObject().toString()}");


                var pushType = 0
                if (data != null) {
                    // optInt returns 0 when the key is missing or not numeric, so every open
                    // reaches the receiver with some pushType.
                    pushType = data.optInt("pushType", 0)

                    Log.i("OneSignalExample", "pushType set with value: $pushType")
                }
                if (onesignalType === OSNotificationAction.ActionType.ActionTaken) {
                    Log.i("OneSignalExample", "Button pressed with id: $onesignalActionId")
                }
                // The receiver is created and called directly on this thread instead of through a
                // broadcast.
                val schedulePushClickReceiver = SchedulePushClickReceiver()
                schedulePushClickReceiver.onReceive(context, Intent().also { intent ->
                    intent.putExtra("pushType", pushType)
                })
            }

    /**
     * The defaults are read from SettingsApp on each call, so the tags reflect the current stored
     * state.
     */
    fun send(isTrialStarted: Boolean = settingsApp.isTrialStartedAtLeastOnce, isAutoSelfieViewed: Boolean = settingsApp.isAutoselfieViewedAtLeastOnce, isProVersion: Boolean = settingsApp.isAllFree) {
        val jsonObject = JSONObject()

        jsonObject.put("trial_started", if (isTrialStarted) "1" else "0")
        jsonObject.put("autoselfie_used", if (isAutoSelfieViewed) "1" else "0")
        jsonObject.put("is_pro", if (isProVersion) "1" else "0")

        OneSignal.sendTags(jsonObject)
    }

    /**
     * Gives Java callers a no-argument entry point, since Kotlin default arguments are not visible
     * from Java here.
     */
    fun sendJava() {
        send()
    }
}
