/*
 * Plays a pixelization tutorial straight from onCreate. It sets a front image over the tutorial
 * image, then one sequential AnimatorSet moves a pointer in, draws a zigzag stroke, fades out and
 * alternates animationShowOrig.
 */
package com.torvirex.Camly.ui.edit.view.design

import android.animation.AnimatorSet
import android.content.Context
import android.content.DialogInterface
import android.graphics.PointF
import android.os.Bundle
import com.torvirex.Camly.R

class TutorialPixelizationActivity : TutorialBaseActivity {
    constructor(context: Context?) : super(context)
    constructor(context: Context?, themeResId: Int) : super(context, themeResId)
    constructor(context: Context?, cancelable: Boolean, cancelListener: DialogInterface.OnCancelListener?) : super(context,
            cancelable, cancelListener)

    override fun settingsValueKey() = "KEY_PIXELIZATION_TUTORIAL_SHOWED"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        safe {
            imageViewTutorial.setImageResource(R.drawable.edit_retouch_tutorial_pixelize_after)
            imageViewTutorial.setFrontImage(R.drawable.edit_retouch_tutorial_pixelize_before)
            val set = AnimatorSet()
            set.playSequentially(
                animationMove(arrayOf(PointF(0.5f, 1.1f), PointF(0.738f, 0.661f))),
                animationScaleDown(),
                animationDrawOn(),
                animationMove(arrayOf(PointF(0.738f, 0.661f), PointF(0.917f, 0.661f), PointF(0.744f, 0.702f),
                        PointF(0.912f, 0.703f), PointF(0.745f, 0.68f), PointF(0.919f, 0.664f))),
                animationDrawOff(),
                animationScaleUp(),
                animationDrawOff(),
                animationFadeOut(),
                animationShowOrig(true, 1000),
                animationShowOrig(false, 1000),
                animationShowOrig(true, 1000),
                animationShowOrig(false, 0)
            )
            set.start()
        }

    }
}
