/*
 * Deletes the drawn path nearest to a tap when it lies within a 5 mm radius, then reapplies the
 * mesh from the shared anchor and path lists. Anchors are never removed here, only passed through
 * to MashApplierThread.applyPaths. Unlike the object-removal mode, the mesh is reapplied after
 * every tap, even when nothing was deleted. The private distance helper is local to this file and
 * samples each path to find its nearest point.
 */
package com.torvirex.Camly.ui.edit.view.design.mesh_movie.triangulation

import android.content.Context
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.PointF
import android.util.TypedValue

import com.torvirex.Camly.ui.edit.view.design.MeshController

import kotlin.math.max
import kotlin.math.sqrt

open class MeshControllerPathRemove(
    private val context: Context,
    private val anchors: MutableList<PointF>,
    private val pathsPointsList: MutableList<Path?>
) :
    MeshController(context!!) {
    /**
     * Hit radius in pixels for five physical millimetres at the display's density.
     */
    private val radius = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_MM,
        5f, context.resources.displayMetrics
    )

    private val paint: Paint = Paint().apply {
        color = Color.RED
        strokeWidth = 5f
        strokeCap = Paint.Cap.ROUND
        style = Paint.Style.STROKE
    }

    /**
     * Empty, so drag events change nothing in this mode.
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
        var minDistancePath = -1f
        var nearPath: Path? = null
        // Same nearest-path search as object removal: the first path seeds the minimum and a
        // strict comparison keeps the earliest of equally near paths; the -1f start is overwritten
        // whenever the list is non-empty.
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

        // delete path
        if (distance(nearPath, PointF(cx.toFloat(), cy.toFloat())) < radius) {
            pathsPointsList.remove(nearPath)
        }

        // Runs unconditionally, so mVerts is rebuilt from the current lists on every tap.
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
        // The interval is length/64 with a floor of 3: length 320 gives 5, while length 120 gives
        // 3 instead of 1.875.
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

            // Missing points or an empty sample set give null here, which the elvis below maps to
            // Float.MAX_VALUE.
            distances.minOrNull()?.toFloat()
        }
    } ?: Float.MAX_VALUE
}
