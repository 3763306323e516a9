/*
 * Removes the single anchor or drawn path closest to a tap, then rebuilds the mesh vertices from
 * what is left. warpSingleTap measures the tap against every path, using the file's sampled
 * distance helper, and against every anchor. It picks the nearer of the two winners and deletes it
 * only when it lies within radius. Both lists are the caller's own MutableList objects, so
 * deletions are visible to the caller, while drag input through warp is ignored.
 */
package com.torvirex.Camly.ui.edit.view.design.mesh_movie.triangulation

import android.content.Context
import android.graphics.Matrix
import android.graphics.Path
import android.graphics.Point
import android.graphics.PointF
import android.util.TypedValue

import com.torvirex.Camly.ui.edit.view.design.MeshController

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

open class MeshControllerObjectRemove(
    private val context: Context,
    private val anchors: MutableList<PointF>,
    private val pathsPointsList: MutableList<Path?>
) :
    MeshController(context!!) {
    /**
     * Five millimetres converted to pixels for this display, so the hit area keeps the same
     * physical size across densities; at an xdpi of 160 this is about 31.5 px.
     */
    private val radius = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_MM,
        5f, context.resources.displayMetrics
    )

    /**
     * Empty, so in this mode drag gestures leave the mesh and both lists unchanged.
     */
    override fun warp(
        mVerts: FloatArray,
        cx: Float,
        cy: Float,
        shiftX: Float,
        shiftY: Float,
        count: Int,
        bitmapWidth: Int,
        bitmapHeight: Int,
        imageMatrix: Matrix
    ) {
    }

    override fun warpSingleTap(
        mVerts: FloatArray,
        cx: Int,
        cy: Int,
        count: Int,
        bitmapWidth: Int,
        bitmapHeight: Int,
        imageMatrix: Matrix
    ) {
        // get path near
        var minDistancePath = Float.MAX_VALUE
        var nearPath: Path? = null
        // The first path seeds the minimum and the loop compares strictly, so among equally near
        // paths the earliest wins; a null or pointless path scores Float.MAX_VALUE.
        if (!pathsPointsList.isEmpty()) {
            nearPath = pathsPointsList.get(0)
            minDistancePath =
                distance(nearPath, PointF(cx.toFloat(), cy.toFloat()))
            for (i in 1 until pathsPointsList.size) {
                val path: Path? = pathsPointsList.get(i)
                val distance: Float =
                    distance(path, PointF(cx.toFloat(), cy.toFloat()))
                if (minDistancePath > distance) {
                    minDistancePath = distance
                    nearPath = path
                }
            }
        }

        // get anchors near
        var minDistanceAnchor = Double.MAX_VALUE
        var nearAnchor: PointF? = null
        for (anchor in anchors) {
            val distance = sqrt(
                ((anchor.x - cx) * (anchor.x - cx) + (anchor.y - cy) * (anchor.y - cy)).toDouble()
            )
            // The null check makes the first anchor the starting candidate; with no anchors
            // minDistanceAnchor stays Double.MAX_VALUE, so any measurable path beats it.
            if (nearAnchor == null || minDistanceAnchor > distance) {
                nearAnchor = anchor
                minDistanceAnchor = distance
            }
        }
        val minDistance = min(minDistancePath.toDouble(), minDistanceAnchor)
        // Nothing is deleted or reapplied when the nearest object lies beyond radius; with both
        // lists empty the minimum is Float.MAX_VALUE, so the method returns here.
        if ((minDistance > radius)) return

        // delete anchor / path
        if (minDistancePath < minDistanceAnchor) {
            // remove drops only the first entry equal to nearPath, so one tap deletes at most one
            // object.
            pathsPointsList.remove(nearPath)
        } else {
            anchors.remove(nearAnchor)
        }

        // Recomputes mVerts from the remaining anchors and non-null paths; null entries stay in
        // pathsPointsList and are filtered only for this call.
        MashApplierThread.applyPaths(
            mVerts,
            count,
            Point(bitmapWidth, bitmapHeight),
            imageMatrix,
            anchors,
            pathsPointsList.filterNotNull()
        )
    }
}

// Smallest distance from the point to the sampled points of the path, or Float.MAX_VALUE if unknown
private fun distance(path: Path?, point: PointF?): Float {
    return path?.let {
        val pathLength = it.length()
        val numSamples = 64
        // Aims for about 64 samples but never spaces them closer than 3 units: a 640-long path
        // gives 10, a 90-long one gives 1.40625, raised to 3.
        val interval = max(pathLength / numSamples, 3f)
        it.getPoints(interval)?.let {
            val distances = it.map { pointOnPath ->
                if (point != null && pointOnPath != null) {
                    sqrt(
                        ((pointOnPath.x - point.x) * (pointOnPath.x - point.x) + (pointOnPath.y - point.y) * (pointOnPath.y - point.y)).toDouble()
                    )
                } else {
                    null
                }
            }.filterNotNull()

            // Null sample points or a null point are skipped; if none remain, minOrNull gives
            // null, which the elvis below turns into Float.MAX_VALUE, as it does for a null path
            // or null getPoints result.
            distances.minOrNull()?.toFloat()
        }
    } ?: Float.MAX_VALUE
}
