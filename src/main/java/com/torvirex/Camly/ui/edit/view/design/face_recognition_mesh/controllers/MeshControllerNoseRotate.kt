/*
 * Twists the mesh vertices around the nose base landmark, turning each one about the nose tip by
 * an angle. The angle fades from 90 * percent degrees at the centre to zero at a radius taken from
 * the eye landmarks. apply finds the radius, maps a square around the nose into clamped grid
 * cells, then adds to each vertex in it the difference between its rotated and current position.
 * Without a face nothing changes, and without a nose landmark every vertex gets a zero offset.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers

import android.graphics.Matrix
import android.graphics.Rect

import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.MeshPresenter.Companion.HEIGHT
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.MeshPresenter.Companion.WIDTH
import com.google.android.gms.vision.face.Face
import com.google.android.gms.vision.face.Landmark
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class MeshControllerNoseRotate : MeshController() {

    override fun apply(
        mVerts: FloatArray,
        bitmapWidth: Int, bitmapHeight: Int,
        percent: Float,
        face: Face?,
        rect: Rect
    ) {
        face ?: return

        val leftEye = face.landmarks?.filter { it.type == Landmark.LEFT_EYE }?.firstOrNull()?.position
        // The radius w is half the distance between the LEFT_EYE and RIGHT_EYE landmarks. Without
        // either, it is a tenth of the bitmap width.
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
                // Scales the pixel square to grid cells, widening it outward with floor on left
                // and top and ceil on right and bottom.
                left = floor(left * 1f * WIDTH / bitmapWidth).toInt()
                right = ceil(right * 1f * WIDTH / bitmapWidth).toInt()
                top = floor(top * 1f * HEIGHT / bitmapHeight).toInt()
                bottom = ceil(bottom * 1f * HEIGHT / bitmapHeight).toInt()
            }
        } ?: Rect(0, 0, WIDTH - 1, HEIGHT - 1)

        val tempPointF2 = floatArrayOf(0f, 0f)

        val widthDivider = WIDTH

        // Keeps the cell range inside the grid so that reads and writes of mVerts stay in bounds.
        rect.left = max(rect.left, 0)
        rect.right = min(rect.right, WIDTH - 1)
        rect.top = max(rect.top, 0)
        rect.bottom = min(rect.bottom, HEIGHT - 1)

        for (x in rect.left..rect.right) {
            for (y in rect.top..rect.bottom) {

                // Each vertex is an x,y pair in bitmap pixels, and each row holds WIDTH + 1
                // vertices.
                val currentX = mVerts[(y * (widthDivider + 1) + x) * 2 + 0]
                val currentY = mVerts[(y * (widthDivider + 1) + x) * 2 + 1]

                // Zeroed for every vertex so that those outside the radius add nothing.
                tempPointF2[0] = 0f
                tempPointF2[1] = 0f
                noseTip?.let {
                    val d = sqrt((it.x - currentX) * (it.x - currentX) + (it.y - currentY) * (it.y - currentY))
                    // Vertices on or outside the radius stay put, as does one lying exactly on the
                    // nose tip.
                    if (d > w || d <= 0f) {
                        return@let
                    }

                    tempPointF[0] = currentX
                    tempPointF[1] = currentY
                    // The angle follows the cubic falloff 1 - (d/w)^3 and pivots on the nose tip.
                    // For example, percent 0.5 at d = w/2 gives 90 * 0.5 * 0.875 ≈ 39.4 degrees.
                    matrix.setRotate((if (it == noseTip) 1 else -1) * 90f * percent * (1f - d / w * d / w * d / w), it.x, it.y)
                    matrix.mapPoints(tempPointF, tempPointF)

                    // The move is kept as a delta so that the write below adds it to the vertex
                    // instead of replacing the vertex.
                    tempPointF2[0] = tempPointF[0] - currentX
                    tempPointF2[1] = tempPointF[1] - currentY
                }

                mVerts[(y * (widthDivider + 1) + x) * 2 + 0] +=
                    tempPointF2[0]
                mVerts[(y * (widthDivider + 1) + x) * 2 + 1] +=
                    tempPointF2[1]
            }
        }
    }
}
