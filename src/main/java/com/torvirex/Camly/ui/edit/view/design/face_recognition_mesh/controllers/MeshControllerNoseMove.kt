/*
 * Pushes the mesh vertices near the nose base landmark by an offset that fades with distance and
 * is turned by the face's in-plane tilt. apply takes a radius from the eye landmarks and maps a
 * square of that radius around the nose into grid cells. It clamps that square to the grid, then
 * adds to each vertex in it an offset built from the move factors and scaled by percent. Vertices
 * outside the radius get a zero offset, as does every vertex when the nose landmark is missing, so
 * mVerts changes in place only near the nose.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers

import android.graphics.Matrix
import android.graphics.Rect

import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.MeshPresenter.Companion.HEIGHT
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.MeshPresenter.Companion.WIDTH
import com.google.android.gms.vision.face.Face
import com.google.android.gms.vision.face.Landmark
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlin.math.sqrt

class MeshControllerNoseMove(
    val moveLeftX: Float,
    val moveRightX: Float,
    val moveY: Float
) : MeshController() {

    override fun apply(
        mVerts: FloatArray,
        bitmapWidth: Int, bitmapHeight: Int,
        percent: Float,
        face: Face?,
        rect: Rect
    ) {
        // Without a face, the mesh is left as it is.
        face ?: return

        val leftEye = face.landmarks?.filter { it.type == Landmark.LEFT_EYE }?.firstOrNull()?.position
        // The radius w is half the distance between the LEFT_EYE and RIGHT_EYE landmarks, e.g. 40 px
        // apart gives 20. Without either, it is a tenth of the bitmap width.
        val w = (if (leftEye != null) {
            face.landmarks?.filter { it.type == Landmark.RIGHT_EYE }?.firstOrNull()
                ?.position
                .let { rightEye ->
                    if (rightEye != null && leftEye != null) {
                        val dx = leftEye.x - rightEye.x
                        val dy = leftEye.y - rightEye.y
                        (sqrt((dx * dx + dy * dy).toDouble()) / 2f).toFloat()
                    } else
                        null
                }
        } else {
            null
        }) ?: (bitmapWidth * 1f / 10f)

        val noseTip = face.landmarks?.filter { it.type == Landmark.NOSE_BASE }?.firstOrNull()?.position
        val z = face.eulerZ
        val degree = Math.toDegrees(z.toDouble()).toFloat()

        val matrix = Matrix()

        val tempPointF = floatArrayOf(0f, 0f)

        // Mesh cells around the nose tip, or the whole mesh if there is none.
        val rect = noseTip?.let {
            Rect(
                (noseTip.x - w).toInt(),
                (noseTip.y - w).toInt(),
                (noseTip.x + w).toInt(),
                (noseTip.y + w).toInt()
            ).apply {
                // Converts bitmap pixels to grid cell indices, rounding left and top down and
                // right and bottom up so the square is only widened. For example, with WIDTH 100
                // and a 1000 px bitmap, an edge at 455 px becomes cell 45 on the left or cell 46
                // on the right.
                left = floor(left * 1f * WIDTH / bitmapWidth).toInt()
                right = ceil(right * 1f * WIDTH / bitmapWidth).toInt()
                top = floor(top * 1f * HEIGHT / bitmapHeight).toInt()
                bottom = ceil(bottom * 1f * HEIGHT / bitmapHeight).toInt()
            }
        } ?: Rect(0, 0, WIDTH - 1, HEIGHT - 1)

        val tempPointF2 = floatArrayOf(0f, 0f)

        val widthDivider = WIDTH

        // The nose square can reach past the bitmap edges, so the range is clamped to valid cells
        // to keep the indexing of mVerts in bounds.
        rect.left = max(rect.left, 0)
        rect.right = min(rect.right, WIDTH - 1)
        rect.top = max(rect.top, 0)
        rect.bottom = min(rect.bottom, HEIGHT - 1)

        for (x in rect.left..rect.right) {
            for (y in rect.top..rect.bottom) {

                // mVerts holds interleaved x,y pairs with rows of WIDTH + 1 vertices, and each
                // pair is compared with the nose tip in bitmap pixels.
                val currentX = mVerts[(y * (widthDivider + 1) + x) * 2 + 0]
                val currentY = mVerts[(y * (widthDivider + 1) + x) * 2 + 1]

                // Reset for every vertex so that one skipped by the early return adds a zero
                // offset.
                tempPointF2[0] = 0f
                tempPointF2[1] = 0f
                noseTip?.let {
                    val d = sqrt((it.x - currentX) * (it.x - currentX) + (it.y - currentY) * (it.y - currentY))
                    // Only vertices strictly inside the radius move. A vertex lying exactly on the
                    // nose tip (d = 0) is also left alone.
                    if (d > w || d <= 0f) {
                        return@let
                    }

                    // Cubic falloff that is 1 at the centre and 0 at the radius. At d = w/2 it is
                    // 1 - 1/8 = 0.875, so a = 0.875 w.
                    val a = (1f - d / w * d / w * d / w) * w
                    tempPointF[0] = a
                    tempPointF[1] = a

                    tempPointF[0] *= if (it == noseTip) moveLeftX else moveRightX
                    tempPointF[1] *= moveY
                    // mapVectors ignores translation, so the offset is only turned by the face
                    // angle.
                    matrix.setRotate(degree)
                    matrix.mapVectors(tempPointF, tempPointF)

                    // Equals -percent/2 times the same falloff, so the offset shrinks with the
                    // falloff squared. For example, percent 0.5 at d = w/2 gives -0.25 * 0.875 ≈
                    // -0.219.
                    val dPercent = - sign(percent) * abs(percent/2) * (1f - d / w * d / w * d / w)

                    tempPointF2[0] = tempPointF[0] * dPercent
                    tempPointF2[1] = tempPointF[1] * dPercent
                }

                // The offset is added in place, so repeated calls accumulate on the same array.
                mVerts[(y * (widthDivider + 1) + x) * 2 + 0] +=
                    tempPointF2[0]
                mVerts[(y * (widthDivider + 1) + x) * 2 + 1] +=
                    tempPointF2[1]
            }
        }
    }
}
