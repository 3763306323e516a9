/*
 * Blur tutorial that loads two drawables as the image and front image, then plays one fixed
 * animation sequence started in onCreate. The finger enters from below the frame at y 1.1, presses
 * and draws a stroke across the left and upper area, then lifts. It moves right, draws along the
 * right side, lifts and leaves through the bottom. Finally showOrigFloat toggles on and off twice,
 * one second each.
 */
package com.torvirex.Camly.ui.edit.view.design

import android.content.Context
import android.content.DialogInterface
import android.animation.AnimatorSet
import android.graphics.PointF
import android.os.Bundle
import com.torvirex.Camly.R

class TutorialBlurActivity : TutorialBaseActivity {
    constructor(context: Context?) : super(context)
    constructor(context: Context?, themeResId: Int) : super(context, themeResId)
    constructor(context: Context?,
                cancelable: Boolean,
                cancelListener: DialogInterface.OnCancelListener?) : super(context, cancelable, cancelListener)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A failure while loading images or building animators is printed, and the dialog stays
        // open without animation.
        safe {
            imageViewTutorial.setImageResource(R.drawable.edit_retouch_tutorial_blur_after)
            imageViewTutorial.setFrontImage(R.drawable.edit_retouch_tutorial_blur_before)
            imageViewTutorial.hollScale = 5f

            val animatorSet = AnimatorSet()

            // Each step starts when the previous one ends. Zero-length steps such as
            // animationDrawOn are instant switches between the moves. The total is
            // 1000+250+1000+250+500+250+1000+250+1000+3000 = 8500 ms. Below Lollipop the 10-point
            // stroke splits 1000 ms into nine 111 ms segments, 999 ms in all.
            animatorSet.playSequentially(

                    animationMove(arrayOf(
                        PointF(0.500f, 1.100f),
                        PointF(0.052f, 0.114f)
                    )),

                    animationScaleDown(),
                    animationDrawOn(),

                    animationMove(arrayOf(
                        PointF(0.052f, 0.114f),

                        PointF(0.308f, 0.022f),
                        PointF(0.056f, 0.327f),
                        PointF(0.558f, 0.039f),
                        PointF(0.226f, 0.288f),

                        PointF(0.095f, 0.600f),
                        PointF(0.048f, 0.640f),

                        PointF(0.230f, 0.550f),
                        PointF(0.097f, 0.826f)
                ), 1000),

                    animationDrawOff(),
                    animationScaleUp(),

                    animationMove(arrayOf(
                        PointF(0.097f, 0.826f), PointF(0.474f, 0.151f)
                ), duration = 500),

                    animationScaleDown(),
                    animationDrawOn(),

                    animationMove(arrayOf(
                        PointF(0.474f, 0.151f),

                        PointF(0.938f, 0.049f),
                        PointF(0.466f, 0.301f),
                        PointF(0.955f, 0.131f),
                        PointF(0.681f, 0.319f),
                        PointF(0.999f, 0.237f),
                        PointF(0.766f, 0.440f),

                        PointF(0.975f, 0.378f),
                        PointF(0.853f, 0.566f),
                        PointF(0.968f, 0.867f)
                    ), 1000),

                    animationDrawOff(),
                    animationScaleUp(),

                    animationMove(arrayOf(
                        PointF(0.968f, 0.867f),
                        PointF(0.500f, 1.100f)
                )),

                    animationShowOrig(true, 1000),
                    animationShowOrig(false, 1000),
                    animationShowOrig(true, 1000),
                    animationShowOrig(false, 0)
            )



            // Started straight from onCreate, so it plays once each time the dialog is created;
            // nothing here repeats it.
            animatorSet.start()
        }

    }

    /**
     * Its own key keeps this tutorial's shown flag separate from the base and details tutorials.
     */
    override fun settingsValueKey(): String {
        return "KEY_BLUR_TUTORIAL_SHOWED"
    }
}
