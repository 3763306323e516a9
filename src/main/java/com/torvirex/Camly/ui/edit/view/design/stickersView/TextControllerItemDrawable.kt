/*
 * Wraps a text controller item as a Drawable that scales the item's imageRect into its bounds and
 * then draws the item's stroked text.
 */
package com.torvirex.Camly.ui.edit.view.design.stickersView

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable

class TextControllerItemDrawable(val textControllerItem: TextControllerItem?) : Drawable() {
    override fun draw(canvas: Canvas) {
        canvas.save()
        // Fits imageRect centered in the bounds and keeps its aspect ratio; for example, a 200×100
        // rect in 100×100 bounds is scaled by 0.5 and shifted down by 25.
        val matrix = Matrix().apply {
            setRectToRect(
                textControllerItem?.imageRect,
                bounds?.run { RectF(this) },
                Matrix.ScaleToFit.CENTER
            )
        }
        canvas.concat(matrix)
        textControllerItem?.drawTextWithStroke(canvas)
        canvas.restore()
    }

    override fun setAlpha(alpha: Int) {}

    override fun setColorFilter(colorFilter: ColorFilter?) {}

    override fun getOpacity(): Int = 0

    override fun getIntrinsicWidth(): Int {
        return textControllerItem?.imageRect?.width()?.toInt() ?: 0
    }

    override fun getIntrinsicHeight(): Int {
        return textControllerItem?.imageRect?.height()?.toInt() ?: 0
    }
}
