/*
 * Twists the mesh around the eyebrows by rotating nearby vertices about brow points estimated from
 * face landmarks. apply sizes a radius from the eye spacing and extrapolates one brow point per
 * side. It then turns the pixel area around those points into grid cells and clamps it to the
 * grid. Each vertex in that area is rotated about its nearer brow point by an angle that grows
 * with percent and fades to zero at the radius. The left and right brows turn in opposite
 * directions, and the moved coordinates are written back into mVerts in place.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers

import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.Rect

import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.MeshPresenter.Companion.HEIGHT
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.MeshPresenter.Companion.WIDTH
import com.google.android.gms.vision.face.Face
import com.google.android.gms.vision.face.Landmark

class MeshControllerBrowsRotate : MeshController() {

    override fun apply(mVerts: FloatArray, bitmapWidth: Int, bitmapHeight: Int, percent: Float, face: Face?, rect: Rect) {
        // Without a face there are no landmarks to work from, so the mesh is left as it is.
        if (face == null) return

        // Distance between the first left-eye and first right-eye landmarks; it stays null when
        // either eye is missing.
        val eyeDistance = face?.landmarks?.filter { it.type == Landmark.LEFT_EYE }?.firstOrNull()?.position?.let { leftEye ->
            face?.landmarks?.filter { it.type == Landmark.RIGHT_EYE }?.firstOrNull()?.position?.let { rightEye ->
                val deltaX = leftEye.x - rightEye.x
                val deltaY = leftEye.y - rightEye.y
                Math.sqrt((deltaX * deltaX + deltaY * deltaY).toDouble())
            }
        }

        // Eyes 80 px apart give a radius of 40; with no eye pair, a 1000-px-wide bitmap falls back
        // to a radius of 100.
        val radius = if (eyeDistance != null) (eyeDistance / 2).toFloat() else bitmapWidth * 1.0f / 10.0f

        // Brow points are extrapolated from each eye, away from the mouth corner on the same side
        val leftBrow  = face?.landmarks?.filter { it.type == Landmark.LEFT_EYE   }?.firstOrNull()?.position + (face?.landmarks?.filter { it.type == Landmark.LEFT_EYE }?.firstOrNull()?.position - face?.landmarks?.filter { it.type == Landmark.LEFT_MOUTH }?.firstOrNull()?.position) * 100.0f / 308.0f
        val rightBrow = face?.landmarks?.filter { it.type == Landmark.RIGHT_EYE }?.firstOrNull()?.position + (face?.landmarks?.filter { it.type == Landmark.RIGHT_EYE }?.firstOrNull()?.position - face?.landmarks?.filter { it.type == Landmark.RIGHT_MOUTH }?.firstOrNull()?.position) * 100.0f / 308.0f

        var affectedArea = Rect()

        val matrix = Matrix()
        val newPosition = floatArrayOf(0f, 0f)

        when {
            // With no brow point the whole grid is visited, but the per-vertex branch below is
            // skipped, so each vertex is rewritten with its own value.
            leftBrow == null && rightBrow == null -> affectedArea = Rect(0, 0, WIDTH - 1, HEIGHT - 1)
            leftBrow == null -> if (rightBrow != null) affectedArea = Rect((rightBrow.x - radius).toInt(), (rightBrow.y - radius).toInt(), (rightBrow.x + radius).toInt(), (rightBrow.y + radius).toInt())
                .apply {
                    // Pixel edges are mapped to grid cells, rounding outward so the box only
                    // grows. For a grid 50 cells wide over a 1000-px bitmap, left 105 becomes
                    // floor(5.25) = 5 and right 205 becomes ceil(10.25) = 11.
                    left = Math.floor((1.0f * left * WIDTH / bitmapWidth).toDouble()).toInt()
                    right = Math.ceil((1.0f * right * WIDTH / bitmapWidth).toDouble()).toInt()
                    top = Math.floor((1.0f * top * HEIGHT / bitmapHeight).toDouble()).toInt()
                    bottom = Math.ceil((1.0f * bottom * HEIGHT / bitmapHeight).toDouble()).toInt()
                }
            rightBrow == null -> if (leftBrow != null) affectedArea = Rect((leftBrow.x - radius).toInt(), (leftBrow.y - radius).toInt(), (leftBrow.x + radius).toInt(), (leftBrow.y + radius).toInt())
                .apply {
                    left = Math.floor((1.0f * left * WIDTH / bitmapWidth).toDouble()).toInt()
                    right = Math.ceil((1.0f * right * WIDTH / bitmapWidth).toDouble()).toInt()
                    top = Math.floor((1.0f * top * HEIGHT / bitmapHeight).toDouble()).toInt()
                    bottom = Math.ceil((1.0f * bottom * HEIGHT / bitmapHeight).toDouble()).toInt()
                }
            else -> leftBrow.let { l ->
                rightBrow.let { r ->
                    val l_x = Math.min(l.x, r.x)
                    val r_x = Math.max(l.x, r.x)
                    val l_y = Math.min(l.y, r.y)
                    val r_y = Math.max(l.y, r.y)
                    // The box spans both brow points and is padded by radius on every side, so it
                    // covers both rotation disks.
                    affectedArea = Rect((l_x - radius).toInt(), (l_y - radius).toInt(), (r_x + radius).toInt(), (r_y + radius).toInt())
                        .apply {
                            left      = Math.floor((1.0f * left      * WIDTH  / bitmapWidth ).toDouble()).toInt()
                            right     = Math.ceil ((1.0f * right     * WIDTH  / bitmapWidth ).toDouble()).toInt()
                            top       = Math.floor((1.0f * top       * HEIGHT / bitmapHeight).toDouble()).toInt()
                            bottom    = Math.ceil ((1.0f * bottom    * HEIGHT / bitmapHeight).toDouble()).toInt()
                        }
                }
            }
        }

        // Clamping keeps the cell range inside the grid before the vertex indices are computed.
        affectedArea.left   = Math.max(affectedArea.left, 0)
        affectedArea.right  = Math.min(affectedArea.right, WIDTH - 1)
        affectedArea.top    = Math.max(affectedArea.top, 0)
        affectedArea.bottom = Math.min(affectedArea.bottom, HEIGHT - 1)

        (affectedArea.left..affectedArea.right).forEach { column ->
            (affectedArea.top..affectedArea.bottom).forEach { row ->

                val vertexIndex = (row * (WIDTH + 1) + column) * 2
                // Each grid row holds WIDTH + 1 vertices of two floats. With WIDTH 50, row 2 and
                // column 3 start at (2 * 51 + 3) * 2 = 210.
                val originalX = mVerts[vertexIndex]
                val originalY = mVerts[vertexIndex + 1]

                // Reset for every vertex, so a vertex that is not moved gets a zero offset.
                newPosition[0] = 0.0f
                newPosition[1] = 0.0f

                if (leftBrow != null || rightBrow != null) {
                    var lBrowLength = Double.MAX_VALUE
                    var rBrowLength = Double.MAX_VALUE

                    if (leftBrow != null) lBrowLength = leftBrow.let { l ->
                            val dx = l.x - originalX
                            val dy = l.y - originalY
                            Math.sqrt((dx * dx + dy * dy).toDouble())
                        }

                    if (rightBrow != null) rBrowLength = rightBrow.let { r ->
                            val dx = r.x - originalX
                            val dy = r.y - originalY
                            Math.sqrt((dx * dx + dy * dy).toDouble())
                        }

                    if (lBrowLength != Double.MAX_VALUE || rBrowLength != Double.MAX_VALUE) {
                        // The nearer brow is picked by plain distance, and a tie goes to the right
                        // brow.
                        val ref = if (lBrowLength < rBrowLength) leftBrow else rightBrow
                        val dx1 = ref!!.x - originalX
                        // The vertical gap is scaled by browsYScale, so the affected region around
                        // the brow need not be a circle.
                        val dy1 = (ref.y - originalY) * browsYScale

                        val distance = Math.sqrt((dx1 * dx1 + dy1 * dy1).toDouble()).toFloat()

                        // This return skips only the current row step, so vertices outside the
                        // radius or exactly on the brow point keep their values.
                        if (distance > radius || distance <= 0) return@forEach

                        // The angle in degrees falls off with the cube of the relative distance.
                        // With percent 1 and distance at half the radius, it is 90 * (1 - 0.125) =
                        // 78.75.
                        val finalPower = 90.0f * percent * (1.0f - distance / radius * distance / radius * distance / radius)

                        newPosition[0] = originalX
                        newPosition[1] = originalY
                        // The two brows rotate in opposite directions around their own brow point,
                        // which keeps the effect mirrored across the face.
                        matrix.setRotate((if (ref == leftBrow) 1 else -1) * finalPower, ref.x, ref.y)
                        matrix.mapPoints(newPosition, newPosition)

                        // Only the offset is kept, so the write below adds it back onto the
                        // original coordinates.
                        newPosition[0] = newPosition[0] - originalX
                        newPosition[1] = newPosition[1] - originalY

                    }
                }

                mVerts[vertexIndex] = originalX + newPosition[0]
                mVerts[vertexIndex + 1] = originalY + newPosition[1]
            }
        }
    }
}
