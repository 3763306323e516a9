/*
 * Builds a soft-edged alpha mask from touch points at a fixed 100×100 resolution, using three
 * reusable ALPHA_8 bitmaps. Each addPoint call renders one touch's lock triangles into bitmapTemp
 * through the overridable createBitmapLock and drawTrianglesToMaskBitmap. It then merges that
 * layer into bitmapMask, so points accumulate until clear. getMask reuses bitmapTemp as scratch to
 * blur bitmapMask, then sharpens its alpha into bitmapExternalBlured and returns that shared
 * bitmap. Subclasses change which triangles are drawn and how they are merged.
 */
package com.torvirex.Camly.ui.edit.view.design.mesh_movie.utils

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.RectF

import com.torvirex.Camly.ui.edit.view.retouch.inpaint.recycleSafe

open class MashLockMaskGenerator() {

    /**
     * Accumulated mask of all added points; each point's layer is merged in with source-over, so
     * alpha only grows until clear.
     */
    internal var bitmapMask: Bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ALPHA_8)
    /**
     * Scratch bitmap that holds one point's triangles during addPoint and the blurred mask during
     * getMask; each of those calls overwrites it.
     */
    internal var bitmapTemp: Bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ALPHA_8)
    /**
     * Output of getMask, returned as is, so callers get this same instance, which the next getMask
     * overwrites and recycle frees.
     */
    internal var bitmapExternalBlured: Bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ALPHA_8)
    init {
        Canvas(bitmapMask).drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        Canvas(bitmapTemp).drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        Canvas(bitmapExternalBlured).drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
    }

    open fun addPoint(touchPoint: PointF, bitmapOrigSize: Point, anchors: List<PointF>) {
        createBitmapLock(touchPoint, bitmapOrigSize, anchors, bitmapTemp)

        val pFill = Paint()
        // SRC_OUT keeps white only where the triangles left alpha zero, which inverts the layer:
        // triangle pixels turn transparent and everything else turns opaque.
        Canvas(bitmapTemp).drawColor(Color.WHITE, PorterDuff.Mode.SRC_OUT)
        // Default source-over merge, so each call can only add alpha to bitmapMask and never
        // removes it.
        Canvas(bitmapMask).drawBitmap(bitmapTemp, 0f, 0f, pFill)
    }

    fun clear() {
        Canvas(bitmapMask).drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        Canvas(bitmapTemp).drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
    }

    open fun createBitmapLock(touchPoint: PointF, bitmapOrigSize: Point, anchors: List<PointF>, bitmapTemp: Bitmap) {
        // The larger image side becomes the radius, e.g. 1000×500 gives 1000.
        val lockRadius = Math.max(bitmapOrigSize.width, bitmapOrigSize.height).toFloat()
        val triangles = MeshLockBuilder().createLockTrianglesForDot(touchPoint, lockRadius, anchors)
        drawTrianglesToMaskBitmap(bitmapOrigSize, bitmapTemp, triangles)
    }

    fun drawTrianglesToMaskBitmap(bitmapOrigSize: Point, targetBitmap: Bitmap, triangles: List<Triangle>) {
        var matrix = Matrix()
        // Maps image coordinates onto the target's pixels with separate x and y scales, because
        // FILL does not keep the aspect ratio: 1000×500 into 100×100 scales x by 0.1 and y by 0.2.
        matrix.setRectToRect(
                RectF(
                        0f,
                        0f,
                        bitmapOrigSize.width.toFloat(),
                        bitmapOrigSize.height.toFloat()
                ),
                RectF(
                        0f,
                        0f,
                        targetBitmap.width.toFloat(),
                        targetBitmap.height.toFloat()
                ),
                Matrix.ScaleToFit.FILL
        )
        val invertedMatrix = Matrix()
        matrix.invert(invertedMatrix)
        val canvas = Canvas(targetBitmap)
        canvas.save()
        // Clearing first leaves the target holding only this call's triangles.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        canvas.concat(matrix)
        // With antialiasing off, coverage is hard-edged, so pixels are either fully drawn or
        // untouched.
        val paint = Paint().apply {
            this.isAntiAlias = false
            this.isFilterBitmap = false
            this.isDither = false
        }
        for (triangle in triangles) {
            canvas.drawPath(triangle.createPath(), paint)
        }
        canvas.restore()
    }

    fun getMask(): Bitmap {
        val p = Paint()
        // INNER blur softens the mask only on the inside of its shape edges, with a radius of 10
        // on the 100-pixel bitmap.
        p.maskFilter = BlurMaskFilter(10f, BlurMaskFilter.Blur.INNER)
        Canvas(bitmapTemp).drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        Canvas(bitmapTemp).drawBitmap(bitmapMask, 0f, 0f, p)
        p.maskFilter = null
        // Only the alpha row is nonzero: a' = 2a − 255, since the translation is in 0..255. For
        // example, 255 gives 255, 191 gives 127, and 127 or less gives 0, which narrows the
        // blurred edge and cuts its faint part.
        val xrgb =
                floatArrayOf(
                        0f, 0f, 0f, 0f, 0f, 0f,
                        0f, 0f, 0f, 0f, 0f, 0f,
                        0f, 0f, 0f, 0f, 0f, 0f,
                        2.0f, -2 * 127.5f
                )
        p.colorFilter = ColorMatrixColorFilter(xrgb)

        Canvas(bitmapExternalBlured).drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        Canvas(bitmapExternalBlured).drawBitmap(bitmapTemp, 0f, 0f, p)

        return bitmapExternalBlured
    }

    /**
     * Frees all three bitmaps, including the one getMask returned; the instance must not be used
     * afterwards.
     */
    fun recycle() {
        if (bitmapMask != null)
            bitmapMask.recycleSafe()
        if (bitmapTemp != null)
            bitmapTemp.recycleSafe()
        if (bitmapExternalBlured != null)
            bitmapExternalBlured.recycleSafe()
    }
}
