/*
 * Runnable that finishes saving the auto-selfie result. It acts only in save state when the
 * DI-injected subscription helper reports a purchase; otherwise it does nothing. With a usable
 * bitmap it records the adjust action, hands the bitmap to the activity, saves it to the gallery
 * with a notification, hides the waiter, closes the dialog and shows the success view, then tracks
 * a screen. A missing or recycled result raises OutOfMemoryError. Like any other throwable, it
 * lands in the catch, which hides the waiter and shows a long no-space toast.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import android.graphics.Bitmap
import android.view.View
import android.widget.Toast
import com.torvirex.Camly.service.managers.SubscriptionManagerHelper
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction
import com.torvirex.Camly.ui.edit.view.share.ShareController
import com.torvirex.Camly.utils.GoogleAnalyticsUtils
import com.torvirex.Camly.utils.Utils
import com.torvirex.Camly.utils.view.ProgressBarResizable
import com.torvirex.camlycore.R
import ru.zenberen.di.DI

internal class AutoSelfieSaveResultTask(private val dialog: AutoSelfieGLDialog, private val result: Bitmap?, private val adjustAction: AdjustAction) : Runnable {

    override fun run() {
        try {
            if (dialog.state === AutoSelfieGLDialog.State.save) {
                if (DI.inject(SubscriptionManagerHelper::class, "").isSubscriptionPurchased()) {
                    // A null or recycled bitmap cannot be saved, so it goes to the shared error
                    // path.
                    if (result == null || result.isRecycled) {
                        dialog.findViewById<ProgressBarResizable>(R.id.viewWaiterInfinity).visibility = View.GONE
                        throw OutOfMemoryError("AutoSelfie not enough memory")
                    }
                    dialog.activity?.history?.addAction(adjustAction)
                    dialog.activity?.bitmap = result
                    ShareController.showNotify(Utils.saveImageToGallery(result, dialog.context), dialog.context)
                    dialog.findViewById<ProgressBarResizable>(R.id.viewWaiterInfinity).visibility = View.GONE
                    dialog.close()
                    dialog.showApplySucessView()
                    GoogleAnalyticsUtils.getInstance(dialog.context).trackScreen("android.camly.ui.edit.AutoSelfie.Apply")
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            // Hidden again here because the throwable may arise before either earlier hide runs.
            dialog.findViewById<ProgressBarResizable>(R.id.viewWaiterInfinity).visibility = View.GONE
            Toast.makeText(dialog.context, com.torvirex.Camly.R.string.edit_no_space_error_message, Toast.LENGTH_LONG).show()
        }

    }
}
