/*
 * Hands the nose warp to warpSingleTap from MeshController, centred on the nose base landmark with
 * a radius taken from the eye landmarks. Before the call, percent is split into its sign and its
 * magnitude, and the fixed 30f is passed along unchanged.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers

import android.graphics.Rect

import com.google.android.gms.vision.face.Face
import com.google.android.gms.vision.face.Landmark
import kotlin.math.abs
import kotlin.math.sign
import kotlin.math.sqrt

class MeshControllerNoseScale : MeshController() {

    override fun apply(
        mVerts: FloatArray,
        bitmapWidth: Int, bitmapHeight: Int,
        percent: Float,
        face: Face?,
        rect: Rect
    ) {
        // When there is no face, mVerts is not touched.
        face ?: return
        // Uses the first NOSE_BASE landmark; if there is none, nothing is changed.
        val noseTip = face.landmarks?.filter { it.type == Landmark.NOSE_BASE }?.let { noseTipLandmarks ->
            noseTipLandmarks.firstOrNull()
        }?.position

        val leftEye =  if (face == null || face == null) {
            null
        } else {
            face.landmarks?.filter { it.type == Landmark.LEFT_EYE }?.firstOrNull()?.position
        }
        // The radius is half the distance between the LEFT_EYE and RIGHT_EYE landmarks. Without either,
        // it is a tenth of the bitmap width.
        val w =
            leftEye?.let {
                face.landmarks?.filter { it.type == Landmark.RIGHT_EYE }?.firstOrNull()?.position.let { rightEye ->
                    if (rightEye == null || leftEye == null)
                        null
                    else {
                        val dx = leftEye.x - rightEye.x
                        val dy = leftEye.y - rightEye.y
                        (sqrt((dx * dx + dy * dy).toDouble()) / 2f).toFloat()
                    }
                }
            }?: (bitmapWidth* 1f / 10f)
        // The centre is truncated to whole bitmap pixels. For example, a nose at (120.8, 64.3)
        // becomes (120, 64).
        noseTip?.let {
            val center = noseTip
            // A percent of -0.4 reaches warpSingleTap as sign -1 and magnitude 0.4, while a
            // percent of zero passes sign 0.
            warpSingleTap(
                mVerts,
                center.x.toInt(),
                center.y.toInt(),
                bitmapWidth,
                bitmapHeight,
                sign(percent),
                abs(percent),
                30f,
                w
            )
        }
    }
}
