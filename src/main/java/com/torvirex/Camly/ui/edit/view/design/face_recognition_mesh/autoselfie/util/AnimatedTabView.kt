/*
 * Text view that, while isDrawProgress is set, paints translucent slanted stripes sliding across
 * its own drawn content. Each onDraw shifts the stripes by the elapsed fraction of duration and
 * schedules another invalidate about 10 ms later, but only while the view is attached. The loop
 * therefore stops on detach or when the flag is turned off.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.util

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import kotlin.math.ceil

class AnimatedTabView: AppCompatTextView {
    constructor(context: Context): super(context)
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr)

    val paint: Paint by lazy {
        Paint().apply {
            isAntiAlias = true
            color = Color.parseColor("#4dffffff")
            xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
        }
    }

    val path: Path by lazy {
        Path().apply {
            // Built once, from the height at first access. For a height of 30, f is 8, giving a
            // parallelogram with an 8 px base leaning 30 px to the right.
            val d = height.toFloat()
            val f = 8f*d/30f
            moveTo(0f, d)
            lineTo(f, d)
            lineTo(f + d, 0f)
            lineTo(d, 0f)
            close()
        }
    }

    var isDrawProgress: Boolean = false
        set(value) {field = value
            postInvalidate()
        }

    var duration: Int = 500

    var attached = false
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        attached = false
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        if (isDrawProgress) {
            // Stripe pitch. A height of 30 gives 17 px, so a 170 px wide view gets count 10, and
            // the loop draws 18 stripes starting six pitches left of the edge.
            val l = height*17f/30f
            val count = ceil(width / l).toInt()

            canvas?.save()
            canvas?.translate(-6*l, 0f)
            // Operators run left to right, so this is (millis % duration) / duration, a 0..1
            // fraction. One period slides the pattern by exactly one pitch, so the loop is
            // seamless. duration must not be zero.
            canvas?.translate(l * (System.currentTimeMillis() % duration*1f/duration), 0f)

            for (i in -7..count) {
                canvas?.drawPath(path, paint)
                canvas?.translate(l, 0f)
            }

            canvas?.restore()
            if (attached) {
                postDelayed({
                    postInvalidate()
                }, 10)
            }
        }
    }
}
