/*
 * Draws a background bitmap behind the image of a BorderImageView, under that view's current image
 * matrix. The bitmap starts as a plain white 1000x1000 square and can be replaced through
 * bgBitmap. onDraw clips to the image's on-screen rectangle, and also to the crop area once
 * cropping is disabled, so the background never spills past the photo.
 */
package com.torvirex.Camly.ui.edit.view.borders.controlers

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF

import com.torvirex.Camly.ui.edit.view.borders.BorderImageView

class BackgroundController(val imageView: BorderImageView) {

    val paint = Paint().apply {
        isAntiAlias = true
        isFilterBitmap = true
        isDither = true
    }

    /**
     * Default background: a 1000x1000 ARGB_8888 bitmap filled white. Callers may assign another
     * bitmap or null here.
     */
    var bgBitmap: Bitmap? =  Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888)?.also {
        val canvas = Canvas(it)
        val rect = Rect(0, 0, 1000, 1000)

        val paint = Paint()
        paint.color = Color.WHITE

        canvas.drawRect(rect, paint)
    }

    fun onDraw(canvas: Canvas?) {
        // A null or recycled bitmap makes the whole draw a no-op, so a bitmap recycled elsewhere
        // cannot crash drawing.
        if (canvas == null || this.bgBitmap == null || bgBitmap!!.isRecycled) {
            return
        }

        val drawableBounds = imageView.drawable.bounds
        val bounds = RectF(drawableBounds)
        val imageRect = RectF(bounds)
        // Maps the drawable's intrinsic bounds through the image matrix, giving the rectangle the
        // photo occupies in view coordinates.
        imageView.imageMatrix?.mapRect(imageRect)

        canvas.save()

        canvas.clipRect(imageRect)

        // While cropping is finished, keep the background inside the crop area
        val cropView = imageView.baseView?.cropPresenter?.photoCropView?.cropView
        if (cropView != null && !cropView.isEnabled) {
            val rect = cropView.areaView?.actualRectCopy
            if (rect != null)
                canvas.clipRect(rect)
        }

        // Applied after clipping, so the bitmap is drawn at its origin in drawable coordinates
        // while the clips stay in view coordinates.
        canvas.concat(imageView.imageMatrix)

        canvas.drawBitmap(bgBitmap, 0f, 0f, paint)

        // Pairs with save() so the clips and matrix do not leak into later drawing on the same
        // canvas.
        canvas.restore()
    }
}
