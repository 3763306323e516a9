/*
 * Turns single taps into mesh anchors. Each tap point is appended to the shared anchors list. When
 * vertices, a matrix and at least one path are all available, MashApplierThread.applyPaths is then
 * run over the vertices with every anchor and path.
 */
package com.torvirex.Camly.ui.edit.view.design

import android.content.Context
import android.graphics.Matrix
import android.graphics.Path
import android.graphics.Point
import android.graphics.PointF
import android.util.TypedValue

import com.torvirex.Camly.ui.edit.view.design.mesh_movie.triangulation.MashApplierThread

open class MeshControllerAnchorCreate(private val context: Context,
                                 val anchors: MutableList<PointF>,
                                 private val pathsPointsList: List<Path>) : MeshController(context) {

    /**
     * One millimetre converted to pixels for the display's density.
     */
    private val radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1f, context.resources.displayMetrics)

    // Dragging does not warp; anchors are only added on single tap.
    override fun warp(mVerts: FloatArray, cx: Float, cy: Float, shiftX: Float, shiftY: Float, count: Int, bitmapWidth: Int, bitmapHeight: Int, imageMatrix: Matrix) {

    }

    override fun warpSingleTap(mVerts: FloatArray?, cx: Int, cy: Int, count: Int, bitmapWidth: Int, bitmapHeight: Int, imageMatrix: Matrix?) {
        // Appended before applyPaths so the new tap takes part; the caller's list is changed in
        // place.
        anchors.add(PointF(cx.toFloat(), cy.toFloat()))
        if(mVerts != null && imageMatrix != null && pathsPointsList.size > 0){
            MashApplierThread.applyPaths(mVerts, count, Point(bitmapWidth, bitmapHeight), imageMatrix, anchors, pathsPointsList)
        }
    }
}
