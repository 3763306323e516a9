/*
 * Sets the contract for a stroke that receives touch points and draws itself. By default,
 * `drawTail` wipes the canvas and redraws the whole item.
 */
package com.torvirex.Camly.ui.edit.view.retouch.paint

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.MotionEvent

interface DrawableItem {

    fun onTouch(
        x: Float,
        y: Float,
        dx: Float,
        dy: Float,
        pressure: Float?,
        tiltAngle: Float?,
        orientationAngle: Float?,
        e2: MotionEvent
    )

    fun draw(canvas: Canvas)
    fun drawTail(canvas: Canvas) {
        // CLEAR sets every pixel, alpha included, to zero.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        draw(canvas)
    }
}
