/*
 * Holds one promotion campaign's settings and derives its active time window and a notification
 * intent from them. isValid checks the required fields. getEnablePeriod and getEndTime compute the
 * window as startTime plus duration. toPendingIntent wraps pushMessage in a broadcast to
 * SchedulePushClickReceiver.
 */
package com.torvirex.Camly.service.managers

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.torvirex.Camly.service.managers.scheduler.SchedulePushClickReceiver
import kotlin.ranges.LongRange

data class PromoItem(
    val id: Long? = null,
    val sku: String? = null,
    val skuOriginal: String? = null,
    val startTime: Long? = null,
    val duration: Long? = null,
    val trialPeriod: String? = null,
    val pushMessage: String? = null,
    val url: String? = null,
    val urlOnLaunch: String? = null,
    val urlAfterSave: String? = null,
    val urlShort: String? = null,
    val urlApply: String? = null,
    val urlSelfie: String? = null,
    val urlScreenshot: String? = null
) {
    /**
     * Only id, sku, startTime, duration, pushMessage and url are required; skuOriginal,
     * trialPeriod and the other url fields may be null.
     */
    fun isValid(): Boolean {
        if(id == null) return false
        if(sku == null) return false
        if(startTime == null) return false
        if(duration == null) return false
        if(pushMessage == null) return false
        if(url == null) return false
        return true
    }

    fun getEnablePeriod(): LongRange? {
        return  if(startTime != null && duration != null) {
                    // The range is inclusive: startTime 1000 and duration 500 give 1000..1500,
                    // which matches the value getEndTime returns.
                    startTime..(startTime + duration)
                } else {
                    null
                }
    }

    fun getEndTime() = if(startTime != null && duration != null) {
                        startTime + duration
                    } else {
                        null
                    }

    fun toPendingIntent(context: Context): PendingIntent {
        val pushIntent = Intent(context, SchedulePushClickReceiver::class.java)
        pushIntent.putExtra("pushType", -1000)
        pushIntent.putExtra("text", pushMessage ?: "")
        // The Long id is truncated to Int, and a null id gives -1. With FLAG_UPDATE_CURRENT, items
        // that share a request code reuse one PendingIntent, and its extras are replaced.
        val requestCode = (id?.toInt() ?: -1)
        return PendingIntent.getBroadcast(context, requestCode, pushIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }
}
