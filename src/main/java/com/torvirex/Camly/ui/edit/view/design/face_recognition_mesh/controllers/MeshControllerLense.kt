/*
 * Applies a radial lens warp centred on the detected face. Mesh vertices inside the face
 * rectangle, mapped to grid cells, move along the line to the face center by a fraction of their
 * offset. The shift fades to zero at half the face's larger side.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers

import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.MeshPresenter
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.center
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.rect
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.toRect
import com.google.android.gms.vision.face.Face
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.sign
import kotlin.math.sqrt

class MeshControllerLense : MeshController() {
    override fun apply(mVerts: FloatArray, bitmapWidth: Int, bitmapHeight: Int, percent: Float, face: Face?, rect: android.graphics.Rect) {
        if (face == null) {
            return
        }
        val faceRect = face.rect
        val faceCenter = faceRect.center
        val faceRadius = max(faceRect.width(), faceRect.height()) / 2f

        // Converts the face rectangle from bitmap pixels to grid cells, rounding outward so edge
        // cells are included; the loops then clamp it to the grid.
        faceRect.toRect().apply {
            this.left =
                floor((this.left * 1f * MeshPresenter.WIDTH) / bitmapWidth.toFloat()).toInt()
            this.right = ceil((this.right * 1f * MeshPresenter.WIDTH) / bitmapWidth.toFloat()).toInt()
            this.top =
                floor((this.top * 1f * MeshPresenter.HEIGHT) / bitmapHeight.toFloat()).toInt()
            this.bottom = ceil((this.bottom * 1f * MeshPresenter.HEIGHT) / bitmapHeight.toFloat()).toInt()
        }.let { rect  ->
            val d = FloatArray(2) { 0F }
            val w: Int = MeshPresenter.WIDTH
            for (x in (rect.left).coerceAtLeast(0)..(rect.right).coerceAtMost(
                MeshPresenter.WIDTH - 1
            )) {
                for (y in (rect.top).coerceAtLeast(0)..(rect.bottom).coerceAtMost(
                    MeshPresenter.HEIGHT - 1
                )) {
                    // The row stride is WIDTH + 1 vertices, with two floats each.
                    val index = 2 * (x + y * (w + 1))
                    val X = mVerts[index + 0]
                    val Y = mVerts[index + 1]
                    d[0] = 0f
                    d[1] = 0f
                    val k = 0.05f
                    // horizontal distance is stretched so the affected area follows the face's aspect ratio
                    val dxScaled = (faceCenter.x - X) * (faceRect.height() / faceRect.width())
                    val r = sqrt((dxScaled * dxScaled + (faceCenter.y - Y) * (faceCenter.y - Y)).toDouble()).toFloat()

                    // Vertices with r in (0, faceRadius] move, scaled by s = 1 - (r/faceRadius)^3;
                    // a vertex exactly at the center is skipped.
                    if (!(r > faceRadius) && !(r <= 0)) {
                        val s = 1.0f - r / faceRadius * r / faceRadius * r / faceRadius
                        // amount equals k * percent * s, so a positive percent moves the vertex
                        // toward the center. For example, with faceRadius 100, a vertex 50 px
                        // straight above the center and percent 1, s = 0.875 and amount ≈ 0.044,
                        // which gives a shift of about 2.2 px.
                        val amount = sign(percent) * abs(k * percent) * s
                        val dx = amount * (faceCenter.x - X)
                        val dy = amount * (faceCenter.y - Y)
                        d[0] = dx
                        d[1] = dy
                    }
                    mVerts[index + 0] += d[0]
                    mVerts[index + 1] += d[1]
                }
            }
        }
    }
}
