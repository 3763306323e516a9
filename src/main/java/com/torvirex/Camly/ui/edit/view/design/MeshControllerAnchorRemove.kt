/*
 * Removes the anchor nearest a tap and then rebuilds the mesh from the anchors and paths that
 * remain. The two lists are held by reference, so a removal is seen by every other holder of the
 * same list object. warpSingleTap finds the closest anchor and tests it against a millimetre
 * radius rescaled through the inverse image matrix. Only after that does it hand the vertices,
 * bitmap size, matrix and lists to MashApplierThread.applyPaths.
 */
package com.torvirex.Camly.ui.edit.view.design

import android.content.Context
import android.graphics.Matrix
import android.graphics.Path
import android.graphics.Point
import android.graphics.PointF
import android.util.TypedValue

import com.torvirex.Camly.ui.edit.view.design.mesh_movie.triangulation.MashApplierThread
import kotlin.math.sqrt

class MeshControllerAnchorRemove(private val context: Context,
                                 val anchors: MutableList<PointF>,
                                 private val pathsPointsList: MutableList<Path>) : MeshController(context) {
    private val radius: Float =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 5f, context.resources.displayMetrics)

    override fun warp(mVerts: FloatArray, cx: Float, cy: Float, shiftX: Float, shiftY: Float, count: Int,
                      bitmapWidth: Int, bitmapHeight: Int, imageMatrix: Matrix) {
    }

    override fun warpSingleTap(mVerts: FloatArray?,
                               cx: Int, cy: Int,
                               count: Int,
                               bitmapWidth: Int, bitmapHeight: Int,
                               imageMatrix: Matrix?) {

        // the anchor nearest to the tap is removed when it lies within the radius
        val anchor = anchors.minBy {
            // The key for minBy is the straight-line distance from each anchor to the tap point.
            val diffX = it.x - cx
            val diffY = it.y - cy
            sqrt((diffX * diffX + diffY * diffY).toDouble())
        }

        // With no anchor the distance becomes Double.MAX_VALUE, so the removal test below cannot
        // pass.
        val distance = if (anchor == null) {
            Double.MAX_VALUE
        } else {
            val diffX = anchor.x - cx
            val diffY = anchor.y - cy
            sqrt((diffX * diffX + diffY * diffY).toDouble())
        }

        val inverse = Matrix()
        // The inverse matrix rescales the screen radius: an image shown at 2x turns a 60 px radius
        // into 30. A null or non-invertible matrix keeps the radius as it is.
        val hitRadius = if (imageMatrix != null && imageMatrix.invert(inverse)) inverse.mapRadius(radius) else radius
        if(distance < hitRadius){
            anchors.remove(anchor)
        }


        // The mesh is rebuilt only when there is a vertex array, a matrix and at least one path.
        // Otherwise the anchor list still changes, but mVerts keeps its earlier values.
        if (mVerts != null
                && imageMatrix != null) {
            if (pathsPointsList.size > 0) {
                MashApplierThread.applyPaths(
                    mVerts,
                    count,
                    Point(bitmapWidth, bitmapHeight),
                    imageMatrix,
                    anchors,
                    pathsPointsList)
            }
        }
    }
}
