/*
 * Applies the dialog's adjust action to a copy of the original bitmap and wraps the result in an
 * AfterSaveApplyRunnable kept on the dialog. Subscribers have it run on the UI thread at once;
 * otherwise it stays stored on the dialog. Any Throwable leads to the no-space error toast.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import android.graphics.Bitmap

import com.torvirex.Camly.service.managers.SubscriptionManagerHelper
import com.torvirex.Camly.ui.edit.view.design.safe

import org.jetbrains.anko.runOnUiThread

import ru.zenberen.di.DI

internal class SaveProcessRunnable(val dialog: AutoSelfieGLDialog): Runnable{
    override fun run() {
        try {
            val action = dialog.adjustAction
            // The copy is mutable ARGB_8888, so the original bitmap stays untouched; a null
            // original passes null to apply.
            val bitmap = action.apply(dialog.origBitmap?.copy(Bitmap.Config.ARGB_8888, true))
            dialog.afterSaveApplayAction = AfterSaveApplyRunnable(this, bitmap, action)

            val subscriptionManagerHelper = DI.inject(SubscriptionManagerHelper::class, "");
            // Subscribers get the result applied right away
            if (subscriptionManagerHelper.isSubscriptionPurchased()) {
                // The let captures the action itself, so if Anko queues it off the main thread,
                // clearing the field afterwards does not cancel it.
                dialog.afterSaveApplayAction?.let { dialog.context.runOnUiThread(RunOnUiThreadAction(it)) }
                dialog.afterSaveApplayAction = null
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            // This catches Throwable, including OutOfMemoryError from the copy, and it also
            // reports every failure with the same message.
            safe(PostNoSpaceErrorAction(this))
        }
    }


}
