/*
 * Twists the mouth region by rotating nearby mesh vertices about a pivot built from the two
 * mouth-corner landmarks. The radius and the clamped cell window are built the same way as in
 * MeshControllerMouthMove. Each vertex inside the radius is rotated by an angle that fades with
 * distance from the pivot, and the resulting shift is added into mVerts in place.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers

import android.graphics.Matrix
import android.graphics.Rect
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.MeshPresenter
import com.google.android.gms.vision.face.Face
import com.google.android.gms.vision.face.Landmark
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class MeshControllerMouthRotate() : MeshController() {

    override fun apply(mVerts: FloatArray, bitmapWidth: Int, bitmapHeight: Int, percent: Float, face: Face?, rect: Rect) {
        if (face == null) {
            return
        }
        
        // the left and right mouth corners
        val left = face.landmarks?.find { it.type == Landmark.LEFT_MOUTH }?.position
        val right = face.landmarks?.find { it.type == Landmark.RIGHT_MOUTH }?.position

        val distance = if (left != null && right != null)
            sqrt(((left.x - right.x) * (left.x - right.x) + (left.y - right.y) * (left.y - right.y)).toDouble())
        else
            null
        // The radius is half the corner spacing, or bitmapWidth/10 when either corner is missing.
        val radius = distance?.div(2)?.toFloat() ?: 1f * bitmapWidth / 10

        val pointLeft = face.landmarks?.find { it.type == Landmark.LEFT_MOUTH }?.position
        val pointRight = face.landmarks?.find { it.type == Landmark.RIGHT_MOUTH }?.position
        // The pivot combines both corners through plus and div(2f). When it comes back null, the
        // window covers the whole mesh and the loop below leaves every vertex unchanged.
        val point = pointLeft.plus(pointRight).div(2f)

        val matrix = Matrix()
        val v = floatArrayOf(0f, 0f)

        var r: Rect

        if (point == null) {
            r = Rect(0, 0, MeshPresenter.WIDTH - 1, MeshPresenter.HEIGHT - 1)
        } else {
            r = Rect(
                (point.x - radius).toInt(),
                (point.y - radius).toInt(),
                (point.x + radius).toInt(),
                (point.y + radius).toInt()
            )

            // Converts the pixel box to mesh cells, flooring the low edges and ceiling the high
            // edges, before clamping to the grid.
            r.left = floor(1f * r.left * MeshPresenter.WIDTH / bitmapWidth).toInt()
            r.right = ceil(1f * r.right * MeshPresenter.WIDTH / bitmapWidth).toInt()
            r.top = floor(1f * r.top * MeshPresenter.HEIGHT / bitmapHeight).toInt()
            r.bottom = ceil(1f * r.bottom * MeshPresenter.HEIGHT / bitmapHeight).toInt()
        }

        val p = floatArrayOf(0f, 0f)
        val wSlice = MeshPresenter.WIDTH


        r.left = max(r.left, 0)
        r.right = min(r.right, MeshPresenter.WIDTH - 1)
        r.top = max(r.top, 0)
        r.bottom = min(r.bottom, MeshPresenter.HEIGHT - 1)

        for (j in r.left..r.right) {
            for (k in r.top..r.bottom) {
                val idx = (k * (wSlice + 1) + j) * 2
                val px = mVerts[idx + 0]
                val py = mVerts[idx + 1]

                p[0] = 0f
                p[1] = 0f

                point?.let {
                    val dist = sqrt((it.x - px) * (it.x - px) + (it.y - py) * (it.y - py))

                    // Vertices outside the radius or exactly on the pivot are left where they are.
                    if (dist > radius) {
                        // pass
                    } else if(dist <= 0) {
                        // pass
                    } else {
                        v[0] = px
                        v[1] = py

                        val direction = if (point == point) 1 else -1

                        // The angle is percent·90° scaled by the cubic falloff. For example,
                        // percent 0.5 at dist/radius 0.5 gives 45·0.875 = 39.375°, and a negative
                        // percent turns the other way. The rotation is about the pivot, not the
                        // origin.
                        matrix.setRotate(percent * 90 * direction * (1.0f - (dist / radius) * (dist / radius) * (dist / radius)), it.x, it.y)
                        matrix.mapPoints(v, v)

                        p[0] = v[0] - px
                        p[1] = v[1] - py
                    }
                }

                mVerts[idx + 0] = px + p[0]
                mVerts[idx + 1] = py + p[1]
            }
        }
    }
}
