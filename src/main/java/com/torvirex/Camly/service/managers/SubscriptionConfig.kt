/*
 * Holds the subscription products, the banner pages and the promo schedule. getCurrentPromoItem
 * and totalPromoPeriod measure time from a start timestamp supplied by the caller.
 */
package com.torvirex.Camly.service.managers

// The default pages are the local one in assets/subscription (the banner server cannot be had here); a config from
// the server replaces them.
data class SubscriptionConfig (
    val subscriptionSkus : List<String>? = arrayListOf("pro_subscription_yearly"),
    val mainSubscriptionSku : String? = "pro_subscription_yearly",
    val startPoint : String? = "pro_banner_shown",
    val mainSubscriptionUrl : String? = "file:///android_asset/subscription/banner.html",
    val mainSubscriptionUrlShort : String? = "file:///android_asset/subscription/banner.html",
    val mainSubscriptionUrlOnLaunch : String? = "file:///android_asset/subscription/banner.html",
    val mainSubscriptionUrlAfterSave : String? = null,
    val mainSubscriptionUrlApply : String? = null,
    val mainSubscriptionUrlSelfie : String? = "file:///android_asset/subscription/banner.html",
    val mainSubscriptionUrlScreenshot : String? = "file:///android_asset/subscription/banner.html",
    val clear : Boolean? = false,
    val clearTime : Long? = null,
    val promo : List<PromoItem>? = ArrayList()
) {

    /**
     * Takes the latest promo end time plus clearTime, treats the sum as seconds and returns
     * milliseconds. For example, end times 3600 and 7200 with a clearTime of 600 give 7,800,000.
     * With no promos only clearTime counts.
     */
    fun totalPromoPeriod(): Long {
        val timaAgePromoInSeconds = promo?.map { it?.getEndTime() ?: 0L }?.maxOrNull() ?: 0L
        return (timaAgePromoInSeconds + (clearTime ?: 0L)) * 1000L
    }

    fun getCurrentPromoItem(tryToShowSubscriptionTimeMillis: Long?): PromoItem? {
        // A missing start time counts as 0, so elapsed time is measured from the epoch.
        val tryToShowSubscriptionTimeMillis = tryToShowSubscriptionTimeMillis ?: 0L

        if (tryToShowSubscriptionTimeMillis < 0) return null

        val tryToShowSubscriptionTime = tryToShowSubscriptionTimeMillis / 1000
        // For example, a start 90,000 ms ago gives 90 s. The first non-null item whose enable
        // period contains 90 is returned, and items without a period are skipped.
        val timeFromStartPromoInSeconds: Long = System.currentTimeMillis() / 1000 - tryToShowSubscriptionTime
        return promo?.filterNotNull()?.firstOrNull { it.getEnablePeriod()?.contains(timeFromStartPromoInSeconds) == true }
    }

    val isValid: Boolean
        get() {
            // The main SKU must be non-empty and also appear in subscriptionSkus, and a main URL
            // must be set.
            if ((subscriptionSkus?.size ?: 0) <= 0) return false
            if (mainSubscriptionSku.isNullOrEmpty()) return false
            if (mainSubscriptionUrl.isNullOrEmpty()) return false
            if (subscriptionSkus?.contains(mainSubscriptionSku) != true) return false
            return true
        }

}
