/*
 * Returns the CropView's crop area in bitmap coordinates, or the full bitmap bounds when no
 * transform points exist.
 */
@file:JvmName("DoubleExposureImageViewKt")

package com.torvirex.Camly.ui.edit.view.doubleExposure

import android.graphics.Matrix
import android.graphics.RectF

import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.invert
import com.torvirex.Camly.utils.UtilsRect

import org.telegram.ui.Components.Crop.CropView

fun CropView.getCropAreaAtBitmap(): RectF {
    val bitmapWidth = imageView?.drawable?.intrinsicWidth?.toFloat() ?: 0f
    val bitmapHeight = imageView?.drawable?.intrinsicHeight?.toFloat() ?: 0f

    val src = RectF(0f, 0f, bitmapWidth, bitmapHeight)
    val dst = RectF(src)
    resultPointsTransform?.let { points ->

        val areaMatrix = Matrix().apply {
            // Maps bitmap bounds onto the rectangle spanned by points[0][0] and points[0][2],
            // applies the poly-to-poly transform between the two point sets, then maps back into
            // bitmap space.
            setRectToRect(src, RectF(points[0][0].x, points[0][0].y , points[0][2].x, points[0][2].y), Matrix.ScaleToFit.FILL)
        }
        val m = UtilsRect.getMatrixPolyToPoly(points[0], points[1])
        areaMatrix.mapRect(dst)
        m.mapRect(dst)
        areaMatrix.invert().mapRect(dst)
    }
    return dst
}
