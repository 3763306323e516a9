/*
 * When an animation ends, runs the default end handling and then the given HideHolderAction, which
 * schedules hiding the dialog's viewGlHolder through the renderer.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import android.animation.Animator

import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.view.SimpleAnimationListener

class HideHolderAnimationListener internal constructor(private val hideHolder: HideHolderAction) : SimpleAnimationListener() {

    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        hideHolder.invoke()
    }

}
