/*
 * Adapts Animator.AnimatorListener to a single callback run on animation end; start, repeat and
 * cancel do nothing.
 */
package com.torvirex.Camly.ui.edit.view.design

import android.animation.Animator

class AnimListener(val onEnd: () -> Unit) : Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator) {
    }

    override fun onAnimationEnd(animation: Animator) {
        onEnd()
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationStart(animation: Animator) {
    }
}
