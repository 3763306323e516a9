/*
 * Locks the triangles around each touch point in a triangulation of the anchors plus that point,
 * and adds them to the mask without inverting.
 */
package com.torvirex.Camly.ui.edit.view.design.mesh_movie.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF

import com.torvirex.Camly.ui.edit.view.design.mesh_movie.triangulation.getTriangleObjects

class MashLockMaskGenerator2: MashLockMaskGenerator() {

    val paint = Paint()

    override fun addPoint(
        touchPoint: PointF,
        bitmapOrigSize: Point,
        anchors: List<PointF>
    ) {
        // bitmapTemp now holds only this point's opaque triangles, and unlike in the base class it
        // is merged without inversion.
        createBitmapLock(touchPoint, bitmapOrigSize, anchors, bitmapTemp)
        Canvas(bitmapMask).drawBitmap(bitmapTemp, 0f, 0f, paint)
    }

    override fun createBitmapLock(
        touchPoint: PointF,
        bitmapOrigSize: Point,
        anchors: List<PointF>,
        bitmapTemp: Bitmap
    ) {
        val points = ArrayList(anchors).apply {
            this@apply.add(touchPoint)
        }
        val mainTriangles = getTriangleObjects(points, bitmapOrigSize)
        // PointF equality compares coordinates, so this keeps the triangles that have the touch
        // point as a vertex.
        val neighborTriangles = mainTriangles.filter { triangle -> triangle.pointA == touchPoint || triangle.pointB == touchPoint || triangle.pointC == touchPoint }
        drawTrianglesToMaskBitmap(bitmapOrigSize, bitmapTemp, neighborTriangles)
    }
}
