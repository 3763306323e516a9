/*
 * Warps a face-mesh vertex array around the detected nose base so the nose looks larger or smaller
 * along a chosen direction. apply sets an influence radius from the eye landmarks and maps a
 * square of that radius around the nose base to mesh cell indices. It then walks those cells and
 * moves each vertex inside the radius along its offset to the nose, weighted by a cubic falloff
 * and by percent. When scaleX and scaleY differ, their direction is first rotated by the head's
 * roll. A null face leaves mVerts untouched.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers

import android.graphics.Matrix
import android.graphics.Rect
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.MeshPresenter
import com.google.android.gms.vision.face.Face
import com.google.android.gms.vision.face.Landmark
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * scaleX and scaleY form the axis that offsets are projected onto; equal values skip the rotation,
 * and (1, 1) skips the projection so the displacement stays radial.
 */
class MeshControllerNoseScale2(val scaleX: Float, val scaleY: Float) : MeshController() {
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

        // The radius is half the inter-eye distance in bitmap pixels, so eyes 120 px apart give
        // 60; without both eyes it falls back to bitmapWidth / 10, so 1080 gives 108.
        val radius = (distance?.div(2.0))?.toFloat() ?: bitmapWidth*1.0f/10.0f

        val noseBase = face.landmarks?.firstOrNull { it.type == Landmark.NOSE_BASE }?.position
        val noseMatrix = Matrix()
        val vector = floatArrayOf(0f, 0f)

        var vx = scaleX
        var vy = scaleY

        // Rotate the scale direction to follow the head tilt
        if (scaleX != scaleY) {
            // eulerZ is the head's in-plane roll, and an android Matrix turns the (scaleX, scaleY)
            // vector by this angle so the stretch axis tilts with the face.
            val angle = Math.toDegrees(face.eulerZ.toDouble()).toFloat()

            vector[0] = scaleX
            vector[1] = scaleY

            noseMatrix.setRotate(angle)
            noseMatrix.mapVectors(vector, vector)

            vx = vector[0]
            vy = vector[1]
        }

        val noseEstimatedRect =
            if (noseBase == null)
                // Without a nose base the loop covers the whole mesh, but no vertex moves because
                // every displacement needs noseBase.
                Rect(0, 0, MeshPresenter.WIDTH - 1, MeshPresenter.HEIGHT - 1)
            else
                Rect(
                    (noseBase.x - radius).toInt(),
                    (noseBase.y - radius).toInt(),
                    (noseBase.x + radius).toInt(),
                    (noseBase.y + radius).toInt())

        // Convert the bitmap-space rect into mesh cell coordinates
        if (noseBase != null) {
            // Pixel bounds are scaled to cell indices and rounded outward; for example bitmapWidth
            // 1000, WIDTH 50 and left 430 give floor(21.5) = 21.
            noseEstimatedRect.left = floor(noseEstimatedRect.left * 1.0f * MeshPresenter.WIDTH / bitmapWidth).toInt()
            noseEstimatedRect.right = ceil(noseEstimatedRect.right * 1.0f * MeshPresenter.WIDTH / bitmapWidth).toInt()
            noseEstimatedRect.top = floor(noseEstimatedRect.top * 1.0f * MeshPresenter.HEIGHT / bitmapHeight).toInt()
            noseEstimatedRect.bottom = ceil(noseEstimatedRect.bottom * 1.0f * MeshPresenter.HEIGHT / bitmapHeight).toInt()
        }


        val point = FloatArray(2)
        val (MAX_X, MAX_Y) = Pair(MeshPresenter.WIDTH, MeshPresenter.HEIGHT)

        // Clamping keeps the indices inside the mesh; since the loop stops at WIDTH - 1 and HEIGHT
        // - 1, the last vertex column and row are never moved.
        noseEstimatedRect.left = max(noseEstimatedRect.left, 0)
        noseEstimatedRect.right = min(noseEstimatedRect.right, MAX_X - 1)
        noseEstimatedRect.top = max(noseEstimatedRect.top, 0)
        noseEstimatedRect.bottom = min(noseEstimatedRect.bottom, MAX_Y - 1)

        for (x in noseEstimatedRect.left..noseEstimatedRect.right) {
            for (y in noseEstimatedRect.top..noseEstimatedRect.bottom) {

                // Vertices are stored row by row as interleaved x,y floats with WIDTH + 1 per row,
                // so cell (3, 2) with WIDTH 50 sits at 2*(3 + 2*51) = 210; xi and yi are compared
                // directly with landmark pixel positions.
                val arrayIndex = 2 * (x + y * (MAX_X + 1))
                val xi = mVerts[arrayIndex + 0]
                val yi = mVerts[arrayIndex + 1]

                // point is reset on each pass so that vertices outside the circle are written back
                // unchanged.
                point[0] = 0f
                point[1] = 0f

                if (noseBase != null) {
                    val distanceToNose = sqrt((noseBase.x - xi)*(noseBase.x - xi) + (noseBase.y - yi)*(noseBase.y - yi))

                    if (distanceToNose <= radius && distanceToNose > 0) {
                        // Cubic falloff towards the edge of the radius
                        var k: Float
                        k = 1f
                        // k = 1 - (d/r)^3, so a vertex at half the radius gets 1 - 0.125 = 0.875
                        // and one on the rim gets 0.
                        k -= (distanceToNose / radius) * distanceToNose / radius * distanceToNose / radius

                        vector[0] = (noseBase.x - xi) * k
                        vector[1] = (noseBase.y - yi) * k

                        // Project the displacement onto the scale direction
                        if (vx != 1.0f || vy != 1.0f) {
                            // The offset's length times the cosine of its angle to (vx, vy) gives
                            // its signed component along that axis. Multiplying by the
                            // unnormalized vx and vy also scales it by their length, and a
                            // perpendicular offset becomes zero.
                            val l = Math.hypot(vector[0].toDouble(), vector[1].toDouble())

                            val angleL = atan2(vector[1].toDouble(), vector[0].toDouble())
                            val angleM = atan2(vy.toDouble(), vx.toDouble())
                            val projectedLength = (cos(angleL - angleM) * l).toFloat()

                            vector[0] = projectedLength * vx
                            vector[1] = projectedLength * vy
                        }

                        // The final weight is -percent/2 times the falloff. Because the offset
                        // points toward the nose, a positive percent moves vertices away from it
                        // and a negative one moves them toward it; percent 0.5 with k 0.875 gives
                        // -0.21875.
                        k = -Math.signum(percent) * abs(percent / 2f) * k

                        point[0] = (vector[0]) * k * 1
                        point[1] = (vector[1]) * k * 1
                    }
                }

                mVerts[arrayIndex + 0] = xi + point[0]
                mVerts[arrayIndex + 1] = yi + point[1]
            }
        }
    }
}
