/*
 * Schedules promo notifications with AlarmManager relative to a stored start time, chosen by the
 * subscription config's startPoint: app launch, first launch or the subscription banner being
 * shown. Start times live in SettingsApp, where -1 means unset. Each lifecycle hook first clears
 * expired start points and records its own start time once. It then cancels and reschedules the
 * promo alarms. currentItem picks the promo active for that start time and falls back to the main
 * subscription fields.
 */
package com.torvirex.Camly.ui.edit.view.subscriptionBanner

import android.app.AlarmManager
import android.content.Context
import android.util.Log

import com.torvirex.Camly.service.managers.PromoItem
import com.torvirex.Camly.service.managers.SubscriptionConfig
import com.torvirex.Camly.service.managers.SubscriptionManagerHelper
import com.torvirex.Camly.utils.SettingsApp

import java.util.Date

import ru.zenberen.di.DI

class PromoSubscriptionConfig(val context: Context) {

    companion object {
        fun log(message: String) {
            Log.e("PushSchedule", ""+message)
        }
    }

    val settingsApp: SettingsApp = DI.inject(SettingsApp::class, "") as SettingsApp

    /**
     * Maps the configured startPoint name to its stored time; an unknown or missing name yields
     * -1, which reset and scheduling treat as unset and stop on.
     */
    val startPointTime: Long
        get() = settingsApp.subscriptionConfig.startPoint?.let {
            when (it) {
                "app_launched" -> settingsApp.startPointTime_AppLaunched
                "app_first_launched" -> settingsApp.startPointTime_FirstAppLaunched
                "pro_banner_shown" -> settingsApp.startPointTime_SubscriptionBanner
                else -> -1
            }
        } ?: -1

    /**
     * Clears all three start points once the full promo period after the active one has passed,
     * but only when the config's clear flag is set. E.g. a start of 1000 ms and a period of 500
     * give endTime 1500, and any now at or past 1500 resets them to -1, so the next hook records a
     * fresh start.
     */
    fun resetStartPointsIfNeeded() {
        log("resetStartPointsIfNeeded")
        val isClearPointsNeed = settingsApp.subscriptionConfig?.clear ?: false
        log("isClearPointsNeed = $isClearPointsNeed")
        if (!isClearPointsNeed) return
        val startPointTime = startPointTime
        log("startPointTime = ${Date(startPointTime)}")
        if (startPointTime < 0) return
        val now = System.currentTimeMillis()
        log("now = ${Date(now)}")
        val totalPromoPeriod = settingsApp.subscriptionConfig.totalPromoPeriod()
        log("totalPromoPeriod = ${totalPromoPeriod}")
        val endTime = startPointTime + (totalPromoPeriod)
        log("endTime = ${Date(endTime)}")
        if (now >= endTime) {
            settingsApp.startPointTime_SubscriptionBanner = -1
            settingsApp.startPointTime_FirstAppLaunched = -1
            settingsApp.startPointTime_AppLaunched = -1
            log("resetStartPoints")
        }
    }

    /**
     * Sets one RTC_WAKEUP alarm per non-null promo. It sets none when there is no start point,
     * when the promo list is null or empty, or when a subscription is already purchased.
     */
    fun scheduleNotifications(subscriptionConfig: SubscriptionConfig? = settingsApp.subscriptionConfig) {
        log("scheduleNotifications")
        val startPointTime = startPointTime
        log("startPointTime = ${Date(startPointTime)}")
        if (startPointTime < 0) return
        val promo = subscriptionConfig?.promo
        log("promo = $promo")
        if (promo?.size ?: 0 <= 0) return
        val subscriptionManagerHelper = DI.inject(SubscriptionManagerHelper::class, "") as SubscriptionManagerHelper
        val isSubscriptionPurchased = subscriptionManagerHelper.isSubscriptionPurchased()
        log("isSubscriptionPurchased = $isSubscriptionPurchased")
        if (isSubscriptionPurchased) return

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        subscriptionConfig?.promo?.filterNotNull()?.forEach { promo ->
            val startTimeOffset = (promo.startTime ?: 0) * 1000
            val time = startPointTime + startTimeOffset
            val pendingIntent = promo.toPendingIntent(context)
            // Times already past are only logged, so a promo whose moment is gone gets no alarm.
            if (time > System.currentTimeMillis()) {
                log("alarm set  time = ${Date(time)}   pendingIntent=$pendingIntent")
                alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent)
            } else {
                log("alarm too late time = ${Date(time)}")
            }
        }
    }

    /**
     * Cancels by rebuilding each promo's PendingIntent, which AlarmManager matches only against an
     * equal intent set earlier.
     */
    fun cancelScheduledNotifications(subscriptionConfig: SubscriptionConfig? = settingsApp.subscriptionConfig) {
        log("cancelScheduledNotifications")
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        subscriptionConfig?.promo?.map { it?.toPendingIntent(context) }?.filterNotNull()?.forEach { pendingIntent ->
            alarmManager.cancel(pendingIntent)
            log("cancel $pendingIntent")
        }
    }


    /**
     * Expired start points are reset before this launch's time is recorded, so after a finished
     * cycle the launch time is taken afresh.
     */
    fun onAppLaunch() {
        log("onAppLaunch")
        resetStartPointsIfNeeded()
        val now = System.currentTimeMillis()
        if (settingsApp.startPointTime_AppLaunched < 0) {
            settingsApp.startPointTime_AppLaunched = now
            log("startPointTime_AppLaunched = ${Date(now)}")
        }
        // Alarms from the earlier schedule are cancelled before scheduling again from the current
        // start point.
        cancelScheduledNotifications()
        scheduleNotifications()
    }

    fun onFirstLaunch() {
        log("onFirstLaunch")
        resetStartPointsIfNeeded()
        val now = System.currentTimeMillis()
        if (settingsApp.startPointTime_FirstAppLaunched < 0) {
            settingsApp.startPointTime_FirstAppLaunched = now
            log("startPointTime_FirstAppLaunched = ${Date(now)}")
        }
        cancelScheduledNotifications()
        scheduleNotifications()
    }

    fun onSubscriptionBannerLaunch() {
        log("onSubscriptionBannerLaunch")
        resetStartPointsIfNeeded()
        if (settingsApp.startPointTime_SubscriptionBanner < 0) {
            val now = System.currentTimeMillis()
            settingsApp.startPointTime_SubscriptionBanner = now
            log("startPointTime_SubscriptionBanner = ${Date(now)}")
        }
        cancelScheduledNotifications()
        scheduleNotifications()
    }

    /**
     * Null when there is no subscription config; otherwise the config chooses the promo for the
     * current start time.
     */
    fun getCurrentPromoItem() = settingsApp.subscriptionConfig?.let {
        it.getCurrentPromoItem(startPointTime)
    }

    /**
     * Never returns null: when no promo is current it builds an item from the main subscription
     * fields, each of which may itself be null.
     */
    val currentItem: PromoItem? get() {
        val subscriptionConfig = settingsApp?.subscriptionConfig
        return (subscriptionConfig?.getCurrentPromoItem(startPointTime) ?: PromoItem(
            sku = subscriptionConfig?.mainSubscriptionSku,
            url = subscriptionConfig?.mainSubscriptionUrl,
            urlAfterSave = subscriptionConfig?.mainSubscriptionUrlAfterSave,
            urlOnLaunch = subscriptionConfig?.mainSubscriptionUrlOnLaunch,
            urlShort = subscriptionConfig?.mainSubscriptionUrlShort,
            urlSelfie = subscriptionConfig?.mainSubscriptionUrlSelfie,
            urlApply = subscriptionConfig?.mainSubscriptionUrlApply,
            urlScreenshot = subscriptionConfig?.mainSubscriptionUrlScreenshot
        )).apply { log("getCurrentItem = $this") }
    }

}
