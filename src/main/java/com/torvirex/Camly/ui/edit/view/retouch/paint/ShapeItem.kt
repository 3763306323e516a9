package com.torvirex.Camly.ui.edit.view.retouch.paint

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent

/**
 * Base for shapes spanned by a drag: the first touch fixes one corner at (x, y), and each later
 * touch moves the opposite corner. rectNormal keeps an edge-ordered copy, which subclasses draw
 * with the red stroke paint.
 */
abstract class ShapeItem(var rect: RectF? = null): DrawableItem {

    var rectNormal: RectF? = null

    val paint = Paint().apply {
        color = Color.RED
        style = Paint.Style.STROKE
        strokeWidth = 10f
    }

    override fun drawTail(canvas: Canvas) = super.drawTail(canvas)

    override fun onTouch(x: Float, y: Float, dx: Float, dy: Float, pressure: Float?, tiltAngle: Float?, orientationAngle: Float?, e2: MotionEvent) {
        rect = rect?: RectF(x, y, x, y)
        rect?.right = x
        rect?.bottom = y
        rectNormal = rect?.toNormalRect()
    }
}
