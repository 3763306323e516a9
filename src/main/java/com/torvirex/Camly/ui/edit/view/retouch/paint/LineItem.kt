/*
 * Draws one segment with the paint's stroke width scaled by pressure, for example 10 × 0.5 = 5.
 * The width is restored afterwards so the shared Paint is left unchanged.
 */
package com.torvirex.Camly.ui.edit.view.retouch.paint

import android.graphics.Canvas
import android.graphics.Paint

class LineItem(
    val x1: Float,
    val y1: Float,
    val x2: Float,
    val y2: Float,
    val pressure: Float,
    val paint: Paint
) {
    fun draw(canvas: Canvas) {
        val getStrokeWidth = paint.strokeWidth
        paint.strokeWidth = getStrokeWidth * pressure
        canvas.drawLine(x1, y1, x2, y2, paint)
        paint.strokeWidth = getStrokeWidth
    }
}
