/*
 * Details tutorial that loads two drawables as the image and front image and plays one fixed
 * sequence from onCreate. The finger enters from below the frame and draws a short stroke near the
 * middle, then lifts. It moves right, draws a second short stroke, lifts and leaves through the
 * bottom. Finally it toggles showOrigFloat twice; unlike the blur tutorial, hollScale is left
 * unchanged.
 */
package com.torvirex.Camly.ui.edit.view.design

import android.content.Context
import android.content.DialogInterface
import android.animation.AnimatorSet
import android.graphics.PointF
import android.os.Bundle
import com.torvirex.Camly.R

class TutorialDetailsActivity : TutorialBaseActivity {
    constructor(context: Context?) : super(context)
    constructor(context: Context?, themeResId: Int) : super(context, themeResId)
    constructor(context: Context?,
                cancelable: Boolean,
                cancelListener: DialogInterface.OnCancelListener?) : super(context, cancelable, cancelListener)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A failure while setting up is printed rather than thrown, and the dialog then shows
        // without animation.
        safe {
            imageViewTutorial.setImageResource(R.drawable.edit_retouch_tutorial_details_after)
            imageViewTutorial.setFrontImage(R.drawable.edit_retouch_tutorial_details_before)

            val animatorSet = AnimatorSet()

            // The timing matches the blur tutorial: 1000+250+1000+250+500+250+1000+250+1000+3000 =
            // 8500 ms. Each four-point stroke below Lollipop splits 1000 ms into three 333 ms
            // segments.
            animatorSet.playSequentially(
                    animationMove(arrayOf(
                        PointF(0.500f, 1.100f),
                        PointF(0.331f, 0.396f)
                )),

                    animationScaleDown(),
                    animationDrawOn(),
                    animationMove(arrayOf(
                        PointF(0.331f, 0.396f),
                        PointF(0.516f, 0.434f),
                        PointF(0.320f, 0.424f),
                        PointF(0.485f, 0.460f)
                )),
                    animationDrawOff(),
                    animationScaleUp(),

                    animationMove(arrayOf(
                        PointF(0.485f, 0.460f),
                        PointF(0.650f, 0.453f)
                ), duration = 500),

                    animationScaleDown(),
                    animationDrawOn(),

                    animationMove(arrayOf(
                        PointF(0.650f, 0.453f),
                        PointF(0.804f, 0.470f),
                        PointF(0.637f, 0.481f),
                        PointF(0.775f, 0.491f)
                )),

                    animationDrawOff(),
                    animationScaleUp(),

                    animationMove(arrayOf(
                        PointF(0.775f, 0.491f),
                        PointF(0.500f, 1.100f)
                )),

                    animationShowOrig(true, 1000),
                    animationShowOrig(false, 1000),
                    animationShowOrig(true, 1000),
                    animationShowOrig(false, 0)
            )

            // Runs once per onCreate; the sequence neither loops nor restarts.
            animatorSet.start()
        }

    }

    /**
     * Its own key means this tutorial's one-time flag does not affect the other tutorials.
     */
    override fun settingsValueKey(): String {
        return "KEY_DETAILS_TUTORIAL_SHOWED"
    }
}
