/*
 * Turns a list of drawn paths into a warped 101 by 101 vertex grid over an image. For each path,
 * points are sampled along it and a lock mask is built from those points and the anchors.
 * MeshController then drags the grid along each consecutive point pair, and the new positions are
 * pulled back toward the previous ones as far as the mask says. Paths apply in order, each on top
 * of the last, and the finished grid is copied into the caller's array. A shared AtomicBoolean
 * lets another thread stop the work between steps, and a companion setting picks which mask
 * generator is used.
 */
package com.torvirex.Camly.ui.edit.view.design.mesh_movie.triangulation

import android.content.Context
import android.graphics.PointF
import android.graphics.Rect

import com.torvirex.Camly.BaseApplication
import com.torvirex.Camly.ui.edit.view.design.MeshController
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.MeshPresenter.Companion.HEIGHT
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.MeshPresenter.Companion.WIDTH
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.times
import com.torvirex.Camly.ui.edit.view.design.mesh_movie.utils.MashLockMaskGenerator
import com.torvirex.Camly.ui.edit.view.design.mesh_movie.utils.MashLockMaskGenerator2
import com.torvirex.Camly.ui.edit.view.design.mesh_movie.utils.MashLockMaskGeneratorTriangle

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.max
import kotlin.math.min

/**
 * cancelSignal is only read here, and whoever holds the same AtomicBoolean sets it to end a run
 * early. A cancelled run returns before the final copy, so the output array keeps its old
 * contents.
 */
class MashApplier(val cancelSignal: AtomicBoolean = AtomicBoolean(false)) {

    /**
     * mVertsIn is only written, never read, because the warp always starts from a fresh
     * undistorted grid. The generator is cleared for each path but not recycled here.
     */
    fun applyPaths(
        mVertsIn: FloatArray,
        count: Int,
        bitmapOrigSize: android.graphics.Point,
        imageMatrix: android.graphics.Matrix,
        anchorsIn: List<PointF>,
        pathsPointsListIn: List<android.graphics.Path>,
        mashLockMaskGenerator: MashLockMaskGenerator
    ) {
        if (cancelSignal.get()) return

        val controller = MeshController(BaseApplication.getInstance() as Context)
        controller.setPullForce(1f/8f)

        // The sampling step and the warp radius scale with the larger image side: for a 1280x720
        // image, points are 20 px apart and the radius is 640.
        val uvBitmapRes = Math.max(bitmapOrigSize.x, bitmapOrigSize.y)
        // Two separate grids are needed because beforeVerts keeps the positions from before the
        // current path, so the mask can blend against them.
        var beforeVerts = createOrigVerts(bitmapOrigSize)
        var verts = createOrigVerts(bitmapOrigSize)

        val anchors = ArrayList(anchorsIn)
        val pathsPointsList = ArrayList(pathsPointsListIn)
        for (path in pathsPointsList) {
            if (cancelSignal.get()) return
            val points = path.getPoints((1f*uvBitmapRes)/64f)

            mashLockMaskGenerator.clear()
            for (point in points) {
                if (cancelSignal.get()) return
                mashLockMaskGenerator.addPoint(point, bitmapOrigSize, anchors)
            }
            val mask = mashLockMaskGenerator.getMask()
            if (cancelSignal.get()) return

            // Each step drags the grid by first minus second, so a path with N points yields N-1
            // warps. A one-point path warps nothing but is still stabilised.
            for (pointsPair in points.zipWithNext()) {
                controller.warp(verts,
                    pointsPair.first.x,
                    pointsPair.first.y,
                    pointsPair.first.x - pointsPair.second.x,
                    pointsPair.first.y - pointsPair.second.y,
                    count,
                    bitmapOrigSize.x,
                    bitmapOrigSize.y,
                    imageMatrix,
                    (1f*uvBitmapRes)/2f
                )
            }
            // Stabilising compares against the grid from before this path. The result is then
            // cloned so the next path's baseline does not share an array with verts, which keeps
            // changing.
            stabilifyByMask(beforeVerts, verts, bitmapOrigSize, mask)
            beforeVerts = verts.clone()
        }
        verts.copyInto(mVertsIn)
        return
    }

    fun applyPaths_(
        mVerts: FloatArray,
        count: Int,
        bitmapOrigSize: android.graphics.Point,
        imageMatrix: android.graphics.Matrix,
        anchors: List<PointF>,
        pathsPointsList: List<android.graphics.Path>
    ) {
        val generator = createMeshLockGenerator(anchors, bitmapOrigSize)
        applyPaths(mVerts,
            count,
            bitmapOrigSize,
            imageMatrix,
            anchors,
            pathsPointsList,
            generator
        )
        // The generator is recycled after applyPaths returns, including when that call returned
        // early on cancel.
        generator.recycle()
    }

    fun createMeshLockGenerator(
        anchors: List<PointF>,
        bitmapOrigSize: android.graphics.Point
    ): MashLockMaskGenerator {
        // triangulationAlgorithm is shared by every instance, so incTriangulationAlgorithm changes
        // the next generator created anywhere. Only mode 1 uses the anchors, building triangles
        // from them.
        return when(triangulationAlgorithm) {
            0 -> MashLockMaskGenerator()
            1 -> MashLockMaskGeneratorTriangle(getTriangleObjects(anchors, bitmapOrigSize))
            2 -> MashLockMaskGenerator2()
            else -> MashLockMaskGenerator()
        }
    }

    /**
     * Limits each vertex's move since mVertsBefore to at most distance while keeping its
     * direction: a move of (6, 8), length 10, with distance 5 is scaled by 0.5 to (3, 4). Rows are
     * taken as WIDTH + 1 vertices wide.
     */
    private fun stabilifyClampMaxDistane(mVertsBefore: FloatArray, mVertsAfter: FloatArray, distance: Float) {
        val rect = Rect(0, 0, WIDTH - 1, HEIGHT - 1)
        val mVertsAfterWidth = WIDTH

        rect.left = max(rect.left, 0)
        rect.right = min(rect.right, WIDTH - 1)
        rect.top = max(rect.top, 0)
        rect.bottom = min(rect.bottom, HEIGHT - 1)

        for (i in rect.left..rect.right)
            for (j in rect.top..rect.bottom) {
                val indexBase = 2 * (j * (mVertsAfterWidth + 1) + i)
                val mVerts0 = mVertsAfter[indexBase + 0]
                val mVerts1 = mVertsAfter[indexBase + 1]

                val curr0 = mVertsBefore[indexBase + 0]
                val curr1 = mVertsBefore[indexBase + 1]

                val currVect = PointF(mVerts0 - curr0, mVerts1 - curr1)
                val currVectLength = currVect.length()

                if (currVectLength > distance) {
                    currVect.times(distance / currVectLength)!!.also {
                        mVertsAfter[indexBase + 0] = curr0 + it.x
                        mVertsAfter[indexBase + 1] = curr1 + it.y
                    }
                }
            }
    }

    fun createOrigVerts(bitmapOrigSize: android.graphics.Point): FloatArray {
        // 20402 floats hold 101 x 101 vertices with an x and a y each, matching the 0..100 loops
        // in resetVertsToOrig.
        return resetVertsToOrig(FloatArray(20402), bitmapOrigSize)
    }

    fun resetVertsToOrig(array: FloatArray, bitmapOrigSize: android.graphics.Point): FloatArray {
        var index = 0
        val w = bitmapOrigSize.x.toFloat()
        val h = bitmapOrigSize.y.toFloat()

        // Fills the grid row by row, spacing points evenly from 0 to the full size inclusive: for
        // a 1000 x 500 image, vertex x=10, y=20 lands at (100, 100).
        for (y in 0..100) {
            val fy = h * y / 100

            for (x in 0..100) {
                val fx = w * x / 100

                array[index++] = fx
                array[index++] = fy
            }
        }

        return array
    }

    companion object {
        /**
         * Cycles 0, 1, 2 and back to 0, stepping through the three generator kinds.
         */
        fun incTriangulationAlgorithm() {
            triangulationAlgorithm++
            if (triangulationAlgorithm >= 3) triangulationAlgorithm = 0
        }

        /**
         * Starts at 1, the triangle-based generator.
         */
        var triangulationAlgorithm = 1
    }
}
