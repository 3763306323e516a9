/*
 * Pulls mesh vertices near a touch back toward rest positions on an even grid, undoing earlier
 * warps locally. Drags and taps share one code path, and a drag's position is truncated to int.
 * Each vertex's rest position is computed from its index using MeshPresenter.WIDTH and HEIGHT. The
 * pull fades out linearly across a 10 mm radius mapped into image space.
 */
package com.torvirex.Camly.ui.edit.view.design

import android.content.Context
import android.graphics.Matrix
import android.util.TypedValue

import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.MeshPresenter
import kotlin.math.min
import kotlin.math.sqrt

class MeshControllerStabilify(private val context: Context) : MeshController(context) {

    /**
     * Ten millimetres in screen pixels, twice the radius used by the mask and anchor controllers.
     */
    private val radius: Float =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10f, context.resources.displayMetrics)


    override fun warp(mVerts: FloatArray, cx: Float, cy: Float, shiftX: Float, shiftY: Float, count: Int,
                      bitmapWidth: Int, bitmapHeight: Int, imageMatrix: Matrix) {
        warpSingleTap(mVerts, cx.toInt(), cy.toInt(), count, bitmapWidth, bitmapHeight, imageMatrix)
    }

    override fun warpSingleTap(mVerts: FloatArray,
                               cx: Int, cy: Int,
                               count: Int,
                               bitmapWidth: Int, bitmapHeight: Int,
                               imageMatrix: Matrix) {

        val widthCanvas = Math.min(bitmapWidth, bitmapHeight) / 2

        val invertMatrix = Matrix()
        Matrix(imageMatrix).invert(invertMatrix)

        val mapRadius = invertMatrix.mapRadius(radius)

        var i = 0
        // mVerts holds count interleaved x,y pairs, so the loop walks 2*count floats two at a
        // time.
        val len2 = count * 2

        while (i < len2) {
            val len3 = len2 - 200
            // border vertices of the mesh are left untouched
            if(i > 200 && i < len3 - 2 && i % (202) != 0 && i % (202) != (200)){
                // x comes from the vertex index modulo WIDTH+1, and y from the index divided by
                // HEIGHT+1. Each is scaled to the bitmap size over WIDTH or HEIGHT steps.
                val x = bitmapWidth * 1.0f * ((i/2) % (MeshPresenter.WIDTH + 1)) / MeshPresenter.WIDTH
                val y = bitmapHeight * 1.0f * ((i/2) / (MeshPresenter.HEIGHT + 1)) / MeshPresenter.HEIGHT


                val dxVertex = cx - mVerts[i + 0]
                val dyVertex = cy - mVerts[i + 1]
                val distanceVertex = sqrt(dxVertex * dxVertex + dyVertex * dyVertex)


                val dxFixed = cx - x
                val dyFixed = cy - y
                val distanceFixed = sqrt(dxFixed * dxFixed + dyFixed * dyFixed)

                // Using the smaller distance, a vertex is affected if either its current spot or
                // its rest spot is near the touch. That lets a vertex that was dragged away be
                // restored by touching where it belongs.
                val distance = min(distanceVertex, distanceFixed)

                if(!(distance > mapRadius)) {
                    // power is 1 at the touch centre and 0 at the radius edge. At half the radius,
                    // for example, a vertex moves halfway toward its rest position.
                    val power = (mapRadius - distance) / mapRadius

                    val newPowerX = mVerts[i + 0] + (x - mVerts[i + 0]) * power
                    val newPowerY = mVerts[i + 1] + (y - mVerts[i + 1]) * power


                    mVerts[i + 0] = newPowerX
                    mVerts[i + 1] = newPowerY
                }
            }

            i += 2
        }
    }
}
