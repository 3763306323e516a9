/*
 * Draws a blue straight line from the rect's (left, top) corner to its (right, bottom) corner, and
 * draws nothing while rect is null.
 */
package com.torvirex.Camly.ui.edit.view.retouch.paint

import android.graphics.Canvas
import android.graphics.Color

class ArrowItem : ShapeItem() {

    init {
        paint.apply {
            color = Color.BLUE
        }
    }

    override fun draw(canvas: Canvas) {
        rect?.let {
            canvas.drawLine(it.left, it.top, it.right, it.bottom, paint)
        }
    }
}
