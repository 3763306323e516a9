/*
 * Queues billing work until a BillingClient connection is ready, then runs it. Callers pass a
 * BillingTask to doBillingTask, which adds it to billingTasks and then acts on connectState: it
 * runs the queue at once, waits for a connection already in progress, or starts a new connection.
 * When setup finishes, the queue is drained. On success every task gets the client with OK; on
 * failure each gets the failing response code, or -1 after a disconnect. Purchase updates go to
 * the optional constructor callback.
 */
package com.torvirex.Camly.service.managers

import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.Purchase
import com.torvirex.Camly.ui.BaseActivity
import com.torvirex.Camly.ui.edit.view.design.safe

class BillingManager(private val activity: BaseActivity,
                          private val onPurchasesUpdated: ((responseCode: Int, purchases: List<Purchase>?) -> Unit)? = null) {

    /**
     * Built lazily on the first connect() call from init. Its listener forwards purchase updates
     * to the onPurchasesUpdated method below.
     */
    internal val mBillingClient: BillingClient by lazy { BillingClient.newBuilder(activity)
            .setListener { responseCode, purchases -> onPurchasesUpdated(responseCode, purchases) }
            .build()
    }

    private var connectState : ConnectionState = ConnectionState.DISCONNECTED

    init {
        connect()
        // Ends the connection when the activity is destroyed, with the call wrapped in safe.
        activity.addOnActivityDestroyListener { safe { mBillingClient.endConnection() } }
    }

    private fun connect() {
        log("connection start")
        connectState = ConnectionState.CONNECTION
        mBillingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                log("connection onBillingServiceDisconnected")
                connectState = ConnectionState.DISCONNECTED
                processTasksFail(-1)
            }

            override fun onBillingSetupFinished(billingResponseCode: Int) {
                log("connection onBillingSetupFinished  billingResponseCode=$billingResponseCode")
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    connectState = ConnectionState.CONNECTED
                    processTasks()
                } else {
                    connectState = ConnectionState.DISCONNECTED
                    processTasksFail(billingResponseCode)
                }
            }
        })
    }

    private val billingTasks = ArrayList<BillingTask>()
    enum class ConnectionState {
        DISCONNECTED, CONNECTION, CONNECTED
    }

    private fun log(message: String) = Log.e("BillingManager", "$message")

    /**
     * Each task is caught on its own, so one task that throws does not stop the rest. The queue is
     * cleared afterwards, so each queued task runs once per drain.
     */
    private fun processTasks() {
        log("processTasks")
        for(billingTask in billingTasks) {
            try {
                billingTask.invoke(mBillingClient, BillingClient.BillingResponse.OK)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }

        billingTasks.clear()
    }

    private fun processTasksFail(billingResponseCode: Int) {
        try {
            log("processTasks   billingResponseCode=$billingResponseCode")
            for (billingTask in billingTasks) {
                try {
                    billingTask.invoke(mBillingClient, billingResponseCode)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }

            billingTasks.clear()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun doBillingTask(function: BillingTask) {
        billingTasks.add(function)

        // Example: a call made while the state is CONNECTION only queues the task, which runs when
        // onBillingSetupFinished drains the queue with OK or the error code.
        when (connectState) {
            ConnectionState.CONNECTED -> processTasks()
            ConnectionState.DISCONNECTED -> connect()
            ConnectionState.CONNECTION -> {}
        }
    }

    fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?) {
        onPurchasesUpdated?.invoke(responseCode, purchases)
    }

}

typealias BillingTask = (BillingClient, Int) -> Unit
