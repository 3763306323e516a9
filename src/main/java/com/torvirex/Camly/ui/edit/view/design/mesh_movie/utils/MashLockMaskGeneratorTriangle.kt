/*
 * Uses the fixed anchor triangles, minus any that contain the touch point, as each point's layer;
 * anchors and the lock radius go unused.
 */
package com.torvirex.Camly.ui.edit.view.design.mesh_movie.utils

import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.PointF

class MashLockMaskGeneratorTriangle(val anchorTriangles: List<Triangle>): MashLockMaskGenerator() {

    override fun createBitmapLock(
        touchPoint: PointF,
        bitmapOrigSize: Point,
        anchors: List<PointF>,
        bitmapTemp: Bitmap
    ) {
        val touchedTriangles = anchorTriangles.filterNot { it.isPointInTriangle(touchPoint) }
        drawTrianglesToMaskBitmap(bitmapOrigSize, bitmapTemp, touchedTriangles)
    }
}
