/*
 * Calls warpSingleTap once per eye landmark on the shared vertex array, centered on that eye's
 * position. The radius is half the eye distance, or a tenth of the bitmap width when an eye is
 * missing.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers

import android.graphics.PointF
import android.graphics.Rect
import com.google.android.gms.vision.face.Face
import com.google.android.gms.vision.face.Landmark
import kotlin.math.abs
import kotlin.math.sign
import kotlin.math.sqrt

class MeshControllerEyeScale : MeshController() {

    override fun apply(mVerts: FloatArray, bitmapWidth: Int, bitmapHeight: Int, percent: Float, face: Face?, rect: Rect) {
        if (face != null) {
            // This holds the left and right eye positions; with neither found, no warp runs.
            val list:List<PointF> = face.landmarks.filter { pointF ->  pointF.type  == Landmark.LEFT_EYE || pointF.type == Landmark.RIGHT_EYE }.mapNotNull { it?.position }

            for (pos in list) {
                val eyeLeft = face.landmarks?.filter { it.type == Landmark.LEFT_EYE }?.firstOrNull()?.position

                val eyeRight = face.landmarks?.filter { it.type == Landmark.RIGHT_EYE }?.firstOrNull()?.position

                val distance = if (eyeLeft != null && eyeRight != null) sqrt(((eyeLeft.x - eyeRight.x) * (eyeLeft.x - eyeRight.x) + (eyeLeft.y - eyeRight.y) * (eyeLeft.y - eyeRight.y)).toDouble()) else null

                // This value is the same on every iteration; for example, eyes 80 px apart give
                // 40.
                val rFace = ((distance?.div(2f)?.toFloat()) ?: (bitmapWidth * 1f / 10))

                // percent is split into a direction and a strength, so -0.6 gives sign -1 and
                // strength 0.3, and 10f is passed unchanged.
                warpSingleTap(mVerts, pos.x.toInt(), pos.y.toInt(), bitmapWidth, bitmapHeight, sign(percent), abs(percent / 2f), 10f, rFace)
            }
        }
    }
}
