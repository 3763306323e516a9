/*
 * Keeps a 101 by 101 grid of mesh points in normalized 0..1 coordinates and rewrites the part of
 * it under one face's rectangle with a warp from a MeshController. Setting bitmap builds the
 * unwarped grid and a working copy. update needs face, bitmap and both grids to be set, and
 * otherwise returns without changing anything. Each update replaces the warp inside the rectangle
 * rather than adding to it.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.filters

import android.graphics.Bitmap
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.MeshPresenter
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.MeshController
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.rect
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.toRect
import com.google.android.gms.vision.face.Face
import jp.co.cyberagent.android.gpuimage.GPUImageMeshFilter
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

class FilterMeshPresenter {

    val filter = GPUImageMeshFilter()

    var face: Face? = null
    var bitmap: Bitmap? = null
        set(value) {
            field = value
            // Assigning a non-null bitmap rebuilds both grids and drops every earlier warp;
            // assigning null leaves the grids as they were.
            if (value != null) {
                meshAtBitmapOrig = createMesh(value.width, value.height, 101, 101)
                meshAtBitmap = meshAtBitmapOrig?.copyOf()
            }
        }

    /**
     * Unwarped reference grid; update measures every offset against it.
     */
    var meshAtBitmapOrig: FloatArray? = null
    var meshAtBitmap: FloatArray? = null


    /**
     * imageWidth and imageHeight are not used: point i of a 101-point row gets i / 100, so i = 50
     * lands at 0.5 and the last point at 1.0.
     */
    private fun createMesh(imageWidth: Int, imageHeight: Int,  widthPointsCount: Int, heightPointsCount: Int): FloatArray {
        val sizeFloat = 2 // meshPoints[] = { X1, Y1,  X2, Y2,  X3, Y3, ..., XN, YN }

        val countPoints = widthPointsCount * heightPointsCount;
        val meshPoints = FloatArray(countPoints * sizeFloat)

        for (j in 0 until heightPointsCount) {
            for (i in 0 until widthPointsCount) {

                val index = (j * widthPointsCount + i) * sizeFloat

                meshPoints[index + 0] = i * 1.0f / (widthPointsCount - 1)
                meshPoints[index + 1] = j * 1.0f / (heightPointsCount - 1)
            }
        }
        return meshPoints;
    }


    fun update(percentage: Float, controller: MeshController) {
        val face = this.face ?: return
        val bitmap = this.bitmap ?: return

        val meshAtBitmap: FloatArray = this.meshAtBitmap ?: return
        val meshAtBitmapOrig: FloatArray = this.meshAtBitmapOrig ?: return

        val r = face.rect

        // Scales the face box from bitmap pixels into the WIDTH by HEIGHT cell grid and rounds
        // outward, so a left of 12.3 cells becomes 12 and a right of 20.1 becomes 21, and partly
        // covered cells are included.
        r.left = floor(MeshPresenter.WIDTH * r.left / bitmap.width).toFloat()
        r.right = ceil(MeshPresenter.WIDTH * r.right / bitmap.width).toFloat()

        r.top = floor(MeshPresenter.HEIGHT * r.top / bitmap.height).toFloat()
        r.bottom = ceil(MeshPresenter.HEIGHT * r.bottom / bitmap.height).toFloat()

        val rect = r.toRect()

        val meshBefore = meshAtBitmap.copyOf()
        // The controller always starts from the unwarped grid, so its output holds only this
        // call's warp.
        val warpedMesh = meshAtBitmapOrig.copyOf()

        controller.apply(warpedMesh, bitmap.width, bitmap.height, percentage, face, rect)

        // Clamping happens only after the controller has run, so the controller sees the unclamped
        // rectangle, while the loops below stay inside the grid.
        rect.left = max(rect.left, 0)
        rect.right = min(rect.right, MeshPresenter.WIDTH - 1)
        rect.top = max(rect.top, 0)
        rect.bottom = min(rect.bottom, MeshPresenter.HEIGHT - 1)

        for (x in rect.left .. rect.right) {
            for (y in rect.top..rect.bottom) {

                // Rows hold WIDTH + 1 points of two floats each, so cell (x, y) starts at float (y
                // * (WIDTH + 1) + x) * 2.
                val index = (y * (MeshPresenter.WIDTH + 1) + x) * 2

                // Adds the new offset and removes the offset held before this call (meshBefore). Calling
                // again with another percentage therefore replaces the warp inside rect instead of
                // stacking it.
                meshAtBitmap[index] += warpedMesh[index] - meshAtBitmapOrig[index]
                meshAtBitmap[index + 1] += warpedMesh[index + 1] - meshAtBitmapOrig[index + 1]

                meshBefore?.let {
                    // Net effect: with orig 0.50, previous value 0.52 and new warp 0.55, the point
                    // becomes 0.52 + 0.05 - 0.02 = 0.55, which is the new warp's value.
                    meshAtBitmap[index] -= (meshBefore[index] - meshAtBitmapOrig[index])
                    meshAtBitmap[index + 1] -= (meshBefore[index + 1] - meshAtBitmapOrig[index + 1])
                }
            }
        }
    }
}
