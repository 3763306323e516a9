/*
 * Shifts mesh vertices around the detected eyes so the eyes appear moved in the warped image. The
 * single apply method reads the eye landmarks, derives an influence radius from the eye spacing,
 * converts the area around the eyes into a range of mesh grid cells, and then nudges each vertex
 * in that range toward a rotated offset scaled by the per-eye factors. The shift fades to zero at
 * the radius, grows with the size of percent, and points against percent's sign. mVerts is changed
 * in place, and nothing happens when face is null.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers

import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.Rect
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.MeshPresenter
import com.google.android.gms.vision.face.Face
import com.google.android.gms.vision.face.Landmark
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlin.math.sqrt

class MeshControllerEyeMove(moveLeftX: Float, moveRightX: Float, moveY: Float) : MeshController() {
    /**
     * moveLeftX and moveRightX weight the horizontal shift of vertices nearest the left or right
     * eye; moveY weights the vertical shift for both.
     */
    val moveLeftX: Float = moveLeftX
    val moveRightX: Float = moveRightX
    val moveY: Float = moveY

    /**
     * Vertex coordinates in mVerts are compared directly with landmark positions, so both must be
     * in the same space; pairs are stored row by row with WIDTH+1 vertices per row.
     */
    override fun apply(mVerts: FloatArray, bitmapWidth: Int, bitmapHeight: Int, percent: Float,
                       face: Face?, rect: Rect) {
        if (face != null) {
            val leftEyePoint :PointF? = face.landmarks?.firstOrNull { it.type == Landmark.LEFT_EYE }?.position
            val rightEyePoint :PointF? = face.landmarks?.firstOrNull { it.type == Landmark.RIGHT_EYE }?.position
            var eyeRad :Double? = null

            if (leftEyePoint != null && rightEyePoint != null) {
                val x: Float = leftEyePoint.x - rightEyePoint.x
                val y: Float = leftEyePoint.y - rightEyePoint.y
                eyeRad = sqrt((x * x + y * y).toDouble())

            }
            // Half the eye distance, e.g. eyes at (100,200) and (160,200) give 60 and a radius of
            // 30; with either eye missing it falls back to a tenth of bitmap width, e.g. 108 for
            // 1080.
            val radius: Float = eyeRad?.div(2)?.toFloat() ?: (1f * bitmapWidth / 10)
            val rollDegrees: Float = Math.toDegrees(face.eulerZ.toDouble()).toFloat()
            val matrix = Matrix()
            val offset = floatArrayOf(0f, 0f)

            // Whole-grid default; if neither eye is found, every vertex is visited but left where
            // it is because temp stays zero.
            var ran = Rect(0, 0, MeshPresenter.WIDTH - 1, MeshPresenter.HEIGHT - 1)

            // Area around the eyes, converted from bitmap pixels to mesh grid cells
            if (leftEyePoint != null && rightEyePoint != null) {
                val minX = min(leftEyePoint.x, rightEyePoint.x)
                val maxX = max(leftEyePoint.x, rightEyePoint.x)
                val minY = min(leftEyePoint.y, rightEyePoint.y)
                val maxY = max(leftEyePoint.y, rightEyePoint.y)
                ran = Rect(
                    (minX - radius).toInt(),
                    (minY - radius).toInt(),
                    (maxX + radius).toInt(),
                    (maxY + radius).toInt()
                )
                // Floor on left and top and ceil on right and bottom widen the range, so cells
                // only partly inside the eye box are still visited.
                ran.left = floor(ran.left * 1f * MeshPresenter.WIDTH / bitmapWidth).toInt()
                ran.right = ceil(ran.right * 1f * MeshPresenter.WIDTH / bitmapWidth).toInt()
                ran.top = floor(ran.top * 1f * MeshPresenter.HEIGHT / bitmapHeight).toInt()
                ran.bottom = ceil(ran.bottom * 1f * MeshPresenter.HEIGHT / bitmapHeight).toInt()
            } else if (leftEyePoint == null && rightEyePoint != null) {
                val minY = rightEyePoint.y - radius
                val maxY = rightEyePoint.y + radius
                val minX = rightEyePoint.x - radius
                val maxX = rightEyePoint.x + radius
                ran = Rect(minX.toInt(), minY.toInt(), maxX.toInt(), maxY.toInt())
                ran.left = floor(ran.left * 1f * MeshPresenter.WIDTH / bitmapWidth).toInt()
                ran.right = ceil(ran.right * 1f * MeshPresenter.WIDTH / bitmapWidth).toInt()
                ran.top = floor(ran.top * 1f * MeshPresenter.HEIGHT / bitmapHeight).toInt()
                ran.bottom = ceil(ran.bottom * 1f * MeshPresenter.HEIGHT / bitmapHeight).toInt()
            } else if (leftEyePoint != null && rightEyePoint == null) {
                val minY = leftEyePoint.y - radius
                val maxY = leftEyePoint.y + radius
                val minX = leftEyePoint.x - radius
                val maxX = leftEyePoint.x + radius
                ran = Rect(minX.toInt(), minY.toInt(), maxX.toInt(), maxY.toInt())
                ran.left = floor(ran.left * 1f * MeshPresenter.WIDTH / bitmapWidth).toInt()
                ran.right = ceil(ran.right * 1f * MeshPresenter.WIDTH / bitmapWidth).toInt()
                ran.top = floor(ran.top * 1f * MeshPresenter.HEIGHT / bitmapHeight).toInt()
                ran.bottom = ceil(ran.bottom * 1f * MeshPresenter.HEIGHT / bitmapHeight).toInt()
            }
            val temp = floatArrayOf(0f, 0f)
            val width = MeshPresenter.WIDTH
            // Clamp to valid grid indices, since the box can reach past the bitmap edges and would
            // otherwise index outside mVerts.
            ran.left = max(ran.left, 0)
            ran.right = min(ran.right, MeshPresenter.WIDTH - 1)
            ran.top = max(ran.top, 0)
            ran.bottom = min(ran.bottom, MeshPresenter.HEIGHT - 1)

            var x = ran.left
            while (x <= ran.right) {
                var y = ran.top
                while (y <= ran.bottom) {

                    // Two floats per vertex and width+1 per row, e.g. x=3, y=2, width 20 gives
                    // (2*21+3)*2 = 90.
                    val idx = (y * (width + 1) + x) * 2
                    val mX = mVerts[idx + 0]
                    val mY = mVerts[idx + 1]

                    temp[0] = 0f
                    temp[1] = 0f

                    if (leftEyePoint != null || rightEyePoint != null) {
                        val distanceLeft = if (leftEyePoint != null) {
                            val dx = leftEyePoint.x - mX
                            val dy = leftEyePoint.y - mY
                            sqrt((dx * dx + dy * dy).toDouble())
                        } else Double.MAX_VALUE
                        val distanceRight = if (rightEyePoint != null) {
                            val dx = rightEyePoint.x - mX
                            val dy = rightEyePoint.y - mY
                            sqrt((dx * dx + dy * dy).toDouble())
                        } else Double.MAX_VALUE
                        if (distanceLeft != Double.MAX_VALUE || distanceRight != Double.MAX_VALUE) {
                            // Each vertex follows the nearer eye
                            val finalEyePoint = if (distanceLeft < distanceRight) leftEyePoint else rightEyePoint
                            // On equal distances the right eye is chosen.
                            val dx = finalEyePoint!!.x - mX
                            val dy = finalEyePoint.y - mY
                            val r = sqrt(dx * dx + dy * dy)
                            // Skips vertices beyond the radius or exactly on the eye center; y
                            // must be advanced here because the loop only increments at its
                            // bottom, else it would never end.
                            if (r > radius || r <= 0) {
                                y++
                                continue
                            }

                            // Cubic falloff from the eye center to the radius
                            val factor = 1 - r / radius * r / radius * r / radius
                            val scale = radius * factor
                            offset[0] = scale
                            offset[1] = scale

                            if (finalEyePoint == leftEyePoint) {
                                offset[0] *= moveLeftX
                            } else {
                                offset[0] *= moveRightX
                            }
                            offset[1] *= moveY

                            // Rotating by the head roll makes the push follow a tilted face;
                            // mapVectors ignores translation.
                            matrix.setRotate(rollDegrees)
                            matrix.mapVectors(offset, offset)
                            // Factor is applied a second time, so the shift falls off faster.
                            // Example: radius 30, r 15, moveY 1, percent 0.4 gives offset 26.25,
                            // change -0.175 and a vertical shift of about -4.59.
                            val change = -sign(percent) * abs(percent / 2) * factor
                            temp[0] = offset[0] * change
                            temp[1] = change * offset[1]
                        }
                    }
                    // Vertices skipped or outside the range keep their positions; others get their
                    // offset added, which is zero when no eye applied.
                    mVerts[idx + 0] = mX + temp[0]
                    mVerts[idx + 1] = mY + temp[1]
                    y++
                }
                x++
            }
        }
    }
}
