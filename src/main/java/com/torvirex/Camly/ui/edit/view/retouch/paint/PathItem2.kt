package com.torvirex.Camly.ui.edit.view.retouch.paint

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent

/**
 * Records a stroke as one Path: the first touch creates it starting at (x, y), and every touch,
 * the first included, adds a line to (x, y). Draw copies alpha (0 to 255) onto the shared paint
 * before stroking, and nothing is drawn before the first touch.
 */
open class PathItem2(var path: Path? = null): DrawableItem {

    val paint = Paint().apply {
        isAntiAlias = true
        color = Color.GREEN
        style = Paint.Style.STROKE
        strokeWidth = 10f
    }

    var alpha: Int = 255

    override fun draw(canvas: Canvas) {
        paint.alpha = alpha
        path?.let { canvas.drawPath(it, paint) }
    }
    override fun drawTail(canvas: Canvas) = super.drawTail(canvas)

    override fun onTouch(x: Float, y: Float, dx: Float, dy: Float, pressure: Float?, tiltAngle: Float?, orientationAngle: Float?, e2: MotionEvent) {
        val pathTmp = path ?: Path().apply { moveTo(x, y) }
        path = pathTmp
        pathTmp.lineTo(x, y)
    }
}
