package com.torvirex.Camly.ui.edit.view.retouch.paint

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent

/**
 * Records a stroke as straight segments: each touch appends a LineItem from (x, y) to (x+dx, y+dy)
 * carrying the event's pressure and this item's one green 20 px paint, and draw paints the
 * segments in the order they arrived.
 */
open class PathItem(val lines: MutableList<LineItem> = arrayListOf()): DrawableItem {

    val paint = Paint().apply {
        isAntiAlias = true
        color = Color.GREEN
        style = Paint.Style.STROKE
        strokeWidth = 20f
    }

    override fun draw(canvas: Canvas) {
        lines.forEach { it.draw(canvas) }
    }
    override fun drawTail(canvas: Canvas) = super.drawTail(canvas)

    override fun onTouch(x: Float, y: Float, dx: Float, dy: Float, pressure: Float?, tiltAngle: Float?, orientationAngle: Float?, e2: MotionEvent) {
        lines.add(LineItem(x, y, x+dx, y+dy, e2.pressure, paint))
    }
}
