/*
 * Runs a pack install for an activity and shows its error dialogs. install fetches the pack list
 * through ShopInvoker, maps it to ShopItemModels and passes it to installModel. installModel
 * notifies the caller, broadcasts the starting events and runs InstallPacksTask on the thread
 * pool. The task calls back into contasinsText and the dialog methods on failure, and the error
 * dialog's retry button restarts install.
 */
package com.torvirex.Camly.ui.edit.view.subscriptionBanner

import android.content.Intent
import android.os.AsyncTask
import android.text.TextUtils

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.torvirex.Camly.R
import com.torvirex.Camly.service.invokers.ApiListener
import com.torvirex.Camly.service.invokers.ShopInvoker
import com.torvirex.Camly.service.model.FilterPacks
import com.torvirex.Camly.storage.FilterStorage
import com.torvirex.Camly.ui.shop.ShopItemModel
import com.torvirex.Camly.ui.shop.details.InstallDialog
import com.torvirex.Camly.utils.OneSignalHelper

class SubscriptionPresenter(val activity: AppCompatActivity) {

    interface Listener {
        fun onLoadStart()

        fun onLoadSucess()

        fun onLoadEnd()
    }

    /**
     * Returns true when the message, the localized message or the toString text contains the given
     * string after lowercasing. For example, "No space left on device" matches "space". The
     * argument itself is not lowercased, so only a lower-case argument can match.
     */
    internal fun contasinsText(result: Throwable, string: String): Boolean {
        if (!TextUtils.isEmpty(result.message)
            && result.message?.lowercase()?.contains(string) == true
        ) {
            return true
        }
        if (!TextUtils.isEmpty(result.localizedMessage)
            && result.localizedMessage?.lowercase()?.contains(string) == true
        ) {
            return true
        }
        return !TextUtils.isEmpty(result.toString())
                && result.toString().lowercase().contains(string)
    }

    /**
     * A null FilterPacks or a null list yields null, which the task treats as no packs: the count
     * is 0 and nothing is saved.
     */
    private fun mapModel(FilterPacks: FilterPacks?): List<ShopItemModel>? {
        return FilterPacks?.list?.map {
            ShopItemModel(it)
        }
    }

    fun showErrorDialog(listener: Listener?) {
        try {
            val builder = AlertDialog.Builder(activity)
            builder.setMessage(R.string.shop_details_request_error_message)
            // Retry runs the whole fetch-and-install flow again with the same listener before
            // closing this dialog.
            builder.setPositiveButton(R.string.shop_details_request_error_retry) { dialog, id ->
                install(listener)
                dialog.cancel()
            }
            builder.setNeutralButton(
                R.string.shop_details_request_error_cancel, CancelClickListener(listener)
            )
            builder.show()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Unlike showErrorDialog, this dialog offers no retry, only a button that cancels it and ends
     * loading.
     */
    fun showSpaceErrorDialog(listener: Listener?) {
        try {
            val builder = AlertDialog.Builder(activity)
            builder.setMessage(R.string.shop_details_request_no_space_error_message)

            builder.setNeutralButton(
                R.string.shop_details_request_no_space_error_cancel, SpaceErrorCancelListener(
                    listener
                )
            )
            builder.show()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }


    fun install(listener: Listener?) {
        OneSignalHelper(activity).sendJava()
        ShopInvoker(activity,  object : ApiListener<FilterPacks> {
            // A fetch error shows the error dialog without onLoadStart ever being called.
            override fun onDataLoad(input: FilterPacks?, e: Throwable?) {
                if (e != null) {
                    showErrorDialog(listener)
                } else {
                    val packs = mapModel(input)
                    installModel(packs, listener)
                }
            }
        }).getList()
    }

    fun installModel(shopItemModel: List<ShopItemModel>?, listener: Listener?) {
        // The caller is notified right away; the install itself runs without a listener.
        listener?.onLoadStart()
        listener?.onLoadSucess()
        listener?.onLoadEnd()
        // These are the same broadcasts the task sends on success, sent here before the install
        // has run.
        activity.sendBroadcast(Intent("com.torvirex.Camly.ui.edit.PACK_BY"))
        activity.sendBroadcast(Intent("com.torvirex.Camly.ui.edit.EVENT_UPDATE_PRO_BUTTON"))
        // Progress starts at 0 here, and the task broadcasts 1 when it finishes.
        val intent = Intent("EVENT_INSTAL_PROGRESS_CHANGED")
        intent.putExtra("progress", 0.0.toFloat())
        activity.sendBroadcast(intent)
        // One FilterStorage instance is shared by the dialog and the task.
        val filterStorage = FilterStorage()
        val dialog = InstallDialog(activity)
        dialog.setFlterStorage(filterStorage)
        dialog.setActivity(activity)
        val packsTask = InstallPacksTask(
            this@SubscriptionPresenter, filterStorage, shopItemModel, dialog, null
        )
        packsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }
}
