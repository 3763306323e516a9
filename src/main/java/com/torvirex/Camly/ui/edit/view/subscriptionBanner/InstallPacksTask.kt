/*
 * Installs a list of shop packs in the background and reports the result on the main thread.
 * doInBackground gives the shared FilterStorage a listener sized to the total pack count, then
 * saves each bundle, and returns any throwable instead of throwing it. onPostExecute broadcasts
 * full progress and hides the InstallDialog. It then stops if the dialog was force-cancelled, asks
 * the presenter for an error dialog, or reports success.
 */
package com.torvirex.Camly.ui.edit.view.subscriptionBanner

import android.content.Intent
import android.os.AsyncTask

import com.torvirex.Camly.service.errors.HandledException
import com.torvirex.Camly.service.model.FilterPacks
import com.torvirex.Camly.storage.FilterStorage
import com.torvirex.Camly.ui.shop.ShopItemModel
import com.torvirex.Camly.ui.shop.details.InstallDialog

import java.io.FileNotFoundException
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter

class InstallPacksTask internal constructor(
    private val presenter: SubscriptionPresenter,
    private val filterStorage: FilterStorage,
    private val shopItemModel: List<ShopItemModel>?,
    private val dialog: InstallDialog,
    private val listener: SubscriptionPresenter.Listener?
) : AsyncTask<Void, Void, Throwable>() {

    override fun doInBackground(vararg voids: Void): Throwable? {

        try {
            // The count is the number of non-null packs across all non-null models. For example,
            // models with 3 and 2 packs give 5, and a null list gives 0.
            filterStorage.setListener(IncrementalListener(
                shopItemModel?.filterNotNull()?.let {
                    mutableListOf<FilterPacks.Pack>().apply { for (model in it) addAll(model.packs) }
                }
                    ?.filterNotNull()?.size ?: 0, dialog
            ))
            shopItemModel?.filterNotNull()?.forEach { model ->
                filterStorage.saveBundle(
                    model, presenter.activity, false, false, true, "", true
                )
            }
        } catch (e: FileNotFoundException) {
            // Every failure becomes the task result, so onPostExecute handles it on the main
            // thread.
            return e
        } catch (e: IOException) {
            return e
        } catch (e: Throwable) {
            return e
        }

        return null
    }

    override fun onPostExecute(e: Throwable?) {

        try {
            // Progress 1 is broadcast whether the install succeeded or failed.
            val intent = Intent("EVENT_INSTAL_PROGRESS_CHANGED")
            intent.putExtra("progress", 1f)
            presenter.activity.sendBroadcast(intent)
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        }

        try {
            dialog.hide()
            // A forced cancel ends here, skipping both the error dialog and the success events.
            if (dialog.isCanceledForce) {
                listener?.onLoadEnd()
                return
            }
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        }

        if (e != null) {
            try {
                val errors = StringWriter()
                e.printStackTrace(PrintWriter(errors))
                HandledException.logHandled("On pack install failed \nMessage: $errors", null)
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
            }


            e.printStackTrace()
            // The dialog is chosen by searching the exception text for "space". Any other failure
            // gets the dialog that offers a retry.
            if (presenter.contasinsText(e, "space")) {
                presenter.showSpaceErrorDialog(listener)
            } else {
                presenter.showErrorDialog(listener)
            }
        } else {
            // Tasks started by installModel have a null listener, so only the broadcasts take
            // effect.
            listener?.onLoadSucess()
            listener?.onLoadEnd()

            presenter.activity.sendBroadcast(Intent("com.torvirex.Camly.ui.edit.PACK_BY"))
            presenter.activity.sendBroadcast(Intent("com.torvirex.Camly.ui.edit.EVENT_UPDATE_PRO_BUTTON"))

        }
    }
}
