package com.torvirex.Camly.ui.edit.view.borders

import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.invert
import com.torvirex.Camly.utils.UtilsRect
import org.telegram.ui.Components.Crop.CropView

fun CropView.getCropAreaAtBitmap(): RectF {
    // Without a drawable both sizes fall to 0, giving an empty rect.
    val width = imageView?.drawable?.intrinsicWidth?.toFloat() ?: 0f
    val height = imageView?.drawable?.intrinsicHeight?.toFloat() ?: 0f
    val originRect = RectF(0f, 0f, width, height)

    val rt = RectF(originRect)

    val points: Array<Array<PointF>>? = resultPointsTransform
    // With no transform points, the full bitmap rect is returned.
    if (points != null) {
// Wrap bitmap to current crop area
        val m = Matrix()
        m.setRectToRect(
            originRect, RectF(
                points[0][0].x,
                points[0][0].y,
                points[0][2].x,
                points[0][2].y
            ),
            Matrix.ScaleToFit.FILL
        )

// Wrap using main transformation
        val m2 = UtilsRect.getMatrixPolyToPoly(points[0], points[1])

        m.mapRect(rt)
        // Apply m before m2; mapRect keeps only axis-aligned bounds, so a rotated quad widens the
        // rect.
        m2.mapRect(rt)

// Map the transformed area back into bitmap coordinates
        m.invert().mapRect(rt)
    }


    return rt
}
