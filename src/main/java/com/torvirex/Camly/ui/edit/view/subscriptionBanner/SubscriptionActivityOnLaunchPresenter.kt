/*
 * Coordinates a launch-time load of config, purchases and product details, and fires a one-shot
 * finish callback once all three succeed or as soon as any step fails. startLoadingAll updates the
 * config first. Only when that succeeds does it create a SubscriptionManager and request purchases
 * and details; each reply sets its flag and calls notifyUpdates. onFinishListener must be set
 * before any result arrives, otherwise the finish signal is lost.
 */
package com.torvirex.Camly.ui.edit.view.subscriptionBanner

import android.util.Log
import com.torvirex.Camly.service.managers.ConfigManager
import com.torvirex.Camly.service.managers.SubscriptionManager
import com.torvirex.Camly.service.model.Config
import com.torvirex.Camly.ui.BaseActivity

class SubscriptionActivityOnLaunchPresenter(val context: BaseActivity) {

    /**
     * The three flags are set only by the success branches in startLoadingAll and are never reset,
     * so one instance tracks a single load.
     */
    var isConfigUpdated = false
    var isDetailsUpdated = false
    var isPurchasesUpdated = false

    var onFinishListener: (() -> Unit)? = null

    fun isAllLoaded() : Boolean{
        return isConfigUpdated && isDetailsUpdated && isPurchasesUpdated
    }

    fun notifyUpdates(){
        Log.e("SubscriptionOnLaunch", "notifyUpdates ${isConfigUpdated} ${isPurchasesUpdated} ${isDetailsUpdated}")
        if(isAllLoaded()){
            onFinishListener?.invoke()
            // Clearing the listener makes the callback one-shot, so later successes or errors
            // after finishing do nothing.
            onFinishListener = null
        }
    }

    /**
     * An error finishes at once without waiting for the other loads. The listener takes no
     * arguments, so it cannot tell failure from success.
     */
    fun onLoadingError(e: Throwable){
        Log.e("SubscriptionOnLaunch", "onLoadingError ${isConfigUpdated} ${isPurchasesUpdated} ${isDetailsUpdated} \n${e}")
        onFinishListener?.invoke()
        onFinishListener = null
    }

    fun startLoadingAll(){
        ConfigManager(context).updateConfig(object : ConfigManager.UpdateConfigListener{
            override fun onError(e: Throwable) {
                onLoadingError(e)
            }

            override fun onStart() {
            }

            override fun onFinish() {
            }

            override fun onSuccess(data: Config) {
                isConfigUpdated = true
                notifyUpdates()

                // Purchases and details are requested together after the config succeeds. A reply
                // code of 0 counts as success, and any other code ends loading through
                // onLoadingError.
                try {
                    val s = SubscriptionManager(context)
                    s.updatePurchases(listener = { responseCode, error ->
                        if(responseCode == 0){
                            isPurchasesUpdated = true
                            notifyUpdates()
                        } else {
                            onLoadingError(IllegalAccessException("updatePurchases responseCode=${responseCode}"))
                        }
                    })
                    s.updateDetails { errorCode, error ->
                        if(errorCode == 0){
                            isDetailsUpdated = true
                            notifyUpdates()
                        } else {
                            onLoadingError(IllegalAccessException("updateDetails errorCode=${errorCode}"))
                        }
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                    onLoadingError(e)
                }
            }
        })
    }
}
