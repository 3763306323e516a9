/*
 * Twists the mesh around each detected eye by rotating nearby vertices about that eye's center.
 * The angle is full at the center and fades to nothing at a radius of half the eye distance. apply
 * first finds that radius and a box around the eyes in bitmap pixels. It then converts the box to
 * mesh grid indices and visits only those vertices. mVerts holds interleaved x,y pairs in bitmap
 * coordinates and is changed in place, with the left and right eyes turned in opposite directions
 * and scaled by percent.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers

import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.Rect
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.MeshPresenter
import com.google.android.gms.vision.face.Face
import com.google.android.gms.vision.face.Landmark
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class MeshControllerEyeRotate : MeshController() {

    /**
     * Does nothing when face is null; with a face but no eye landmarks, every visited vertex is
     * written back unchanged.
     */
    override fun apply(mVerts: FloatArray, bitmapWidth: Int, bitmapHeight: Int, percent: Float, face: Face?, rect: Rect) {
        if (face != null) {
            val eyeLeft = face.landmarks?.filter { it.type == Landmark.LEFT_EYE }?.firstOrNull()?.position
            val eyeRight = face.landmarks?.filter { it.type == Landmark.RIGHT_EYE }?.firstOrNull()?.position
            // Null unless both eyes were found.
            val distance = if (eyeLeft != null && eyeRight != null) sqrt(((eyeLeft.x - eyeRight.x) * (eyeLeft.x - eyeRight.x) + (eyeLeft.y - eyeRight.y) * (eyeLeft.y - eyeRight.y)).toDouble()) else null

            // For example, eyes 100 px apart give a radius of 50; with fewer than two eyes the
            // radius falls back to a tenth of the bitmap width.
            val radius = (distance?.div(2f)?.toFloat()) ?: (bitmapWidth * 1f / 10)

            // With eyes, this is a box in bitmap pixels that pads both eyes, or the one found eye,
            // by radius; without eyes, it is already in grid indices covering the whole grid.
            var eyeArea: Rect = if (eyeLeft == null && eyeRight == null)
                Rect(0, 0, MeshPresenter.WIDTH - 1, MeshPresenter.HEIGHT - 1)
            else {
                if (eyeLeft == null) {
                    if (eyeRight != null) Rect((eyeRight.x - radius).toInt(), (eyeRight.y - radius).toInt(), (eyeRight.x + radius).toInt(), (eyeRight.y + radius).toInt())
                    else Rect(0, 0, MeshPresenter.WIDTH - 1, MeshPresenter.HEIGHT - 1)
                } else {
                    if (eyeRight == null) Rect((eyeLeft.x - radius).toInt(), (eyeLeft.y - radius).toInt(), (eyeLeft.x + radius).toInt(), (eyeLeft.y + radius).toInt())
                    else Rect((min(eyeLeft.x, eyeRight.x) - radius).toInt(), (min(eyeLeft.y, eyeRight.y) - radius).toInt(),
                            (max(eyeLeft.x, eyeRight.x) + radius).toInt(), (max(eyeLeft.y, eyeRight.y) + radius).toInt())
                }
            }

            // Eye-based bounds are in bitmap coordinates and are mapped onto the mesh grid
            if (eyeLeft != null || eyeRight != null) {
                // Floor and ceil round outward, so cells only partly inside the box are still
                // visited; for example, left 300 on a 1000 px wide bitmap becomes floor(0.3 *
                // WIDTH).
                eyeArea = Rect(floor(eyeArea.left * 1f * MeshPresenter.WIDTH / bitmapWidth).toInt(), floor(eyeArea.top * 1f * MeshPresenter.HEIGHT / bitmapHeight).toInt(),
                        ceil(eyeArea.right * 1f * MeshPresenter.WIDTH / bitmapWidth).toInt(), ceil(eyeArea.bottom * 1f * MeshPresenter.HEIGHT / bitmapHeight).toInt())
            }

            // These buffers are reused for every vertex instead of being allocated inside the
            // loop.
            val dst = FloatArray(2)
            val src = FloatArray(2)
            val matrix = Matrix()
            val width = MeshPresenter.WIDTH
            // Clamping keeps indices inside the grid when the padded box passes the image edge:
            // columns 0..WIDTH-1 and rows 0..HEIGHT-1.
            eyeArea.left = max(eyeArea.left, 0)
            eyeArea.right = min(eyeArea.right, MeshPresenter.WIDTH - 1)
            eyeArea.top = max(eyeArea.top, 0)
            eyeArea.bottom = min(eyeArea.bottom, MeshPresenter.HEIGHT - 1)

            for (uX in eyeArea.left..eyeArea.right) {
                for (uY in eyeArea.top..eyeArea.bottom) {

                    // Each row holds WIDTH+1 vertices of two floats each, so this is where the x
                    // of vertex (uX, uY) sits.
                    val pos = 2 * (width + 1) * uY + 2 * uX

                    val x = mVerts[pos + 0]
                    val y = mVerts[pos + 1]

                    // Vertices that no rotation reaches get a zero offset.
                    dst[0] = 0f
                    dst[1] = 0f

                    if (eyeLeft != null || eyeRight != null) {
                        // MAX_VALUE marks a missing eye, so the found eye always wins the
                        // comparison below.
                        var distanceLeft = if (eyeLeft != null) sqrt(((eyeLeft.x - x) * (eyeLeft.x - x) + (eyeLeft.y - y) * (eyeLeft.y - y)).toDouble()) else Double.MAX_VALUE
                        val distanceRight = if (eyeRight != null) sqrt(((eyeRight.x - x) * (eyeRight.x - x) + (eyeRight.y - y) * (eyeRight.y - y)).toDouble()) else Double.MAX_VALUE

                        if (distanceLeft != Double.MAX_VALUE || distanceRight != Double.MAX_VALUE) {

                            val cPosX: Float
                            val cPosY: Float

                            // The nearer eye is chosen; ties go to the right eye.
                            val nearerEye: PointF?

                            if (distanceLeft < distanceRight) {
                                nearerEye = eyeLeft
                            }
                            else {
                                nearerEye = eyeRight
                            }

                            nearerEye!!.let {
                                cPosX = it.x
                                cPosY = it.y

                                distanceLeft = sqrt(((cPosX - x) * (cPosX - x) + (cPosY - y) * (cPosY - y)).toDouble())
                                val distance: Float = distanceLeft.toFloat()
                                var opacity: Float? = null

                                // Vertices beyond the radius, or exactly on the eye center, are
                                // left where they are.
                                if (distance > radius || distance <= 0f) {
                                }
                                else {
                                    // Falloff is one minus the cube of distance over radius; for
                                    // example, distance 25 with radius 50 gives 1 - 0.125 = 0.875.
                                    opacity = 1.0f - distance / radius * distance / radius * distance / radius

                                    src[0] = x
                                    src[1] = y


                                    // The left eye turns by +90 * percent * opacity degrees and
                                    // the right eye by the negative of that, so with the example
                                    // above and percent 1 a left-eye vertex turns 78.75 degrees.
                                    matrix.setRotate((if (it == eyeLeft) 1f else -1f) * 90f * percent * opacity, it.x, it.y)
                                    matrix.mapPoints(src, src)

                                    // The offset is the rotated point minus the original, and it
                                    // is added back below.
                                    dst[0] = src[0] - x
                                    dst[1] = src[1] - y
                                }
                            }
                        }
                    }

                    mVerts[pos + 0] = x + dst[0]
                    mVerts[pos + 1] = y + dst[1]

                }
            }
        }

    }
}
