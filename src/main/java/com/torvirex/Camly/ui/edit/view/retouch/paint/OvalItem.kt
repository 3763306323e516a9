/*
 * Draws the oval inscribed in `rectNormal` as a full 360° arc, and draws nothing while that
 * rectangle is null.
 */
package com.torvirex.Camly.ui.edit.view.retouch.paint

import android.graphics.Canvas

class OvalItem : ShapeItem() {

    override fun draw(canvas: Canvas) {
        rectNormal?.also {
            canvas.drawArc(it, 0f, 360f, false, paint)
        }
    }
}
