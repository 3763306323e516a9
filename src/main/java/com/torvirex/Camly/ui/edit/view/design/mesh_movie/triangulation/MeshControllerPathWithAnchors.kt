/*
 * Records a freehand stroke from drag events and, on tap, adds it to the shared path list and
 * reapplies the mesh. warp grows the in-progress path, onDraw paints it, and warpSingleTap commits
 * it and clears the field so the next drag starts a fresh path.
 */
package com.torvirex.Camly.ui.edit.view.design.mesh_movie.triangulation

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.PointF

import com.torvirex.Camly.ui.edit.view.design.MeshController

open class MeshControllerPathWithAnchors(
    private val context: Context,
    private val anchors: MutableList<PointF>,
    private val pathsPointsList: MutableList<Path?>
) :
    MeshController(context!!) {
    /**
     * Paint to draw the path being drawn
     */
    private val paint: Paint = Paint().apply {
        color = Color.RED
        strokeWidth = 5f
        strokeCap = Paint.Cap.ROUND
        style = Paint.Style.STROKE
    }
    /**
     * The in-progress stroke; null means no drag has arrived since the last commit.
     */
    private var pathPoints: Path? = null

    /**
     * Draws nothing once warpSingleTap has cleared pathPoints.
     */
    fun onDraw(canvas: Canvas) {
        pathPoints?.let {
            canvas.drawPath(it, paint)
        }
    }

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
        // The first drag point opens a subpath with moveTo and later points add straight segments,
        // so the stroke is a polyline through each reported position.
        if (pathPoints == null) {
            pathPoints = Path()
            pathPoints?.moveTo(cx, cy)
        } else {
            pathPoints?.lineTo(cx, cy)
        }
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
        // A tap with no preceding drag adds nothing but still reapplies the mesh.
        if (pathPoints != null) {
            pathsPointsList.add(pathPoints)
        }

        MashApplierThread.applyPaths(
            mVerts,
            count,
            Point(bitmapWidth, bitmapHeight),
            imageMatrix,
            anchors,
            pathsPointsList.filterNotNull()
        )
        // Only the field is cleared; the committed Path object in pathsPointsList is not reset, so
        // it stays intact for later mesh rebuilds.
        pathPoints = null
    }
}
