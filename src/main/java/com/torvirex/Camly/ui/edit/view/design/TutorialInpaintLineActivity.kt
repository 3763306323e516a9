/*
 * Line-removal tutorial dialog: once the base class is set up, it loads the finished picture with
 * the untouched one in front and plays a scripted pointer sequence. The pointer moves in, taps,
 * draws a stroke, moves out, and then the view toggles four times between the two pictures.
 */
package com.torvirex.Camly.ui.edit.view.design

import android.animation.Animator
import android.animation.AnimatorSet
import android.content.Context
import android.content.DialogInterface
import android.graphics.PointF
import android.os.Bundle
import com.torvirex.Camly.R

/**
 * The line remover's tutorial: the pointer draws once along a wire and the wire is gone.
 */
class TutorialInpaintLineActivity : TutorialBaseActivity {

    constructor(context: Context) : super(context)
    constructor(context: Context, themeResId: Int) : super(context, themeResId)
    constructor(context: Context, cancelable: Boolean, cancelListener: DialogInterface.OnCancelListener?) : super(context, cancelable, cancelListener)

    /**
     * The settings key string this tutorial hands to the base class.
     */
    override fun settingsValueKey(): String {
        return "KEY_INPAINT_LINE_TUTORIAL_SHOWED"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        safe {
            // The finished picture sits underneath, and the picture that still has the wire lies
            // in front of it.
            imageViewTutorial.setImageResource(R.drawable.edit_retouch_tutorial_inpaint_line_after)
            imageViewTutorial.setFrontImage(R.drawable.edit_retouch_tutorial_inpaint_line_before)

            val animator = ArrayList<Animator>()
            // The pointer starts at (0.5, 1.1) and goes to (0.15, 0.35), where the stroke begins.
            animator.add(animationMove(arrayOf(PointF(0.500f, 1.1f), PointF(0.150f, 0.350f))))
            animator.add(animationClick())
            animator.add(animationDrawOn())
            // The stroke passes three points, between animationDrawOn and animationDrawOff, and
            // ends at (0.85, 0.45), the point the next move starts from, so the path stays
            // continuous.
            animator.add(animationMove(arrayOf(PointF(0.150f, 0.350f), PointF(0.500f, 0.400f), PointF(0.850f, 0.450f)), 1500))
            animator.add(animationDrawOff())
            animator.add(animationMove(arrayOf(PointF(0.850f, 0.450f), PointF(0.500f, 1.1f))))
            // The toggles alternate true and false and end on false, with 0 for the last one.
            animator.add(animationShowOrig(true, 1000))
            animator.add(animationShowOrig(false, 1000))
            animator.add(animationShowOrig(true, 1000))
            animator.add(animationShowOrig(false, 0))

            val animation = AnimatorSet()
            // Each animator starts only when the one before it ends, so the list order is the
            // order on screen.
            animation.playSequentially(*animator.toTypedArray())
            animation.start()
        }
    }
}
