/*
 * Base for full-screen tutorial dialogs that animate a finger pointer over an ImageViewTutorial.
 * Each helper returns an ObjectAnimator or AnimatorSet that drives a named property of
 * imageViewTutorial through its setter by name. On end, each one sets that property to its final
 * value again. Subclasses chain these helpers with playSequentially after super.onCreate, because
 * imageViewTutorial is assigned only there. show() checks a per-subclass settings key so each
 * tutorial opens once, until resetShowSettings clears the key.
 */
package com.torvirex.Camly.ui.edit.view.design

import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Path
import android.graphics.PointF
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.widget.AppCompatImageView
import com.torvirex.Camly.R
import com.torvirex.Camly.utils.SettingsApp
import ru.zenberen.di.DI

/**
 * DST_OUT clears the destination wherever this paint draws, so only its alpha matters, not the
 * green colour.
 */
internal val paintHols = Paint().apply {
    color = Color.GREEN
    isAntiAlias = true
    xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
}

/**
 * DST_OVER draws only behind existing pixels, filling just the areas that are still transparent.
 */
internal val paintBack = Paint().apply {
    color = Color.GREEN
    isAntiAlias = true
    xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OVER)
}

/**
 * Catches every Throwable, errors included, and only prints it, so the caller carries on as if the
 * block had succeeded.
 */
fun safe(function: () -> Unit) {
    try {
        function.invoke()
    }catch (ex: Throwable){
        ex.printStackTrace()
    }
}

open class TutorialBaseActivity : Dialog {

    /**
     * A null context fails here through !!, so the nullable parameter types only move that check
     * into the constructor.
     */
    constructor(context: Context?) : super(context!!)

    constructor(context: Context?, themeResId: Int) : super(context!!, themeResId)

    constructor(
        context: Context?,
        cancelable: Boolean,
        cancelListener: DialogInterface.OnCancelListener?
    ) : super(context!!, cancelable, cancelListener)

    /**
     * Assigned in onCreate. Calling any animation helper before then throws, because the lateinit
     * property is not yet set.
     */
    lateinit var imageViewTutorial: ImageViewTutorial
    lateinit var originalView: View

    /**
     * Simulates one tap: drawing turns on, the finger scales to 1.2 over half the duration,
     * drawing turns off, then the finger scales back over the other half. For example, 250 ms
     * gives two 125 ms scale steps and two instant switches.
     */
    fun animationClick(duration: Long = 250): AnimatorSet {
        val playSequentially = AnimatorSet()

        val animationDuration = duration / 2
        playSequentially.playSequentially(
            animationDrawOn(),
            animationScaleDown(duration = animationDuration),
            animationDrawOff(),
            animationScaleUp(duration = animationDuration)
        )
        return playSequentially
    }

    /**
     * A zero-length animator from 1 to 1 acts as an instant switch at its place in a sequence. Its
     * end listener sets makeHoll to 1 as well.
     */
    fun animationDrawOn() = ObjectAnimator.ofFloat(imageViewTutorial, "makeHoll", 1f, 1f).apply {
        duration = 0
        addListener(AnimListener { imageViewTutorial.makeHoll = 1f })
    }

    /**
     * The same instant switch as animationDrawOn, setting makeHoll back to 0.
     */
    fun animationDrawOff() = ObjectAnimator.ofFloat(imageViewTutorial, "makeHoll", 0f, 0f).apply {
        duration = 0
        addListener(AnimListener { imageViewTutorial.makeHoll = 0f })
    }

    /**
     * Scales fingerPointScale01 from 1 to 1.2 by default. The end listener leaves the value at to.
     */
    fun animationScaleDown(
        from: Float = 1f,
        to: Float = 1.2f,
        duration: Long = 250
    ) = ObjectAnimator.ofFloat(imageViewTutorial, "fingerPointScale01", from, to).apply {
        this.duration = duration
        addListener(AnimListener {
            imageViewTutorial.fingerPointScale01 = to
        })
    }

    /**
     * The reverse of animationScaleDown: from 1.2 back to 1 by default.
     */
    fun animationScaleUp(
        from: Float = 1.2f,
        to: Float = 1f,
        duration: Long = 250
    ) = ObjectAnimator.ofFloat(imageViewTutorial, "fingerPointScale01", from, to).apply {
        this.duration = duration
        addListener(AnimListener {
            imageViewTutorial.fingerPointScale01 = to
        })
    }

    /**
     * Holds showOrigFloat at 1 or 0 for the whole duration, so in a sequence it works as a timed
     * pause in that state. For example, (true, 1000) keeps state 1 for one second.
     */
    fun animationShowOrig(isOrig: Boolean, duration: Long = 500): Animator {

        val toVal = if (isOrig) 1f else 0f

        return ObjectAnimator.ofFloat(imageViewTutorial, "showOrigFloat", toVal, toVal)
            .apply {
                this.duration = duration

                addListener(AnimListener {
                    imageViewTutorial.showOrigFloat = toVal
                })
            }
    }

    /**
     * Holds state 1 for the given duration, turns hole drawing on, then sets showOrigFloat back to
     * 0 at once.
     */
    fun animationShowOrig(duration: Long = 500): AnimatorSet {
        val playSequentially = AnimatorSet()

        playSequentially.playSequentially(
            animationShowOrig(true, duration),
            animationDrawOn(),
            animationShowOrig(false, 0)
        )
        return playSequentially
    }



    /**
     * Fades fingerPointAlpha from 1 to 0 over 500 ms by default.
     */
    fun animationFadeOut(from: Float = 1f, to: Float = 0f, duration: Long = 500): ObjectAnimator {
        return ObjectAnimator.ofFloat(imageViewTutorial, "fingerPointAlpha", from, to).apply {
            this.duration = duration
            addListener(AnimListener {
                imageViewTutorial.fingerPointAlpha = to
            })
        }
    }

    fun animationMove(
        points: Array<PointF>,
        duration: Long = 1000
    ): Animator {
        // Below Lollipop, each segment runs as its own animator with an equal share of the time.
        // For example, 9 points over 1000 ms give 8 segments of 125 ms.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            val play = AnimatorSet()

            play.playSequentially(
                points.mapIndexedNotNull { index, pointF ->
                    if (index == 0) null else animationMoveIn(
                        points[index - 1],
                        points[index],
                        duration / (points.size - 1)
                    ).apply {
                        addListener(AnimListener {
                            imageViewTutorial.fingerPointX01 = points[index].x
                            imageViewTutorial.fingerPointY01 = points[index].y
                        })
                    }
                }
            )
            play.addListener(AnimListener {
                imageViewTutorial.fingerPointX01 = points.last().x
                imageViewTutorial.fingerPointY01 = points.last().y
            })
            play
        } else {
            val path = Path()

            points.forEachIndexed { index, pointF ->
                if (index == 0) {
                    path.moveTo(pointF.x, pointF.y)
                } else {
                    path.lineTo(pointF.x, pointF.y)
                }
            }

            // fingerPointWrapper receives each x,y pair along the path, and time follows the
            // distance travelled. Longer segments therefore take longer here, unlike the equal
            // split above.
            return ObjectAnimator.ofMultiFloat(imageViewTutorial, "fingerPointWrapper", path).apply {
                this.duration = duration
                addListener(AnimListener {
                    imageViewTutorial.fingerPointX01 = points.last().x
                    imageViewTutorial.fingerPointY01 = points.last().y
                })
            }
        }
    }

    /**
     * Runs x and y as two parallel animators of the same duration, so the finger moves in a
     * straight line. All three end listeners set both coordinates to to.
     */
    fun animationMoveIn(
        from: PointF = PointF(imageViewTutorial.fingerPointX01, imageViewTutorial.fingerPointY01),
        to: PointF = PointF(imageViewTutorial.fingerPointX01, imageViewTutorial.fingerPointY01),
        duration: Long = 1000
    ): AnimatorSet {

        val play = AnimatorSet()

        play.playTogether(
            ArrayList<Animator>(2).apply {

                add(ObjectAnimator.ofFloat(imageViewTutorial, "fingerPointX01", from.x, to.x).apply {
                    this.duration = duration
                    addListener(AnimListener {
                        imageViewTutorial.fingerPointX01 = to.x
                        imageViewTutorial.fingerPointY01 = to.y
                    })
                })

                add(ObjectAnimator.ofFloat(imageViewTutorial, "fingerPointY01", from.y, to.y).apply {
                    this.duration = duration
                    addListener(AnimListener {
                        imageViewTutorial.fingerPointX01 = to.x
                        imageViewTutorial.fingerPointY01 = to.y
                    })
                })

            }
        )

        play.addListener(AnimListener {
            imageViewTutorial.fingerPointX01 = to.x
            imageViewTutorial.fingerPointY01 = to.y
        })
        return play
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_design_tutorial)
        // !! makes a missing view fail right away rather than at the first animation.
        imageViewTutorial = findViewById<ImageViewTutorial>(R.id.imagesView)!!
        originalView = findViewById<View>(R.id.original_view)!!
        // The close button is optional because of the safe call, and its dismiss runs inside safe.
        findViewById<AppCompatImageView>(com.torvirex.camlycore.R.id.closeView)?.setOnClickListener { safe { dismiss() } }
        // A transparent background together with MATCH_PARENT width and height makes the dialog
        // cover the whole window.
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        window!!.attributes.height = ViewGroup.LayoutParams.MATCH_PARENT
    }

    /**
     * Subclasses override this key so each tutorial keeps its own shown flag.
     */
    protected open fun settingsValueKey() = "KEY_BASE_TUTORIAL_SHOWED"

    /**
     * Clears the flag so the next show() opens the tutorial again; any failure is swallowed by
     * safe.
     */
    fun resetShowSettings() {
        safe {
            val settings: SettingsApp = DI.inject(SettingsApp::class, "")
            settings.setBoolean(settingsValueKey(), false)
        }
    }

    // Shows the tutorial only once, remembering it under settingsValueKey()
    override fun show() {
        // The flag is set before the dialog opens, so the tutorial counts as shown from this call
        // onward.
        safe {
            val settings: SettingsApp = DI.inject(SettingsApp::class, "")
            if (!settings.getBoolean(settingsValueKey(), false)) {
                settings.setBoolean(settingsValueKey(), true)
                super.show()
            }
        }
    }

}
