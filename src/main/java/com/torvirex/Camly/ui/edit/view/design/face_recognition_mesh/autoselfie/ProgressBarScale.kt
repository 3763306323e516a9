/*
 * Image view that loops a pulse animation. Each draw scales the canvas about the view centre by
 * the elapsed fraction of a one-second cycle and fades a bitmap drawable from opaque to
 * transparent over the same cycle. It then schedules another redraw 100 ms later. In the layout
 * editor the image is drawn without animation.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

import com.torvirex.Camly.ui.edit.view.design.safe

class ProgressBarScale : AppCompatImageView {
    private val mMatrix = Matrix()

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    override fun onDraw(canvas: Canvas) {
        if (isInEditMode) {
            super.onDraw(canvas)
            return
        }

        val w = width
        val h = height

        val time = System.currentTimeMillis()
        // Time modulo DELAY, divided by DELAY, gives a fraction from 0 up to but not including 1.
        // For example, 12,345 ms gives 0.345, so the image is drawn at 34.5% scale with alpha 167.
        val anim = time.toDouble() * 1.0 % DELAY / DELAY

        val mat = transformMatrix(w, h, anim.toFloat())
        canvas.concat(mat)

        safe {
            val bms = drawable as? BitmapDrawable
            bms?.apply {
                setAntiAlias(true)
                alpha = (255.0 * (1.0 - anim)).toInt()
            }

            super.onDraw(canvas)
        }

        // Because each draw schedules the next one, the animation keeps running for as long as the
        // view keeps drawing.
        postDelayed({
            invalidate()
            refreshDrawableState()
        }, REDRAW_DELAY)
    }

    protected fun transformMatrix(width: Int, height: Int, percenteage: Float): Matrix {
        // One Matrix field is reused, so no new matrix is made each frame. reset clears the
        // previous frame's scale before the new scale is applied.
        val mat = mMatrix
        mat.reset()
        mat.postScale(
            percenteage, percenteage,
            width * 0.5f,
            height * 0.5f
        )

        return mat
    }

    companion object {
        private var DELAY = 1000.0 //in ms
        private var REDRAW_DELAY: Long = 100 //in ms
    }
}
