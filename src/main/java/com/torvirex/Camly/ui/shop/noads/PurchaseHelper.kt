/*
 * Drives one subscription purchase from a BaseActivity screen. At construction it fixes the SKU,
 * preferring the promo config's current item over the helper's main SKU, and records the analytics
 * screen active at that moment. startBuy logs a start event and asks SubscriptionManager to buy.
 * Its callback, or a restore after an already-owned response, leads to onSubscriptionPurchased.
 * That method reports the sale under the recorded screen, then installs SubscriptionPresenter and
 * finishes the activity when loading ends.
 */
package com.torvirex.Camly.ui.shop.noads

import android.content.Context
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import com.android.billingclient.api.Purchase
import com.torvirex.Camly.service.managers.SubscriptionManager
import com.torvirex.Camly.service.managers.SubscriptionManagerHelper
import com.torvirex.Camly.ui.BaseActivity
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.PromoSubscriptionConfig
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.SubscriptionPresenter
import com.torvirex.Camly.utils.GoogleAnalyticsUtils
import com.torvirex.Camly.utils.SettingsApp
import com.torvirex.Camly.utils.Utils

import ru.zenberen.di.DI

class PurchaseHelper(private val activity: BaseActivity) {

    private val subscriptionSku: String? = getCurrentSku(activity)

    /**
     * Read once at construction, so purchase events are attributed to the screen current when the
     * helper was created, not the one active when billing returns.
     */
    private val referrerScreen: String? = GoogleAnalyticsUtils.getInstance().screen

    val subscriptionManager: SubscriptionManager by lazy {
        SubscriptionManager(activity)
    }

    val settingsApp: SettingsApp? by lazy {
        DI.inject<SettingsApp>()
    }

    /**
     * Returns the promo item's SKU when it has one; otherwise the helper's main SKU, which may
     * itself be null.
     */
    private fun getCurrentSku(context: Context): String? {
        val promoSubscriptionConfig = PromoSubscriptionConfig(context)
        val promoItem = promoSubscriptionConfig.currentItem
        if (promoItem?.sku != null) {
            return promoItem.sku
        }
        return DI.inject<SubscriptionManagerHelper>().mainSubscriptionSku
    }

    private fun log(msg: String) {
        Log.e("PurchaseHelper", "$msg")
    }

    /**
     * Swaps the shared analytics screen to the given one, runs the block, then puts the previous
     * screen back; a null screen leaves the current one in place.
     */
    private fun doInCustomScreen(
        screen: String? = referrerScreen,
        function: (gaUtils: GoogleAnalyticsUtils) -> Unit
    ) {
        val g = GoogleAnalyticsUtils.getInstance(activity)
        val lastScreen = g.screen
        if (screen != null) {
            g.screen = screen
        }
        function.invoke(g)
        g.screen = lastScreen
    }

    private fun onSubscriptionPurchased() {
        // Price details and purchase record are matched by the same SKU; either may be missing, so
        // the sends below fall back to empty strings, 0.0 and an underscore currency.
        val subPrice = settingsApp?.subscriptionsDetails?.firstOrNull {
            it.sku == subscriptionSku
        }
        val purchase =
            DI.inject<SettingsApp>().purchasedSubscriptions?.firstOrNull { it.sku == subscriptionSku }
        doInCustomScreen {
            // Micros are divided by one million, so 4990000 becomes 4.99.
            Utils.googleItemSend(
                activity,
                purchase?.orderId ?: "", purchase?.sku ?: "", purchase?.sku ?: "",
                "subscription", (subPrice?.priceAmountMicros?.toDouble() ?: 0.0) / 1000000.0,
                1, subPrice?.priceCurrencyCode ?: "_", referrerScreen
            )

            it.logEvent(
                "in_app_trial_purchased",
                "name" to (purchase?.sku ?: ""),
                "screen_name" to GoogleAnalyticsUtils.getInstance(activity).screen,
                "price" to ((subPrice?.priceAmountMicros?.toDouble() ?: 0.0) / 1000000.0).toString(),
                "currency" to (subPrice?.priceCurrencyCode ?: "_")
            )
        }
        SubscriptionPresenter(activity as AppCompatActivity).install(object :
            SubscriptionPresenter.Listener {
            override fun onLoadStart() {
            }

            override fun onLoadSucess() {

            }

            // The activity closes only after the presenter finishes loading.
            override fun onLoadEnd() {
                activity.finish()
            }
        })
    }

    private fun restorePurchase() {
        subscriptionManager.updatePurchases { responseCode: Int, iap: List<Purchase>? ->
            if (DI.inject<SubscriptionManagerHelper>().isSubscriptionPurchased(iap) || DI.inject<SubscriptionManagerHelper>().isSubscriptionPurchased()) {
                onSubscriptionPurchased()
            }
        }
    }

    fun getPrice(): String? {
        val subPrice = settingsApp?.subscriptionsDetails?.firstOrNull {
            it.sku == subscriptionSku
        } ?: return null
        return subPrice.price
    }

    fun startBuy() {
        // Falls back again in case the SKU resolved at construction was null.
        val sku = subscriptionSku
            ?: DI.inject<SubscriptionManagerHelper>().mainSubscriptionSku
        doInCustomScreen {
            it.logEvent(
                "in_app_started",
                "name" to sku,
                "screen_name" to GoogleAnalyticsUtils.getInstance(activity).screen
            )
        }

        subscriptionManager.purchaseSubscription(sku) { responseCode: Int, iap: List<Purchase>? ->
            log("purchaseSubscription responseCode=${responseCode}  purchases=$iap  purchases.size=${iap?.size}")

            // 7: item already owned
            if (responseCode == 7) {
                restorePurchase()
            }

            if (DI.inject<SubscriptionManagerHelper>().isSubscriptionPurchased(iap) || DI.inject<SubscriptionManagerHelper>().isSubscriptionPurchased()) {
                onSubscriptionPurchased()
            }
        }
    }
}
