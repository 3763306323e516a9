package com.torvirex.Camly.ui.edit.view.retouch.paint

import android.graphics.Canvas

/**
 * Strokes the edge-ordered rectangle; draws nothing before the first touch.
 */
class RectItem: ShapeItem() {

    override fun draw(canvas: Canvas) {
        rectNormal?.let { canvas.drawRect(it, paint) }
    }
}
