/*
 * Warps the mesh around the midpoint of a detected face's mouth corners. It hands warpSingleTap
 * the sign of percent as the direction, its magnitude as the strength and a radius tied to the
 * mouth width. Nothing is done without a face, or when the midpoint comes out null.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers

import android.graphics.Rect
import com.google.android.gms.vision.face.Face
import com.google.android.gms.vision.face.Landmark

class MeshControllerMouthScale: MeshController() {

    override fun apply(mVerts: FloatArray, bitmapWidth: Int, bitmapHeight: Int, percent: Float, face: Face?, rect: Rect) {
        if (face != null) {

            // Adds the first LEFT_MOUTH and RIGHT_MOUTH positions and halves the sum; a null
            // result ends the call on the next check.
            val point = (face.landmarks?.filter { it.type == Landmark.LEFT_MOUTH }?.firstOrNull()?.position +
                    face.landmarks?.filter { it.type == Landmark.RIGHT_MOUTH }?.firstOrNull()?.position) / 2f

            if (point == null) return

            val leftMouth = face.landmarks?.filter { it.type == Landmark.LEFT_MOUTH }?.firstOrNull()?.position
            val rightMouth = face.landmarks?.filter { it.type == Landmark.RIGHT_MOUTH }?.firstOrNull()?.position
            // Straight-line corner distance: corners at (100,200) and (160,200) give 60, so the
            // radius below becomes 30.
            val distance = if (rightMouth != null && leftMouth != null) {
                val dx = leftMouth.x - rightMouth.x
                val dy = leftMouth.y - rightMouth.y
                Math.sqrt((dx * dx + dy * dy).toDouble())
            } else {
                null
            }

            // Warp direction
            val factor = Math.signum(percent)

            // Half the mouth width, or a tenth of the bitmap width when unknown
            val radius = distance?.div(2)?.toFloat() ?: bitmapWidth * 1f / 10f

            warpSingleTap(mVerts, point.x.toInt(), point.y.toInt(), bitmapWidth, bitmapHeight, factor, Math.abs(percent), 50f, radius)
        }
    }
}
