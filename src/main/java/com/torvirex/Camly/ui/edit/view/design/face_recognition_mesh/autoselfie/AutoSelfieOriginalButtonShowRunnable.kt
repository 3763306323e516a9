/*
 * Runnable that shows or hides the "show original" view by dialog state. In save state it starts
 * the view transparent, makes it visible and fades it to full opacity. In any other state it stops
 * running animations and sets it to GONE.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import com.torvirex.Camly.utils.view.ImageViewSafeDraw
import com.torvirex.camlycore.R

internal class AutoSelfieOriginalButtonShowRunnable(private val dialog: AutoSelfieGLDialog) : Runnable {

    override fun run() {
        if (dialog.state === AutoSelfieGLDialog.State.save) {
            // Alpha is zeroed before VISIBLE so the view does not appear at full opacity for a
            // frame before the fade.
            dialog.findViewById<ImageViewSafeDraw>(R.id.viewShowOrigOnSave).alpha = 0f
            dialog.findViewById<ImageViewSafeDraw>(R.id.viewShowOrigOnSave).visibility = View.VISIBLE
            dialog.findViewById<ImageViewSafeDraw>(R.id.viewShowOrigOnSave)?.animate()?.setInterpolator(AccelerateDecelerateInterpolator())?.alpha(1f)?.start()
        } else {
            dialog.findViewById<ImageViewSafeDraw>(R.id.viewShowOrigOnSave)?.clearAnimation()
            // Cancelling the property animator keeps an unfinished fade-in from changing alpha
            // after the view is hidden.
            dialog.findViewById<ImageViewSafeDraw>(R.id.viewShowOrigOnSave)?.animate()?.cancel()
            dialog.findViewById<ImageViewSafeDraw>(R.id.viewShowOrigOnSave).visibility = View.GONE
        }
    }

}
