/*
 * Paints a solid colour rectangle behind the double-exposure image, over the drawable's on-screen
 * bounds, or over the crop area when the crop view is disabled. It also holds a background bitmap,
 * and its canvas is rebuilt whenever the bitmap is replaced; init starts with a white 1000x1000
 * bitmap.
 */
package com.torvirex.Camly.ui.edit.view.doubleExposure.controlers

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import com.torvirex.Camly.ui.edit.view.doubleExposure.DoubleExposureImageView

class BackgroundController(val imageView: DoubleExposureImageView) {

    var bgBitmapCanvas: Canvas? = null
        private set

    var bgBitmap: Bitmap? = null
        set(value) {
            // Keeps the canvas paired with the bitmap; a null bitmap gives a null canvas.
            field = value
            bgBitmapCanvas = value?.let {
                Canvas(it)
            }
        }

    val paint = Paint().apply {
        isAntiAlias = true
        isFilterBitmap = true
    }

    init {

        bgBitmap = Bitmap.createBitmap( 1000,  1000, Bitmap.Config.ARGB_8888)?.also {
            Canvas(it).also { c ->
                c.drawRect(Rect(0,0, 1000, 1000), Paint().apply {
                    color = Color.WHITE
                })
            }
        }
    }

    fun onDraw(canvas: Canvas?) {
        // A missing or recycled bitmap skips drawing, although the rectangle itself does not use
        // the bitmap.
        if (canvas != null && bgBitmap != null && bgBitmap?.isRecycled == false)  {
            // Drawable bounds are mapped to view coordinates, e.g. a scale-0.5 matrix turns
            // 0,0,1000,1000 into 0,0,500,500.
            var rect = RectF(imageView.drawable.bounds)
            imageView.imageMatrix?.mapRect(rect)

            // A disabled crop view means its area defines the visible region
            rect = imageView.baseView
                    ?.cropPresenter
                    ?.photoCropView
                    ?.cropView
                    ?.takeIf { !it.isEnabled }
                    ?.areaView
                    ?.getActualRectCopy()
                    ?:rect

            paint.style = Paint.Style.FILL
            // Falls back to white when no background presenter or colour is available.
            paint.color = imageView.baseView?.backgroundPresenter?.backgroundTypeColor ?: Color.WHITE

            canvas.drawRect(rect, paint)
        }
    }
}
