/*
 * Draws two dashed curved strokes that start at the top corners of the bounds and bend down and
 * inward to the bottom edge. The shapes are laid out on a 577 by 329 reference, the same as the
 * intrinsic size, and are scaled to the real bounds on every draw.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

class DrawableFaceOval : Drawable() {

    var color = 0xff4A94D9.toInt()

    var strokeWidth = 10f

    private val paint: Paint = Paint()

    val path = Path()

    init {
        with(paint) {
            color = paint.color
            strokeWidth = paint.strokeWidth
            strokeCap = Paint.Cap.ROUND
            style = Paint.Style.STROKE
            isAntiAlias = true
        }

    }


    override fun getIntrinsicHeight(): Int {
        return 329
    }

    override fun getIntrinsicWidth(): Int {
        return 577
    }

    /**
     * color and strokeWidth are copied into the paint on each call, so changes take effect on the
     * next draw. The path is reset before each curve. Example with 577 by 329 bounds: scale is 1
     * and the left curve runs from (0,0) through control point (24,213) to (130,329). A
     * strokeWidth of 10 gives dashes 30 on and 20 off.
     */
    override fun draw(canvas: Canvas?) {
        if (bounds == null || canvas == null) return

        val f = RectF(bounds)

        paint.color = color
        paint.strokeWidth = strokeWidth
        paint.pathEffect = DashPathEffect(floatArrayOf(strokeWidth*3, strokeWidth*2 ), 0f)
        val scale : Float  = f.width()/577f
        val xOff : Float = 130*scale
        val yOff : Float = 24*scale
        val yMid : Float = f.height()*213/329

        path.reset()
        path.moveTo(f.left, f.top)
        path.quadTo(f.left + yOff, yMid, f.left + xOff, f.bottom)
        canvas?.drawPath(path,paint)

        path.reset()
        path.moveTo(f.right, f.top)
        path.quadTo(f.right-yOff, yMid, f.right - xOff, f.bottom)
        canvas?.drawPath(path,paint)
    }

    override fun setAlpha(alpha: Int) {

    }

    override fun setColorFilter(colorFilter: ColorFilter?) {

    }

    override fun getOpacity(): Int {
        return PixelFormat.UNKNOWN
    }

}
