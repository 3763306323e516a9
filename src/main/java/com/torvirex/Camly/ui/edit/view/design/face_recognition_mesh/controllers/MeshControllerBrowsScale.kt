/*
 * Warps the mesh vertices near each eye by an amount taken from percent. A point per side is
 * derived from the eye and mouth-corner landmarks, and one warp is applied at each point that
 * could be computed. The radius comes from the distance between the eyes. All values are
 * recomputed on each apply call.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers

import android.graphics.PointF
import android.graphics.Rect
import com.google.android.gms.vision.face.Face
import com.google.android.gms.vision.face.Landmark
import kotlin.math.abs
import kotlin.math.sign
import kotlin.math.sqrt

class MeshControllerBrowsScale : MeshController() {

    override fun apply(
        mVerts: FloatArray,
        bitmapWidth: Int,
        bitmapHeight: Int,
        percent: Float,
        face: Face?,
        rect: Rect
    ) {
        // Brow points: each eye shifted away from the mouth corner on the same side
        val listOfPoints = listOf<PointF?>(
            face?.let {
                // The eye position plus the eye-minus-mouth-corner vector scaled by 100/308 gives
                // the point; with no face the let yields null and filterNotNull drops it.
                face.landmarks?.filter { it.type == Landmark.LEFT_EYE }?.firstOrNull()?.position.plus(
                    face.landmarks?.filter { it.type == Landmark.LEFT_EYE }?.firstOrNull()?.position
                        .minus(face.landmarks?.filter { it.type == Landmark.LEFT_MOUTH }?.firstOrNull()?.position)
                        .times(100f)
                        .div(308f)
                )
            },
            face?.let {
                face.landmarks?.filter { it.type == Landmark.RIGHT_EYE }?.firstOrNull()?.position.plus(
                    face.landmarks?.filter { it.type == Landmark.RIGHT_EYE }?.firstOrNull()?.position
                        .minus(face.landmarks?.filter { it.type == Landmark.RIGHT_MOUTH }?.firstOrNull()?.position)
                        .times(100f)
                        .div(308f)
                )
            }
        ).filterNotNull()

        // Zero, one or two warps run, one for each point that survived the filter.
        listOfPoints.forEach {
            // Direction and strength go in separately, so percent -0.6 passes sign -1 and strength
            // 0.3.
            warpSingleTap(
                mVerts,
                it.x.toInt(),
                it.y.toInt(),
                bitmapWidth,
                bitmapHeight,
                sign(percent),
                abs(percent / 2f),
                10f,
                // Radius: half the distance between the eyes, or a tenth of the bitmap width
                (face?.let {
                    // Eyes at (100,200) and (160,280) give dx -60 and dy -80, a distance of 100
                    // and a radius of 50; a missing face or eye falls back to bitmapWidth 1080 /
                    // 10 = 108.
                    face.landmarks
                        ?.filter { it.type == Landmark.LEFT_EYE }
                        ?.firstOrNull()
                        ?.position
                        ?.let { leftEye ->
                            face.landmarks
                                ?.filter { it.type == Landmark.RIGHT_EYE }
                                ?.firstOrNull()
                                ?.position
                                ?.let { rightEye ->
                                    val dx = leftEye.x - rightEye.x
                                    val dy = leftEye.y - rightEye.y
                                    sqrt((dx * dx + dy * dy).toDouble()) / 2.0
                                }
                        }
                })?.toFloat() ?: ((bitmapWidth * 1f) / 10f)
            )
        }
    }

}
