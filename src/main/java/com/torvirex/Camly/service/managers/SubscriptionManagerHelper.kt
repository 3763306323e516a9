package com.torvirex.Camly.service.managers

import com.android.billingclient.api.Purchase
import com.torvirex.Camly.utils.SettingsApp

/**
 * Which subscriptions the app sells (from the server's SubscriptionConfig) and whether the store
 * reported one of them as bought.
 */
class SubscriptionManagerHelper(private val settings: SettingsApp) {

    val mainSubscriptionSku: String
        get() = settings.subscriptionConfig.mainSubscriptionSku ?: SubscriptionConfig().mainSubscriptionSku!!

    val subscriptionsSkus: List<String>
        get() = settings.subscriptionConfig.subscriptionSkus ?: SubscriptionConfig().subscriptionSkus!!

    fun isSubscriptionPurchased(): Boolean = isSubscriptionPurchased(settings.purchasedSubscriptions)

    /** True only when the list holds a purchase of one of the subscriptions sold. */
    fun isSubscriptionPurchased(purchases: List<Purchase>?): Boolean {
        val skus = subscriptionsSkus + mainSubscriptionSku
        return purchases?.any { it.sku in skus } ?: false
    }
}
