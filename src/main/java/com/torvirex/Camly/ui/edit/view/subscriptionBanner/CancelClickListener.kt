/*
 * Cancels the dialog it is attached to, then tells the optional presenter listener that loading
 * has ended.
 */
package com.torvirex.Camly.ui.edit.view.subscriptionBanner

import android.content.DialogInterface

internal class CancelClickListener(private val listener: SubscriptionPresenter.Listener?) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
        listener?.onLoadEnd()
    }
}
