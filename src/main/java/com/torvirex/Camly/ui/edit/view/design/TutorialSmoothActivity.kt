/*
 * Sets up a tutorial screen that shows two drawable images and plays one scripted animation over
 * them once it is created. The class supplies only its key string and the animation script. The
 * views and animation helpers come from TutorialBaseActivity, so onCreate must call super first so
 * that they exist before the script uses them.
 */
package com.torvirex.Camly.ui.edit.view.design

import android.animation.AnimatorSet
import android.content.Context
import android.content.DialogInterface
import android.graphics.PointF
import android.os.Bundle
import com.torvirex.Camly.R

class TutorialSmoothActivity : TutorialBaseActivity {
    override fun settingsValueKey(): String {
        return "KEY_SMOOTH_TUTORIAL_SHOWED"
    }

    /**
     * Each constructor passes its arguments unchanged to the matching base constructor and adds
     * nothing of its own.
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

        safe {
            imageViewTutorial.setImageResource(R.drawable.edit_retouch_tutorial_smooth_after)
            imageViewTutorial.setFrontImage(R.drawable.edit_retouch_tutorial_smooth_before)

            val animatorSet = AnimatorSet()

            // The steps run strictly one after another. Each move starts at the point where the
            // previous move ended (0.379,0.489, then 0.468,0.534), so changing one path's last
            // point means changing the next path's first point too.
            animatorSet.playSequentially(
                animationMove(
                    arrayOf(
                        PointF(0.500f, 1.100f),
                        PointF(0.379f, 0.489f)
                    )),
                animationScaleDown(),
                animationDrawOn(),


                    animationMove(arrayOf(
                    PointF(0.379f, 0.489f),
                    PointF(0.274f, 0.563f),
                    PointF(0.453f, 0.501f),
                    PointF(0.284f, 0.598f),
                    PointF(0.468f, 0.534f)
                )),



                animationDrawOff(),
                animationScaleUp(),
                animationMove(arrayOf(
                    PointF(0.468f, 0.534f),
                    PointF(0.500f, 1.100f)
                )),

                    animationShowOrig(duration = 1000, isOrig = true),
                    animationShowOrig(duration = 1000, isOrig = false),
                    animationShowOrig(duration = 1000, isOrig = true),
                animationShowOrig(duration = 0, isOrig = false)

            )

            animatorSet.start()
        }
    }
}
