/*
 * Cancels the no-space error dialog, then signals the optional presenter listener that loading has
 * ended.
 */
package com.torvirex.Camly.ui.edit.view.subscriptionBanner

import android.content.DialogInterface

internal class SpaceErrorCancelListener(private val listener: SubscriptionPresenter.Listener?) :
    DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.cancel()
        listener?.onLoadEnd()
    }
}
