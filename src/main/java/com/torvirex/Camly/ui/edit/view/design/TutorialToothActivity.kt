/*
 * Sets up the tooth tutorial screen. After the base onCreate, it loads an after image and a front
 * before image into imageViewTutorial and plays a fixed sequence of animations over them. It
 * differs from TutorialSmoothActivity only in its key string, its drawables and the points of its
 * move paths.
 */
package com.torvirex.Camly.ui.edit.view.design

import android.animation.AnimatorSet
import android.content.Context
import android.content.DialogInterface
import android.graphics.PointF
import android.os.Bundle
import com.torvirex.Camly.R

class TutorialToothActivity : TutorialBaseActivity {
    override fun settingsValueKey(): String {
        return "KEY_TOOTH_TUTORIAL_SHOWED"
    }

    /**
     * Constructors only forward their arguments to the base class.
     */
    constructor(context: Context) : super(context) {}
    constructor(context: Context, themeResId: Int) : super(context, themeResId) {}
    constructor(
        context: Context,
        cancelable: Boolean,
        cancelListener: DialogInterface.OnCancelListener
    ) : super(context, cancelable, cancelListener) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        safe { imageViewTutorial.setImageResource(R.drawable.edit_retouch_tutorial_tooth_after)
        imageViewTutorial.setFrontImage(R.drawable.edit_retouch_tutorial_tooth_before)

        val animatorSet = AnimatorSet()

        // playSequentially starts each animator after the previous one ends. The move paths are
        // chained by shared points: 0.374,0.638 ends the first move and opens the stroke path, and
        // 0.492,0.715 closes that path and opens the return to 0.500,1.100.
        animatorSet.playSequentially(
            animationMove(
                arrayOf(
                    PointF(0.500f, 1.100f),
                    PointF(0.374f, 0.638f)
                )
            ),
            animationScaleDown(),
            animationDrawOn(),


            animationMove(arrayOf(
                PointF(0.374f, 0.638f),
                PointF(0.641f, 0.680f),
                PointF(0.409f, 0.678f),
                PointF(0.596f, 0.718f),
                PointF(0.492f, 0.715f)
            )),



            animationDrawOff(),
            animationScaleUp(),
            animationMove(arrayOf(
                PointF(0.492f, 0.715f),
                PointF(0.500f, 1.100f)
            )),

            animationShowOrig(duration = 1000, isOrig = true),
            animationShowOrig(duration = 1000, isOrig = false),
            animationShowOrig(duration = 1000, isOrig = true),
            animationShowOrig(duration = 0, isOrig = false)

        )

        // The whole setup runs inside safe, including starting the set.
        animatorSet.start() }
    }

}
