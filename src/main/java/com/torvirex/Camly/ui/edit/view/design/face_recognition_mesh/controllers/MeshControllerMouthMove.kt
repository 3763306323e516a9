/*
 * Reshapes the mouth by pushing mesh vertices near the two mouth-corner landmarks. It derives a
 * radius from the corners' spacing, turns the corners' bitmap-space box into a clamped range of
 * mesh cells, and moves each vertex in that range by an offset. Each offset is scaled by the
 * per-axis gains, fades with distance from the nearest corner and is rotated by the face's roll.
 * Offsets are added to mVerts in place, so repeated calls accumulate.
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

/**
 * moveLeftX scales horizontal displacement for vertices nearest the left corner, and moveRightX
 * does the same for the right corner. moveY scales vertical displacement for all vertices, and a
 * zero gain cancels that axis.
 */
class MeshControllerMouthMove(
    val moveLeftX: Float,
    val moveRightX: Float,
    val moveY: Float
) : MeshController() {
    /**
     * Returns with mVerts untouched when there is no face. When percent is 0, amount becomes 0, so
     * every vertex keeps its position.
     */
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
        // The radius is half the corner-to-corner distance: corners at (300,500) and (500,500)
        // give 100. When either corner is missing, the elvis fallback applies after the
        // multiplication, giving bitmapWidth/10.
        val radius = distance?.div(2)?.toFloat() ?: 1f * bitmapWidth / 10

        val pointLeft = face.landmarks?.find { it.type == Landmark.LEFT_MOUTH }?.position
        val pointRight = face.landmarks?.find { it.type == Landmark.RIGHT_MOUTH }?.position


        val rotDegree = Math.toDegrees(face.eulerZ.toDouble()).toFloat()

        val matrix = Matrix()
        val v = floatArrayOf(0f, 0f)

        var r: Rect

        // Builds the search window: the whole mesh when neither corner is found, a square of side
        // 2·radius around a lone corner, or the corners' bounding box grown by radius when both
        // are found.
        if (pointLeft == null && pointRight == null) {
            r = Rect(0, 0, MeshPresenter.WIDTH - 1, MeshPresenter.HEIGHT - 1)
        } else {
            if (pointLeft == null) {
                if (pointRight == null) {
                    r = Rect(0, 0, MeshPresenter.WIDTH - 1, MeshPresenter.HEIGHT - 1)
                } else {
                    r = Rect(
                        (pointRight.x - radius).toInt(),
                        (pointRight.y - radius).toInt(),
                        (pointRight.x + radius).toInt(),
                        (pointRight.y + radius).toInt()
                    )

                    // Converts bitmap pixels to mesh cells, flooring the low edges and ceiling the
                    // high edges so the window only widens. For example, with bitmapWidth 1000, a
                    // WIDTH of 50 and the span 340..460, the result is 17..23.
                    r.left = floor(1f * r.left * MeshPresenter.WIDTH / bitmapWidth).toInt()
                    r.right = ceil(1f * r.right * MeshPresenter.WIDTH / bitmapWidth).toInt()
                    r.top = floor(1f * r.top * MeshPresenter.HEIGHT / bitmapHeight).toInt()
                    r.bottom = ceil(1f * r.bottom * MeshPresenter.HEIGHT / bitmapHeight).toInt()
                }
            } else {
                if (pointRight == null) {
                    r = Rect(
                        (pointLeft.x - radius).toInt(),
                        (pointLeft.y - radius).toInt(),
                        (pointLeft.x + radius).toInt(),
                        (pointLeft.y + radius).toInt()
                    )

                    r.left = floor(1f * r.left * MeshPresenter.WIDTH / bitmapWidth).toInt()
                    r.right = ceil(1f * r.right * MeshPresenter.WIDTH / bitmapWidth).toInt()
                    r.top = floor(1f * r.top * MeshPresenter.HEIGHT / bitmapHeight).toInt()
                    r.bottom = ceil(1f * r.bottom * MeshPresenter.HEIGHT / bitmapHeight).toInt()
                } else {
                    val mi = PointF(min(pointLeft.x, pointRight.x), min(pointLeft.y, pointRight.y))
                    val ma = PointF(max(pointLeft.x, pointRight.x), max(pointLeft.y, pointRight.y))

                    r = Rect(
                        (mi.x - radius).toInt(), (mi.y - radius).toInt(),
                        (ma.x + radius).toInt(), (ma.y + radius).toInt()
                    )

                    r.left = floor(1f * r.left * MeshPresenter.WIDTH / bitmapWidth).toInt()
                    r.right = ceil(1f * r.right * MeshPresenter.WIDTH / bitmapWidth).toInt()
                    r.top = floor(1f * r.top * MeshPresenter.HEIGHT / bitmapHeight).toInt()
                    r.bottom = ceil(1f * r.bottom * MeshPresenter.HEIGHT / bitmapHeight).toInt()
                }
            }
        }

        val p = floatArrayOf(0f, 0f)
        val wSlice = MeshPresenter.WIDTH
        // The clamp keeps j and k on the grid, so idx stays inside mVerts even when the window
        // spills past the image edge.
        r.left = max(r.left, 0)
        r.right = min(r.right, MeshPresenter.WIDTH - 1)
        r.top = max(r.top, 0)
        r.bottom = min(r.bottom, MeshPresenter.HEIGHT - 1)

        for (j in r.left..r.right) {
            for (k in r.top..r.bottom) {
                // Vertices are stored row-major, with WIDTH+1 vertices per row and an x,y pair for
                // each vertex.
                val idx = (k * (wSlice + 1) + j) * 2
                val px = mVerts[idx + 0]
                val py = mVerts[idx + 1]

                p[0] = 0f
                p[1] = 0f

                if (pointLeft != null || pointRight != null) {
                    // nearest mouth corner to the vertex
                    val point = arrayOf(pointLeft, pointRight).minByOrNull { candidate ->
                        candidate?.let { sqrt(((it.x - px) * (it.x - px) + (it.y - py) * (it.y - py)).toDouble()) }
                            ?: Double.MAX_VALUE
                    }
                    point?.let {
                        val dist = sqrt((it.x - px) * (it.x - px) + (it.y - py) * (it.y - py))

                        // Vertices beyond the radius, or exactly on the corner, keep a zero
                        // offset. Beyond the radius the falloff below would turn negative.
                        if (dist > radius) {
                            // pass
                        } else if(dist <= 0) {
                            // pass
                        } else {
                            // The falloff is cubic: at a distance of 50 with a radius of 100,
                            // factor = 1 − 0.125 = 0.875.
                            val factor = 1.0f - (dist / radius) * (dist / radius) * (dist / radius)

                            v[0] = factor * radius
                            v[1] = factor * radius

                            if (point == pointLeft)
                                v[0] *= moveLeftX
                            else
                                v[0] *= moveRightX

                            v[1] *= moveY

                            // Turns the axis-aligned push into the tilted face's frame using the
                            // rotation derived from eulerZ.
                            matrix.setRotate(rotDegree)
                            matrix.mapVectors(v, v)

                            val s = percent
                            // Equals −percent/2·factor, so the offset is proportional to factor
                            // squared. Example: percent 1, factor 0.875, radius 100, moveLeftX 1
                            // and moveY 0 give v = (87.5, 0), amount = −0.4375 and an x offset of
                            // about −38.3.
                            val amount = -abs((s / 2)) * factor * sign(s)
                            p[0] = v[0] * amount
                            p[1] = v[1] * amount

                        }
                    }
                }

                // p is reset for each vertex, so untouched vertices are written back unchanged.
                mVerts[idx + 0] = px + p[0]
                mVerts[idx + 1] = py + p[1]
            }
        }
    }
}
