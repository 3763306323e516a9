/*
 * Plays a scripted demo of the inpaint tool inside a tutorial built on TutorialBaseActivity: the
 * finished image is shown with the untouched one as a front layer, and a pointer taps a path of
 * spots. The three constructors only pass their arguments to the base. Every step is queued in one
 * list and run in order by a single AnimatorSet, so each move starts at the point where the
 * previous one ended.
 */
package com.torvirex.Camly.ui.edit.view.design

import android.animation.Animator
import android.animation.AnimatorSet
import android.content.Context
import android.content.DialogInterface
import android.graphics.PointF
import android.os.Bundle
import com.torvirex.Camly.R

class TutorialInpaintActivity : TutorialBaseActivity {

    constructor(context: Context) : super(context)
    constructor(context: Context, themeResId: Int) : super(context, themeResId)
    constructor(context: Context, cancelable: Boolean, cancelListener: DialogInterface.OnCancelListener?) : super(context, cancelable, cancelListener)


    /**
     * A fixed literal, so every instance returns the same key.
     */
    override fun settingsValueKey(): String {
        return "KEY_INPAINT_TUTORIAL_SHOWED"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        safe {
            imageViewTutorial.setImageResource(R.drawable.edit_retouch_tutorial_retouch_after)
            imageViewTutorial.setFrontImage(R.drawable.edit_retouch_tutorial_retouch_before)

            val animation = AnimatorSet()
            val animator = ArrayList<Animator>()

            // The start has y = 1.1, beyond the 0 to 1 range of the tap points, and the pointer
            // comes back to it at the end.
            animator.add(animationMove(arrayOf(PointF(0.500f, 1.1f), PointF(0.307f, 0.622f))))


            animator.add(animationClick())
            // Duration is distance × 2000 / 708 in integer math, e.g. 40 × 1000 × 2 / 708 = 112
            // ms, so longer hops take longer.
            animator.add(animationMove( arrayOf(PointF(0.307f, 0.622f), PointF(0.276f, 0.601f)),  40 *1000*2/708))
            animator.add(animationClick())

            animator.add(animationMove( arrayOf(PointF(0.276f, 0.601f), PointF(0.270f, 0.532f)),  71 *1000*2/708))
            animator.add(animationClick())

            animator.add(animationMove( arrayOf(PointF(0.270f, 0.532f), PointF(0.424f, 0.538f)),  154 *1000*2/708))
            animator.add(animationClick())

            animator.add(animationMove( arrayOf(PointF(0.424f, 0.538f), PointF(0.419f, 0.480f)),  58 *1000*2/708))
            animator.add(animationClick())

            animator.add(animationMove( arrayOf(PointF(0.419f, 0.480f), PointF(0.637f, 0.327f)),  271 *1000*2/708))
            animator.add(animationClick())

            animator.add(animationMove( arrayOf(PointF(0.637f, 0.327f), PointF(0.643f, 0.281f)),  47 *1000*2/708))
            animator.add(animationClick())

            animator.add(animationMove( arrayOf(PointF(0.643f, 0.281f), PointF(0.700f, 0.299f)),   67 *1000*2/708))
            animator.add(animationClick())

            // Omits the duration, so the base's default applies, as on the first move.
            animator.add(animationMove( arrayOf(PointF(0.700f, 0.299f), PointF(0.500f, 1.1f))))

            // Toggles the original twice; the last hide has duration 0, so the sequence ends on
            // the result.
            animator.add(animationShowOrig(true, 1000))
            animator.add(animationShowOrig(false, 1000))

            animator.add(animationShowOrig(true, 1000))
            animator.add(animationShowOrig(false, 0))


            // The list is spread into varargs to keep the order in which steps were added.
            animation.playSequentially(*animator.toTypedArray())
            animation.start()
        }
    }


}
