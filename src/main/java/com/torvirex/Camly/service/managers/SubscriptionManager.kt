/*
 * Buys, lists and restores subscription purchases for one activity through a BillingManager, and
 * caches the results in SettingsApp. Each public call runs inside doBillingTask, which passes back
 * a client and a connection code; on a non-OK code the caller's listener gets that code with an
 * empty list. Purchase results arrive later through onPurchasesUpdated, the callback the
 * BillingManager is built with, so listeners from purchaseSubscription wait in purchaseListeners
 * until the next update. After purchases change, a fixed set of broadcasts tells the UI to
 * refresh.
 */
package com.torvirex.Camly.service.managers

import android.content.Intent
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.torvirex.Camly.ui.BaseActivity
import com.torvirex.Camly.utils.SettingsApp
import ru.zenberen.di.DI

class SubscriptionManager(private val activity: BaseActivity) {
    /**
     * Lazy, so the BillingManager is built on the first billing call and is handed
     * onPurchasesUpdated as its purchase callback.
     */
    private val billingManager: BillingManager by lazy { BillingManager(activity, ::onPurchasesUpdated) }
    private val settings: SettingsApp by lazy { DI.inject(SettingsApp::class, "") as SettingsApp }
    /**
     * Entries may be null because purchaseSubscription stores whatever listener it is given; they
     * are invoked with a safe call.
     */
    val purchaseListeners = mutableListOf<((Int, List<Purchase>?)->Unit)?>()

    private fun log(message: String) {
        Log.e("SubscriptionManager","${message}")
    }

    /**
     * The intents carry no extras, so receivers learn only that purchase state may have changed.
     */
    private fun notifyPurchasesCnange(purchasesList: List<Purchase>?) {
        activity.sendBroadcast(Intent("com.torvirex.Camly.ui.edit.view.design.stickers.EVENT_STICKERS_UPDATED"))
        activity.sendBroadcast(Intent("com.torvirex.Camly.ui.edit.EVENT_UPDATE_PRO_BUTTON"))
        activity.sendBroadcast(Intent("com.torvirex.Camly.ui.edit.PACK_BY"))
        activity.sendBroadcast(Intent("com.torvirex.Camly.ui.edit.view.size.EVENT_BACKGROUNDS_UPDATED"))

        activity.sendBroadcast(Intent("com.torvirex.Camly.ui.edit.view.upgrade.UpgradeBannerActivity.UPGRADE_PRO_PURCHASED"))
        activity.sendBroadcast(Intent("com.torvirex.Camly.ui.edit.view.upgrade.UpgradeBannerActivity.UPGRADE_PRO_PURCHASED"))
    }

    /**
     * Only an OK code with a non-null list is stored. Every waiting listener is still called with
     * the raw code and list, and then all are cleared, so each fires at most once even if the
     * update belongs to another purchase. The broadcasts go out on failed updates too.
     */
    fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?) {
        log("onPurchasesUpdated responseCode=${responseCode}  purchases=${purchases}     purchases.size=${purchases?.size}")

        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            settings.setPurchasedSubscriptions(purchases)
        }

        for (listener in purchaseListeners) {
            listener?.invoke(responseCode, purchases)
        }
        purchaseListeners.clear()

        notifyPurchasesCnange(purchases)
    }

    fun purchaseSubscription(sku: String, listener: ((Int, List<Purchase>?)->Unit)?) {
        // Registered before connecting so onPurchasesUpdated can reach it when the flow ends; on a
        // connection failure it is called directly and removed, so a later update does not call it
        // again.
        purchaseListeners.add(listener)

        val flowParams = BillingFlowParams.newBuilder()
            .setSku(sku)
            .setType(BillingClient.SkuType.SUBS)
            .build()

        billingManager.doBillingTask { client, code ->
            if (code != BillingClient.BillingResponse.OK) {
                listener?.invoke(code, ArrayList())
                purchaseListeners.remove(listener)
                return@doBillingTask
            }
            client.launchBillingFlow(activity, flowParams)
        }
    }

    fun purchaseSubscription(listener: ((Int, List<Purchase>?)->Unit)?) {
        purchaseSubscription((DI.inject(SubscriptionManagerHelper::class, "") as SubscriptionManagerHelper).mainSubscriptionSku, listener)
    }

    fun updateDetails(listener: ((Int, List<SkuDetails>?)->Unit)?) {
        updateDetails(listener, (DI.inject(SubscriptionManagerHelper::class, "") as SubscriptionManagerHelper).subscriptionsSkus)
    }

    fun updateDetails(listener: ((Int, List<SkuDetails>?)->Unit)?, skus: List<String>) {
        log("updateDetails start")
        billingManager.doBillingTask { client, code ->
            if (code != BillingClient.BillingResponse.OK) {
                listener?.invoke(code, ArrayList())
                return@doBillingTask
            }
            val params = SkuDetailsParams.newBuilder()
                .setType(BillingClient.SkuType.SUBS)
                .setSkusList(skus)


            // On a failed query the listener gets the returned list, or an empty one, and the
            // cache is left as it was. On success the list, which may be null, is stored, and the
            // listener gets it with null replaced by an empty list.
            client.querySkuDetailsAsync(params.build()) { responseCode, skuDetailsList ->
                log("updateDetails responseCode=${responseCode}")
                // Process the result.
                if (responseCode != BillingClient.BillingResponse.OK) {
                    listener?.invoke(responseCode, skuDetailsList ?: ArrayList())
                    return@querySkuDetailsAsync
                }
                skuDetailsList?.onEach {
                    log("updateDetails ${it}")
                }
                log("updateDetails end")
                settings.setSubscriptionsDetails(skuDetailsList)
                listener?.invoke(responseCode, skuDetailsList ?: ArrayList())
            }
        }
    }

    fun updatePurchases(listener: ((Int, List<Purchase>?)->Unit)?) {
        log("updatePurchases start")
        billingManager.doBillingTask { client, code ->
            if (code != BillingClient.BillingResponse.OK) {
                listener?.invoke(code, ArrayList())
                return@doBillingTask
            }
            val result = client.queryPurchases(BillingClient.SkuType.SUBS)
            // -1 when no result was returned
            val code = result?.responseCode ?: -1
            val purchasesList = result?.purchasesList

            log("updatePurchases responseCode=${code}")
            if (code != BillingClient.BillingResponse.OK) {
                listener?.invoke(code, purchasesList ?: ArrayList())
                return@doBillingTask
            }
            purchasesList?.onEach {
                log("updatePurchases ${it}")
            }
            log("updatePurchases end")
            // Unlike onPurchasesUpdated, this path calls the listener before broadcasting, and it
            // broadcasts only after a successful query.
            settings.setPurchasedSubscriptions(purchasesList)
            listener?.invoke(code, purchasesList ?: ArrayList())
            notifyPurchasesCnange(purchasesList)
        }
    }
}
