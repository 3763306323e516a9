/*
 * Enlarges or shrinks the mouth by moving mesh vertices in place around the midpoint of the mouth
 * corners, optionally along a scale axis from scaleX and scaleY turned with the head's roll. The
 * work area is a square of the mouth radius, converted from bitmap pixels to grid cells and
 * clamped to the mesh. Each vertex inside the circle moves along its line to the center by a cubic
 * falloff times half of percent. Nothing changes without a face.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers

import android.graphics.Matrix
import android.graphics.Rect
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.MeshPresenter
import com.google.android.gms.vision.face.Face
import com.google.android.gms.vision.face.Landmark

class MeshControllerMouthScale2(val scaleX: Float, val scaleY: Float) : MeshController() {

    override fun apply(
        mVerts: FloatArray,
        bitmapWidth: Int,
        bitmapHeight: Int,
        percent: Float,
        face: Face?,
        rect: Rect
    ) {
        if (face != null) {

            val leftMouth = face.landmarks?.filter { it.type == Landmark.LEFT_MOUTH }
                ?.firstOrNull()?.position
            val rightMouth = face.landmarks?.filter { it.type == Landmark.RIGHT_MOUTH }
                ?.firstOrNull()?.position
            val distance = if (rightMouth == null || leftMouth == null) {
                null
            } else {
                val dx = leftMouth.x - rightMouth.x
                val dy = leftMouth.y - rightMouth.y
                Math.sqrt((dx * dx + dy * dy).toDouble())
            }
            val radius = distance?.div(2)?.toFloat() ?: bitmapWidth * 1f / 10f

            // Center point between the mouth corners
            val point = (face.landmarks?.filter { it.type == Landmark.LEFT_MOUTH }
                ?.firstOrNull()?.position + face.landmarks?.filter { it.type == Landmark.RIGHT_MOUTH }
                ?.firstOrNull()?.position).div(2f)

            val prMat = Matrix()

            // Scale vector (rotated by face rotation)
            val r = floatArrayOf(0f, 0f)
            var sx = scaleX
            var sy = scaleY

            // Rotates the (scaleX, scaleY) vector by eulerZ degrees so the stretch axis follows
            // head tilt; equal scales keep the vector unrotated.
            if (scaleX != scaleY) {
                val a = Math.toDegrees(face.eulerZ.toDouble()).toFloat()

                r[0] = scaleX
                r[1] = scaleY
                prMat.setRotate(a)
                prMat.mapVectors(r)
                sx = r[0]
                sy = r[1]
            }

            val rectf = if (point != null) {
                Rect(
                    (point.x - radius).toInt(),
                    (point.y - radius).toInt(),
                    (point.x + radius).toInt(),
                    (point.y + radius).toInt()
                ).apply {
                    // Maps bitmap pixels to grid indices, flooring the low edges and ceiling the
                    // high ones so every cell the circle touches is kept: with bitmapWidth 1000
                    // and WIDTH 50, left 305 becomes 15 and right 395 becomes 20.
                    left = Math.floor((1f * left * MeshPresenter.WIDTH / bitmapWidth).toDouble()).toInt()
                    right = Math.ceil((1f * right * MeshPresenter.WIDTH / bitmapWidth).toDouble()).toInt()
                    top = Math.floor((1f * top * MeshPresenter.HEIGHT / bitmapHeight).toDouble()).toInt()
                    bottom = Math.ceil((1f * bottom * MeshPresenter.HEIGHT / bitmapHeight).toDouble()).toInt()
                }
            } else {
                Rect(0, 0, MeshPresenter.WIDTH - 1, MeshPresenter.HEIGHT - 1)
            }

            val pr = floatArrayOf(0f, 0f)
            // Mesh width in cells
            val sl = MeshPresenter.WIDTH

            rectf.left = Math.max(rectf.left, 0)
            rectf.right = Math.min(rectf.right, MeshPresenter.WIDTH - 1)
            rectf.top = Math.max(rectf.top, 0)
            rectf.bottom = Math.min(rectf.bottom, MeshPresenter.HEIGHT - 1)

            var x = rectf.left
            while (x <= rectf.right) {
                var y = rectf.top
                while (y <= rectf.bottom) {

                    // Vertices are interleaved x,y pairs in rows of WIDTH+1; with WIDTH 50, x 3
                    // and y 2 give index (2*51+3)*2 = 210.
                    val vx = (y * (sl + 1) + x) * 2 + 0
                    val vy = vx + 1

                    val vx1 = mVerts[vx]
                    val vy1 = mVerts[vy]
                    pr[0] = 0f
                    pr[1] = 0f
                    if (point == null) {
                        pr[0] = 0f
                        pr[1] = 0f
                    } else {
                        val dx = point.x - vx1
                        val dy = point.y - vy1
                        val pointDist = Math.sqrt((dx * dx + dy * dy).toDouble()).toFloat()
                        // Vertices outside the circle stay put, and one exactly at the center is
                        // skipped since it has no direction to move in.
                        if (pointDist > radius || pointDist <= 0) {
                            pr[0] = 0f
                            pr[1] = 0f
                        } else {

                            // Cubic falloff from 1 at the center to 0 at the rim; at half the
                            // radius g is 1 - 0.125 = 0.875.
                            val g = 1.0f - pointDist / radius * pointDist / radius * pointDist / radius
                            val dx1 = (point.x - vx1) * g
                            val dy1 = (point.y - vy1) * g

                            r[0] = dx1
                            r[1] = dy1

                            // Keeps only the part of the offset along the (sx, sy) direction,
                            // found as l times the cosine of the angle between them, then
                            // multiplies by sx and sy; for example sx 0 and sy 1 moves vertices
                            // only vertically.
                            if (sx != 1f || sy != 1f) {
                                val l = Math.hypot(r[0].toDouble(), r[1].toDouble())
                                val a0 = Math.atan2(r[1].toDouble(), r[0].toDouble())
                                val a1 = Math.atan2(sy.toDouble(), sx.toDouble())
                                val diff = a0 - a1
                                val v = (l * Math.cos(diff)).toFloat()
                                r[0] = v * sx
                                r[1] = v * sy
                            }
                            val coefficient = percent / 2f
                            // Equals -percent/2 * g; since r points toward the center, positive
                            // percent moves vertices outward: at g 0.875 and percent 1, an offset
                            // r of 17.5 px becomes a 7.66 px move away from the center.
                            val f = -Math.signum(coefficient) * Math.abs(coefficient) * g
                            pr[0] = r[0] * f
                            pr[1] = r[1] * f
                        }
                    }
                    mVerts[vx] = vx1 + pr[0]
                    mVerts[vy] = vy1 + pr[1]
                    y++
                }
                x++
            }
        }
    }
}
