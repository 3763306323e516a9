/*
 * Pulls mesh vertices near the detected nose base back toward positions computed from their cell
 * indices, by an amount set by percent. The radius and the cell rectangle are found the same way
 * as in the nose scaling controller: half the eye distance, or bitmapWidth / 10, turned into cell
 * indices and clamped to the mesh. Inside that area, each vertex's distance to the nose is
 * measured on a stretched ellipse and turned into a cubic falloff. That falloff weights how far
 * the vertex moves toward its target. A null face leaves mVerts untouched.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers

import android.graphics.Rect
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.MeshPresenter
import com.google.android.gms.vision.face.Face
import com.google.android.gms.vision.face.Landmark
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class MeshControllerNoseStabilify : MeshController() {
    override fun apply(
        mVerts: FloatArray,
        bitmapWidth: Int,
        bitmapHeight: Int,
        percent: Float,
        face: Face?,
        rect: Rect
    ) {
        if (face == null) {
            return
        }
        val leftEye = face.landmarks?.firstOrNull { it.type == Landmark.LEFT_EYE }?.position
        val rightEye = face.landmarks?.firstOrNull { it.type == Landmark.RIGHT_EYE }?.position

        var distance: Double? = null
        if (rightEye != null && leftEye != null) {
            distance = sqrt(((leftEye.x - rightEye.x) * (leftEye.x - rightEye.x)
                    + (leftEye.y - rightEye.y) * (leftEye.y - rightEye.y)).toDouble())
        }

        // For example, eyes 120 px apart give a radius of 60, and without both eyes the radius is
        // bitmapWidth / 10.
        val radius = (distance?.div(2.0))?.toFloat() ?: bitmapWidth*1.0f/10.0f

        val noseBase = face.landmarks?.firstOrNull { it.type == Landmark.NOSE_BASE }?.position

        val noseEstimatedRect =
            if (noseBase == null)
                // Without a nose base the whole mesh is looped over, but no vertex moves because
                // every offset needs noseBase.
                Rect(0, 0, MeshPresenter.WIDTH - 1, MeshPresenter.HEIGHT - 1)
            else
                Rect(
                    (noseBase.x - radius).toInt(),
                    (noseBase.y - radius).toInt(),
                    (noseBase.x + radius).toInt(),
                    (noseBase.y + radius).toInt())

        // Convert the bitmap-space rect into mesh cell coordinates
        if (noseBase != null) {
            noseEstimatedRect.left = floor(noseEstimatedRect.left * 1.0f * MeshPresenter.WIDTH / bitmapWidth).toInt()
            noseEstimatedRect.right = ceil(noseEstimatedRect.right * 1.0f * MeshPresenter.WIDTH / bitmapWidth).toInt()
            noseEstimatedRect.top = floor(noseEstimatedRect.top * 1.0f * MeshPresenter.HEIGHT / bitmapHeight).toInt()
            noseEstimatedRect.bottom = ceil(noseEstimatedRect.bottom * 1.0f * MeshPresenter.HEIGHT / bitmapHeight).toInt()
        }


        val point = FloatArray(2)
        val (MAX_X, MAX_Y) = Pair(MeshPresenter.WIDTH, MeshPresenter.HEIGHT)

        noseEstimatedRect.left = max(noseEstimatedRect.left, 0)
        noseEstimatedRect.right = min(noseEstimatedRect.right, MAX_X - 1)
        noseEstimatedRect.top = max(noseEstimatedRect.top, 0)
        noseEstimatedRect.bottom = min(noseEstimatedRect.bottom, MAX_Y - 1)

        for (x in noseEstimatedRect.left..noseEstimatedRect.right) {
            for (y in noseEstimatedRect.top..noseEstimatedRect.bottom) {

                // The layout is the same: interleaved x,y floats with WIDTH + 1 vertices per row.
                val arrayIndex = 2 * (x + y * (MAX_X + 1))
                val xi = mVerts[arrayIndex + 0]
                val yi = mVerts[arrayIndex + 1]

                point[0] = 0f
                point[1] = 0f

                if (noseBase != null) {
                    // Scaling the horizontal distance by 0.75 widens the area sideways to radius /
                    // 0.75, which is 80 px for a radius of 60.
                    val scaleX = .75

                    val distanceX = (noseBase.x - xi) * scaleX

                    // Points below the nose base count as closer
                    var distanceY = noseBase.y - yi
                    // A vertex below the nose base (larger y) makes distanceY negative. The net
                    // factor 1.5 makes such points count as farther, so the area reaches only
                    // radius / 1.5 below the nose, which is 40 px for a radius of 60.
                    if (distanceY < 0) {
                        distanceY *= 2f
                        distanceY *= 0.75f
                    }

                    val distanceToNose = sqrt(distanceX * distanceX  + distanceY * distanceY).toFloat()

                    if (distanceToNose <= radius && distanceToNose > 0) {

                        // For example, a vertex 30 px below the nose with radius 60 has distance
                        // 45 and k = 1 - 0.75^3 ≈ 0.58.
                        val k = 1f - (distanceToNose / radius) * distanceToNose / radius * distanceToNose / radius

                        // Pull the vertex back towards its undeformed grid position
                        val newNX = arrayIndex / 2 % (MeshPresenter.WIDTH + 1) * bitmapWidth / MeshPresenter.WIDTH - xi
                        val newNY = bitmapHeight * (arrayIndex / 2 / (MeshPresenter.HEIGHT + 1)) / MeshPresenter.HEIGHT - yi

                        // With percent 1 and k 1 a vertex moves all the way onto the target;
                        // percent 0.5 at k 0.58 covers about 29% of the gap, and a negative
                        // percent pushes the vertex farther away.
                        point[0] = newNX * k * percent
                        point[1] = newNY * k * percent
                    }
                }

                mVerts[arrayIndex + 0] = xi + point[0]
                mVerts[arrayIndex + 1] = yi + point[1]
            }
        }
    }
}
