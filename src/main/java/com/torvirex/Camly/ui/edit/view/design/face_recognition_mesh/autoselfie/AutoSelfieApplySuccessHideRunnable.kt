/*
 * Runnable that fades a view to transparent over 250 ms with an accelerating curve and then
 * detaches it from the given FrameLayout. Either view may be null; with a null view no animation
 * starts and nothing is removed.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import android.animation.Animator
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout
import com.torvirex.Camly.ui.edit.view.design.safe

internal class AutoSelfieApplySuccessHideRunnable(private val viewApplayLayout: View?, private val mainLayout: FrameLayout?) : Runnable {

    override fun run() {
        // The same removal runs on end and on cancel, so a cancelled fade does not leave a
        // half-transparent view attached to the layout.
        viewApplayLayout?.animate()?.alpha(0f)?.setInterpolator(AccelerateInterpolator())?.setDuration(250)?.setListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {

            }

            override fun onAnimationEnd(animation: Animator?) {
                safe {
                    mainLayout?.removeView(viewApplayLayout)
                }
            }

            override fun onAnimationCancel(animation: Animator?) {
                safe {
                    mainLayout?.removeView(viewApplayLayout)
                }
            }

            override fun onAnimationStart(animation: Animator?) {

            }
        })?.start()
    }

}
