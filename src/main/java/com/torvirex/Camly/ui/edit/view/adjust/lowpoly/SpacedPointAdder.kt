package com.torvirex.Camly.ui.edit.view.adjust.lowpoly

import android.graphics.PointF
import android.graphics.RectF

class SpacedPointAdder(val facesRects: List<RectF?>?, val maxDistanceFace: Float, val maxDistanceImage: Float) : (MutableList<PointF>, Int, Int) -> Unit {
    // Adds (x, y) only when no existing point lies closer than the limit for its region (face or rest of image)
    override fun invoke(points: MutableList<PointF>, x: Int, y: Int) {
        // The first face rect containing the point wins; a null list or null entries fall back to
        // the image limit.
        val insideFace = facesRects?.firstOrNull { rect -> rect != null && rect.contains(x.toFloat(), y.toFloat()) }
        val distanceRule = if (insideFace != null) (maxDistanceFace) else (maxDistanceImage)

        var nearPoint = points.firstOrNull { point ->
            val dx = point.x - x.toFloat()
            val dy = point.y - y.toFloat()
            // Strict less-than, so a point exactly at the limit distance is still added.
            Math.sqrt((dx * dx + dy * dy).toDouble()) < distanceRule
        }

        if (nearPoint == null) {
            points.add(PointF(x.toFloat(), y.toFloat()))
        }
    }
}
