/*
 * Warps a face mesh around two points set beyond each eye, on the side away from the mouth corner.
 * Grid vertices near these points are pushed outward or pulled inward, by an amount that fades
 * with distance. The eye landmarks set the radius of the warp, and a grid-cell bounding box limits
 * which vertices are visited. The scaleX and scaleY pair, turned by the head's roll, can limit
 * motion to one direction. Vertex coordinates in mVerts are changed in place.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers

import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.Rect
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.MeshPresenter.Companion.HEIGHT
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.MeshPresenter.Companion.WIDTH
import com.google.android.gms.vision.face.Face
import com.google.android.gms.vision.face.Landmark
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlin.math.sqrt

/**
 * scaleX and scaleY form the direction vector that motion is projected onto; equal values skip the
 * roll rotation.
 */
class MeshControllerBrowsScale2(val scaleX: Float, val scaleY: Float) : MeshController(){
    override fun apply(
        mVerts: FloatArray,
        bitmapWidth: Int,
        bitmapHeight: Int,
        percent: Float,
        face: Face?,
        rect: Rect
    ) {
        // Without a face there are no landmarks, so the mesh is left unchanged.
        if (face == null) return
        // Half the distance between the two eye landmarks, and null if either eye is missing; for
        // example, eyes 120 px apart give 60.
        val faceWidth = face
            .getLandmarks()
            ?.filter {
                it.type == Landmark.LEFT_EYE
            }
            ?.firstOrNull()
            ?.position
            ?.let { eye ->
                face
                    .getLandmarks()
                    ?.filter {
                        it.type == Landmark.RIGHT_EYE
                    }
                    ?.firstOrNull()
                    ?.position
                    ?.let {
                        sqrt(
                            ((eye.x - it.x) * (eye.x - it.x) + (eye.y - it.y) * (eye.y - it.y)).toDouble()
                        ) / 2f
                    }

            }

        // The radius bounds every deformation below; with no eye pair it falls back to a tenth of
        // the bitmap width, e.g. 100 for a 1000 px bitmap.
        val radius: Float = faceWidth?.toFloat() ?: bitmapWidth * 1F/10f

        // Brow centers: eye position pushed away from the mouth corner
        val first = face.
        getLandmarks()?.filter {
            it.type == Landmark.LEFT_EYE
        }?.firstOrNull()?.position.plus(
            (face.getLandmarks()?.filter {
                it.type == Landmark.LEFT_EYE
            }?.firstOrNull()?.position.minus(
                face.getLandmarks()?.filter {
                    it.type == Landmark.LEFT_MOUTH
                }?.firstOrNull()?.position)
            ).times(100f).div(308f)
        )

        val second = face.
        getLandmarks()?.filter {
            it.type == Landmark.RIGHT_EYE
        }?.firstOrNull()?.position.plus(
            (face.getLandmarks()?.filter {
                it.type == Landmark.RIGHT_EYE
            }?.firstOrNull()?.position.minus(
                face.getLandmarks()?.filter {
                    it.type == Landmark.RIGHT_MOUTH
                }?.firstOrNull()?.position)
            ).times(100f).div(308f)
        )

        val mat = Matrix()

        val offset = floatArrayOf(0f, 0f)
        // Bounding box of the available points grown by radius and converted from bitmap pixels to
        // grid cells. Floor on the low edges and ceil on the high edges keep partly covered cells
        // inside; with no points, every cell is visited. This local rect hides the rect parameter.
        val rect = if (first == null && second == null) {
            Rect(0, 0, WIDTH - 1, HEIGHT - 1)
        } else if (first == null) {
            if (second == null) {
                Rect(0, 0, WIDTH - 1, HEIGHT - 1)
            } else {
                Rect(
                    (second.x - radius).toInt(),
                    (second.y - radius).toInt(),
                    (second.x + radius).toInt(),
                    (second.y + radius).toInt()
                ).apply {
                    left = floor((left * 1f * WIDTH / bitmapWidth)).toInt()
                    right = kotlin.math.ceil(right * 1f * WIDTH / bitmapWidth).toInt()
                    top = floor(top * 1f * HEIGHT / bitmapHeight).toInt()
                    bottom = kotlin.math.ceil(bottom * 1f * HEIGHT / bitmapHeight).toInt()
                }
            }
        } else if (second == null) {
            Rect(
                (first.x - radius).toInt(),
                (first.y - radius).toInt(),
                (first.x + radius).toInt(),
                (first.y + radius).toInt()
            ).apply {
                left = floor((left * 1f * WIDTH / bitmapWidth)).toInt()
                right = kotlin.math.ceil(right * 1f * WIDTH / bitmapWidth).toInt()
                top = floor(top * 1f * HEIGHT / bitmapHeight).toInt()
                bottom = kotlin.math.ceil(bottom * 1f * HEIGHT / bitmapHeight).toInt()
            }
        } else {
            Rect(
                (min(first.x, second.x) - radius).toInt(),
                (min(first.y, second.y) - radius).toInt(),
                (max(first.x, second.x) + radius).toInt(),
                (max(first.y, second.y) + radius).toInt()
            ).apply {
                left = floor((left * 1f * WIDTH / bitmapWidth)).toInt()
                right = kotlin.math.ceil(right * 1f * WIDTH / bitmapWidth).toInt()
                top = floor(top * 1f * HEIGHT / bitmapHeight).toInt()
                bottom = kotlin.math.ceil(bottom * 1f * HEIGHT / bitmapHeight).toInt()
            }
        }

        // vecB is the axis motion is projected onto; unequal scales mean a directional warp, so
        // the axis is turned by the face's roll (eulerZ) to follow head tilt.
        val vecB = floatArrayOf(scaleX, scaleY)
        if (scaleX != scaleY) {
            val rotate = Math.toDegrees(face.eulerZ.toDouble()).toFloat()
            vecB[0] = scaleX
            vecB[1] = scaleY
            mat.setRotate(rotate)
            mat.mapVectors(vecB, vecB)
        }

        val vecA = floatArrayOf(0f, 0f)


        // Clamping to the grid keeps every index computed below inside mVerts.
        rect.left = max(rect.left, 0)
        rect.right = min(rect.right, WIDTH - 1)
        rect.top = max(rect.top, 0)
        rect.bottom = min(rect.bottom, HEIGHT - 1)
        for (x in rect.left..rect.right) for (y in rect.top..rect.bottom) {
            // Each row holds WIDTH + 1 vertices of two floats (x, y), so vertex (x, y) starts at
            // (y * (WIDTH + 1) + x) * 2.
            val index = (y * (WIDTH + 1) + x) * 2
            val xx = mVerts[index + 0]
            val yy = mVerts[index + 1]

            // The offset is reset for each vertex, so a vertex that is skipped or has no point
            // nearby keeps a zero offset.
            offset[0] = 0f
            offset[1] = 0f

            if (first != null || second != null) {
                val oneDistance = first?.let { sqrt(((first.x - xx) * (first.x - xx) + (first.y - yy) * (first.y - yy)).toDouble()) } ?: Double.MAX_VALUE
                val secondDistance = second?.let { sqrt(((second.x - xx) * (second.x - xx) + (second.y - yy) * (second.y - yy)).toDouble()) } ?: Double.MAX_VALUE

                if (oneDistance != Double.MAX_VALUE || secondDistance != Double.MAX_VALUE) {
                    // Only the nearer brow point acts. MAX_VALUE marks a missing point, so nearerBrow is
                    // non-null here.
                    val nearerBrow = if (oneDistance < secondDistance) first else second
                    // The vertical difference is multiplied by browsYScale, which stretches or
                    // squeezes the region of influence vertically.
                    val distance = sqrt(
                        (nearerBrow!!.x - xx) * (nearerBrow.x - xx) + (nearerBrow.y - yy) * browsYScale * ((nearerBrow.y - yy) * browsYScale)
                        ).toFloat()
                    // Vertices outside the radius are left alone, and one exactly on the point has
                    // no direction to move in.
                    if (distance > radius || distance <= 0) continue

                    // Cubic falloff: weight is 1 at the centre, 0 at the radius and 0.875 at half
                    // the radius.
                    var weight = 1f - distance / radius * distance / radius * distance / radius

                    // This vector points from the vertex toward the point and is already shortened
                    // by weight.
                    vecA[0] = (nearerBrow.x - xx) * weight
                    vecA[1] = (nearerBrow.y - yy) * weight

                    // Keeps only the part of vecA along vecB: projectLen is its length times the
                    // cosine of the angle between them, then it is rescaled by vecB itself. With
                    // vecA (2, 0) and vecB (0, 1) the result is near (0, 0), so only motion along
                    // vecB survives.
                    if (vecB[0] != 1f || vecB[1] != 1f) {
                        val aX = vecA[0]
                        val aY = vecA[1]

                        val bX = vecB[0]
                        val bY = vecB[1]

                        val aAngle = atan2(aY.toDouble(), aX.toDouble());
                        val bAngle = atan2(bY.toDouble(), bX.toDouble());

                        val faiAngle = aAngle - bAngle;

                        val aLen = hypot(aX.toDouble(), aY.toDouble());
                        val projectLen = (aLen * cos(faiAngle)).toFloat();

                        vecA[0] = bX * projectLen;
                        vecA[1] = bY * projectLen;
                    }

                    // This equals -percent / 2 * weight, so weight is applied twice overall.
                    // Positive percent pushes the vertex away from the point and negative pulls it
                    // in; for percent 0.4 and weight 0.875, move is -0.175.
                    val move = -sign(percent) * abs(1f * percent / 2f) * weight

                    offset[0] += move * vecA[0]
                    offset[1] += move * vecA[1]
                }
            }
            // Offsets are added in place, so a second call deforms the already moved mesh again.
            mVerts[index + 0] += offset[0]
            mVerts[index + 1] += offset[1]
        }
    }
}
