/*
 * Warps the mesh around the detected eyes by pushing or pulling vertices relative to the nearest
 * eye center, with strength set by percent. Half the eye distance sets the radius of influence. A
 * mesh-cell rectangle covering both eyes plus that radius limits which vertices are visited.
 * Unequal scales are first rotated by the face's Z angle. mVerts is changed in place, and its
 * coordinates are compared directly with landmark positions.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers

import android.graphics.Matrix
import android.graphics.Rect
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.MeshPresenter
import com.google.android.gms.vision.face.Face
import com.google.android.gms.vision.face.Landmark
import kotlin.math.*

class MeshControllerEyeScale2(
        val scaleX: Float,
        val scaleY: Float
) : MeshController() {
    override fun apply(
            mVerts: FloatArray,
            bitmapWidth: Int,
            bitmapHeight: Int,
            percent: Float,
            face: Face?,
            rect: Rect
    ) {
        face?.let {
            //eye
            val l = face.landmarks?.filter { it.type == Landmark.LEFT_EYE }?.firstOrNull()?.position
            val r = face.landmarks?.filter { it.type == Landmark.RIGHT_EYE }?.firstOrNull()?.position
            // Eyes at (100,200) and (180,200) give a radius of 40; with one or no eye found, a
            // tenth of the bitmap width is used instead.
            val radius = l?.let {
                r?.let {
                    val d = sqrt((l.x - r!!.x) * (l.x - r!!.x) + (l.y - r!!.y) * (l.y - r!!.y))
                    (d / 2).toFloat()
                }
            } ?: bitmapWidth * 1.0f / 10
            // area around the eyes in mesh coordinates; the whole mesh when no eye is found
            val eyeRect = if (l == null && r == null) {
                Rect(0, 0, MeshPresenter.WIDTH - 1, MeshPresenter.HEIGHT - 1)
            } else {
                // Bounding box of the found eye points, which shrinks to a single point when only
                // one eye exists; the outer r!! runs only when l is null, and this branch is
                // reached only if at least one eye is present.
                var left = l?.let {
                    r?.let {
                        min(l.x, r!!.x)
                    } ?: l.x
                } ?: r!!.x

                var right = l?.let {
                    r?.let {
                        max(l.x, r!!.x)
                    } ?: l.x
                } ?: r!!.x
                var top = l?.let {
                    r?.let {
                        min(l.y, r!!.y)
                    } ?: l.y
                } ?: r!!.y

                var bottom = l?.let {
                    r?.let {
                        max(l.y, r!!.y)
                    } ?: l.y
                } ?: r!!.y
                Rect().apply {
                    this.left = (left - radius).toInt()
                    this.right = (right + radius).toInt()
                    this.top = (top - radius).toInt()
                    this.bottom = (bottom + radius).toInt()

                    // Pixel bounds become mesh cell indices, with floor and ceil so partly covered
                    // cells are kept; 60 px on a 600-wide bitmap with WIDTH 50 gives 5.
                    this.left = floor(this.left * 1.0f * MeshPresenter.WIDTH / bitmapWidth).toInt()
                    this.right = ceil(this.right * 1.0f * MeshPresenter.WIDTH / bitmapWidth).toInt()
                    this.top = floor(this.top * 1.0f * MeshPresenter.HEIGHT / bitmapHeight).toInt()
                    this.bottom = ceil(this.bottom * 1.0f * MeshPresenter.HEIGHT / bitmapHeight).toInt()
                }
            }

            var scaleX = scaleX
            var scaleY = scaleY
            // Only unequal scales are rotated by the face roll so the stretch axis follows head
            // tilt; equal scales are used as given.
            if (scaleX != scaleY) {
                var direction = floatArrayOf(0f, 0f)
                val angle = Matrix().apply {
                    val euler = face.eulerZ
                    val e = Math.toDegrees(euler.toDouble()).toFloat()
                    direction[0] = scaleX
                    direction[1] = scaleY
                    setRotate(e)
                    mapVectors(direction, direction)
                    scaleX = direction[0]
                    scaleY = direction[1]
                }
            }

            var dst = floatArrayOf(0f, 0f)
            val w = MeshPresenter.WIDTH
            // Clamping keeps every index computed below inside the mesh, since the radius can push
            // the box past the image edges.
            eyeRect.left = max(eyeRect.left, 0)
            eyeRect.right = min(eyeRect.right, MeshPresenter.WIDTH - 1)
            eyeRect.top = max(eyeRect.top, 0)
            eyeRect.bottom = min(eyeRect.bottom, MeshPresenter.HEIGHT - 1)


            for (x in eyeRect.left..eyeRect.right) {
                (eyeRect.top..eyeRect.bottom).forEach {
                    // Each row holds w + 1 vertices of two floats each; x 3, row 2, w 10 gives 2 *
                    // (3 + 22) = 50.
                    val idx0 = 2 * (x + it * (w + 1))
                    val ptX = mVerts[idx0 + 0]
                    val ptY = mVerts[idx0 + 1]
                    dst[0] = 0f
                    dst[1] = 0f
                    if (l != null || r != null) {
                        val l_dist = l?.let {
                            val l_dx = l.x - ptX
                            val l_dy = l.y - ptY
                            sqrt((l_dx * l_dx + l_dy * l_dy).toDouble())
                        } ?: Double.MAX_VALUE

                        val r_dist = r?.let {
                            val r_dx = r.x - ptX
                            val r_dy = r.y - ptY
                            sqrt((r_dx * r_dx + r_dy * r_dy).toDouble())
                        } ?: Double.MAX_VALUE

                        if (l_dist != Double.MAX_VALUE || r_dist != Double.MAX_VALUE) {

                            // A missing eye has distance MAX_VALUE, so the nearest present eye is
                            // always chosen.
                            val center = if (l_dist < r_dist) l else r
                            val cx = center!!.x
                            val cy = center!!.y
                            val dx = cx - ptX
                            val dy = cy - ptY
                            val dist = sqrt(dx * dx + dy * dy)
                            // Skipping here also skips the write-back, so vertices beyond the
                            // radius or exactly on the center stay unchanged.
                            if (dist > radius || dist <= 0f) return@forEach
                            // cubic falloff from the eye center to the edge of the radius
                            val alpha = 1 - dist / radius * dist / radius * dist / radius
                            // The displacement points toward the center and is scaled by alpha; at
                            // half the radius, alpha is 1 - 0.125 = 0.875.
                            dst[0] = alpha * (cx - ptX)
                            dst[1] = alpha * (cy - ptY)
                            if (scaleX != 1f || scaleY != 1f) {

                                // magnitude * cos(delta_angle) is the displacement's component
                                // along (scaleX, scaleY), and multiplying by both scales makes the
                                // result lie along the scale vector.
                                val angle_direction = atan2(dst[1].toDouble(), dst[0].toDouble())
                                val angle_scale = atan2(scaleY.toDouble(), scaleX.toDouble())
                                val delta_angle = angle_direction - angle_scale

                                val magnitude = hypot(dst[0].toDouble(), dst[1].toDouble())

                                val px = magnitude * cos(delta_angle)
                                dst[0] = scaleX * px.toFloat()
                                dst[1] = scaleY * px.toFloat()
                            }
                            // Positive percent pushes vertices away from the center and negative
                            // percent pulls them in; alpha is applied a second time, so percent
                            // 0.4 at alpha 0.875 gives k = -0.175.
                            val k = -sign(percent) * abs(percent / 2) * alpha
                            dst[0] = (k * dst[0])
                            dst[1] = (k * dst[1])
                        }
                    }
                    // Vertices inside the box where no displacement was computed get zero added
                    // and keep their positions.
                    mVerts[idx0 + 0] = ptX + dst[0]
                    mVerts[idx0 + 1] = ptY + dst[1]
                }
            }
        }
    }
}
