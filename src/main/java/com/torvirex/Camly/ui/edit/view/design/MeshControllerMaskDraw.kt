/*
 * Paints a filled circle into a mask bitmap at each touch, acting as a brush whose size is set in
 * screen millimetres. A drag (warp) and a tap (warpSingleTap) go through the same drawing code; a
 * drag first truncates its float position to whole pixels. Each circle is mapped from the
 * bitmapWidth x bitmapHeight space onto the mask's own size, so the mask may differ in resolution
 * from the image. Subclasses change only the protected paint.
 */
package com.torvirex.Camly.ui.edit.view.design

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.util.TypedValue

open class MeshControllerMaskDraw(private val context: Context, private val bitmapMask: Bitmap) : MeshController(context) {

    /**
     * Shared brush paint; the eraser subclass gives it a transfer mode, and every circle drawn
     * through it follows that mode.
     */
    protected val paint: Paint = Paint().apply {
        isFilterBitmap = true
        isAntiAlias = true
        isDither = true
        color = Color.BLUE
    }

    /**
     * Created on first draw and bound to bitmapMask from then on, so strokes build up in that
     * bitmap.
     */
    private val canvas: Canvas by lazy {
        Canvas(bitmapMask)
    }
    private val radius: Float =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 5f, context.resources.displayMetrics)

    override fun warp(mVerts: FloatArray, cx: Float, cy: Float, shiftX: Float, shiftY: Float, count: Int,
                      bitmapWidth: Int, bitmapHeight: Int, imageMatrix: Matrix) {
        warpSingleTap(mVerts, cx.toInt(), cy.toInt(), count, bitmapWidth, bitmapHeight, imageMatrix)
    }

    override fun warpSingleTap(mVerts: FloatArray?,
                               cx: Int, cy: Int,
                               count: Int,
                               bitmapWidth: Int, bitmapHeight: Int,
                               imageMatrix: Matrix?) {
        if(bitmapMask == null || bitmapMask.isRecycled
                || imageMatrix == null
                || mVerts == null){
            return
        }

        val widthCanvas = Math.min(bitmapWidth, bitmapHeight) / 2

        val invertMatrix = Matrix()
        Matrix(imageMatrix).invert(invertMatrix)

        // The radius is taken into the space before imageMatrix, so the brush keeps its on-screen
        // size at any zoom.
        val mapRadius = invertMatrix.mapRadius(radius)

        val src = RectF(0f, 0f, bitmapWidth.toFloat(), bitmapHeight.toFloat())
        val dst = RectF(0f, 0f, bitmapMask.width.toFloat(), bitmapMask.height.toFloat())

        val mapMatrix = Matrix()
        // FILL scales each axis on its own. For example, a 2000x1000 image mapped onto a 500x500
        // mask scales x by 0.25 and y by 0.5, so the circle lands as an ellipse.
        mapMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL)

        // save and restore stop the mapping from piling up on this long-lived canvas across calls.
        canvas.save()
        canvas.concat(mapMatrix)
        canvas.drawCircle(cx.toFloat(), cy.toFloat(), mapRadius, paint)
        canvas.restore()
    }
}
