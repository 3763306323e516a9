/*
 * Adapts Animator.AnimatorListener to a single start callback, ignoring repeat, end and cancel
 * events.
 */
package com.torvirex.Camly.ui.edit.view.design

import android.animation.Animator

class AnimListenerStart(val onStart: () -> Unit) : Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator) {
    }

    override fun onAnimationEnd(animation: Animator) {
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationStart(animation: Animator) {
        // Called on every start event the animator reports to this listener.
        onStart()
    }
}
