/*
 * Draws a rounded bracket at each corner of its bounds and leaves the middle of every edge empty.
 * Every size is derived from the shorter side through minSize, so the brackets keep their
 * proportions. color and strokeWidth are copied into the paint on each draw.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

class DrawableFaceRect : Drawable() {

    var color = 0xff4A94D9.toInt()

    var strokeWidth = 10f

    private val paint: Paint = Paint()


    init {
        with(paint) {
            color = paint.color
            strokeWidth = paint.strokeWidth
            strokeCap = Paint.Cap.ROUND
            style = Paint.Style.STROKE
            isAntiAlias = true
        }

    }

    override fun draw(canvas: Canvas?) {
        if (bounds == null || canvas == null) return

        val f = RectF(bounds)

        paint.color = color
        paint.strokeWidth = strokeWidth

        // RoundSize 200px at 900px
        val round = (f.minSize * 200 / 900f)

        // Side Size 100px at 900px
        val side : Float = (f.minSize * 100 / 900f)

        // Each arc sits in a square of side roundSize, so it runs from side away from the corner
        // on one edge to side away on the other. With minSize 900, side is 100, round is 200 and
        // roundSize is 200.
        val roundSize = side*2f
        //left top corun arc

        canvas.drawArc(RectF(f.left, f.top, f.left + roundSize, f.top + roundSize).normalize(), 180f, 90f, false, paint)
        // Bottom and right corner boxes are built with reversed edges, so normalize orders them
        // before drawArc uses them.
        canvas.drawArc(RectF(f.left, f.bottom, f.left + roundSize, f.bottom - roundSize).normalize(), 90f, 90f, false, paint)
        canvas.drawArc(RectF(f.right, f.top, f.right - roundSize, f.top + roundSize).normalize(), 270f, 90f, false, paint)
        canvas.drawArc(RectF(f.right, f.bottom, f.right - roundSize, f.bottom - roundSize).normalize(), 0f, 90f, false, paint)
        // Straight pieces extend each arc from side to round along the edge. Because round is
        // twice side, each piece is side long.
        canvas.drawLine(f.left + side, f.top, f.left + round, f.top, paint)
        canvas.drawLine(f.right - side, f.top, f.right - round, f.top, paint)

        canvas.drawLine(f.left + side, f.bottom, f.left + round, f.bottom, paint)
        canvas.drawLine(f.right - side, f.bottom, f.right - round, f.bottom, paint)

        canvas.drawLine(f.left, f.top + side, f.left, f.top + round, paint)
        canvas.drawLine(f.right, f.top + side, f.right, f.top + round, paint)

        canvas.drawLine(f.left, f.bottom - side, f.left, f.bottom - round, paint)
        canvas.drawLine(f.right, f.bottom - side, f.right, f.bottom - round, paint)

    }

    override fun setAlpha(alpha: Int) {

    }

    override fun setColorFilter(colorFilter: ColorFilter?) {

    }

    override fun getOpacity(): Int {
        return PixelFormat.UNKNOWN
    }

}
