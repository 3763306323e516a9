/*
 * Applies a smile deformation to a grid of mesh vertices, driven by the mouth landmarks of a
 * detected face. apply first runs three other controllers on the same vertex array with
 * percent-derived amounts, then reads the mouth-corner and mouth-bottom landmarks and derives a
 * direction vector for each corner. It then finds the vertices near either corner inside a
 * grid-space box and moves them along that corner's direction, and finally runs a nose controller
 * on that box. The nullable PointF and DoubleArray operators below return null when any operand is
 * null, and apply relies on that to detect missing landmarks.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers

import android.graphics.PointF
import android.graphics.Rect

import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.MeshPresenter.Companion.HEIGHT
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.MeshPresenter.Companion.WIDTH
import com.torvirex.Camly.utils.Utils
import com.google.android.gms.vision.face.Face
import com.google.android.gms.vision.face.Landmark
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class MeshControllerMouthSmile: MeshController() {
    override fun apply(
        mVerts: FloatArray?,
        bitmapWidth: Int,
        bitmapHeight: Int,
        percent: Float,
        face: Face?,
        rect: Rect,
        ) {
        // Without a face or a vertex array nothing is changed, and none of the chained controllers
        // run.
        if(face == null) return
        if(mVerts == null) return
        // The cheek amount is percent scaled by 0.3 and clamped to 0..100, so percent 50 gives 15
        // and any negative percent gives 0. The mouth scale call below gets the unclamped
        // negation, so percent 50 gives -15 there.
        MeshControllerCheeksMove(0f, 0f, 1f).apply(
            mVerts,
            bitmapWidth,
            bitmapHeight,
            (Utils.clampD((percent * 0.3), 0.0, 100.0).toFloat()),
            face,
            rect
        )
        MeshControllerMouthScale2(0f, 1f).apply(
            mVerts,
            bitmapWidth,
            bitmapHeight,
            (-percent * 0.3f),
            face,
            rect
        )
        MeshControllerEyeScale2(-0.1f, 0.3f).apply(
            mVerts,
            bitmapWidth,
            bitmapHeight,
            percent,
            face,
            rect
        )

        // Each lookup takes the first landmark of that type and is null when landmarks are missing
        // or no landmark of that type exists.
        val mouthLeft = face.landmarks?.filter { it.type == Landmark.LEFT_MOUTH }?.firstOrNull()?.position
        val mouthRight = face.landmarks?.filter { it.type == Landmark.RIGHT_MOUTH }?.firstOrNull()?.position
        val mouthBottomLandmark = face.landmarks?.filter { it.type == Landmark.BOTTOM_MOUTH }?.firstOrNull()?.position
        // The fallback midpoint needs both corners, because plus returns null otherwise. With no
        // bottom landmark and one corner missing, mouthBottom is null and the whole let block is
        // skipped.
        val mouthBottom = mouthBottomLandmark ?: ((mouthLeft + mouthRight) / 2f)

        mouthBottom?.let {
            val mouthPoints = listOfNotNull(mouthLeft, mouthRight)
            // This return is non-local from apply, since let is inline, so the nose controller at
            // the end is also skipped.
            if(mouthPoints.isEmpty()) return
            if(listOf(mouthLeft, mouthRight, mouthBottom).size <= 1) return

            val cornersDist: Double? = (if (mouthRight == null || mouthLeft == null) null else {
                val dx = mouthLeft.x - mouthRight.x
                val dy = mouthLeft.y - mouthRight.y
                sqrt((dx * dx + dy * dy).toDouble())
            })
            // The radius is half the distance between the corners. For example, corners at
            // (100,200) and (160,200) give 30. With a corner missing it falls back to a tenth of
            // the bitmap width, which is 100 for width 1000.
            val radius: Float = cornersDist?.div(2.0)?.toFloat() ?: (bitmapWidth * 1f / 10f)

            // The subtracted term is the offset from the bottom landmark to the corners' midpoint.
            // With corners at (100,200) and (160,200) and a bottom at (130,230), it is (0,-30), so
            // subtracting it adds 30 to y. When a corner or the bottom landmark is missing, it is
            // a zero vector.
            val vDirLeft = (Utils.vectorByPoints(mouthBottom, mouthLeft) / 2.0).toPointF() - ((((mouthLeft + mouthRight) / 2f) - mouthBottomLandmark) ?: PointF(0f, 0f))
            val vDirRight = (Utils.vectorByPoints(mouthBottom, mouthRight) / 2.0).toPointF() - ((((mouthLeft + mouthRight) / 2f) - mouthBottomLandmark) ?: PointF(0f, 0f))

            val zero = PointF(0f, 0f)

            // The box spans the available corners plus the radius in bitmap pixels. It is then
            // scaled into grid cells, with floor on left/top and ceil on right/bottom so it still
            // covers the pixel box. With WIDTH 40 and bitmapWidth 1000, pixel left 70 becomes
            // floor(2.8)=2 and pixel right 190 becomes ceil(7.6)=8.
            val bRect = when {
                mouthLeft == null && mouthRight == null -> {
                    Rect(0, 0, (WIDTH - 1), (HEIGHT - 1))
                }
                mouthLeft == null -> {
                    if(mouthRight == null) Rect(0, 0, (WIDTH - 1), (HEIGHT - 1))
                    else Rect(
                        (mouthRight.x - radius).toInt(),
                        (mouthRight.y - radius).toInt(),
                        (mouthRight.x + radius).toInt(),
                        (mouthRight.y + radius).toInt()
                    ).also {
                        it.left = floor((it.left * 1f * WIDTH / bitmapWidth)).toInt()
                        it.right = ceil((it.right * 1f * WIDTH / bitmapWidth)).toInt()
                        it.top = floor((it.top * 1f * HEIGHT / bitmapHeight)).toInt()
                        it.bottom = ceil((it.bottom * 1f * HEIGHT / bitmapHeight)).toInt()
                    }
                }
                mouthRight == null -> {
                    if(mouthLeft == null) Rect(0, 0, (WIDTH - 1), (HEIGHT - 1))
                    else Rect(
                        (mouthLeft.x - radius).toInt(),
                        (mouthLeft.y - radius).toInt(),
                        (mouthLeft.x + radius).toInt(),
                        (mouthLeft.y + radius).toInt()
                    ).also {
                        it.left = floor((it.left * 1f * WIDTH / bitmapWidth)).toInt()
                        it.right = ceil((it.right * 1f * WIDTH / bitmapWidth)).toInt()
                        it.top = floor((it.top * 1f * HEIGHT / bitmapHeight)).toInt()
                        it.bottom = ceil((it.bottom * 1f * HEIGHT / bitmapHeight)).toInt()
                    }
                }
                else -> {
                    // When both corners exist, using min/max keeps the box ordered even if the
                    // right-mouth landmark lies left of the left one.
                    val xl = min(mouthLeft.x, mouthRight.x)
                    val xr = max(mouthLeft.x, mouthRight.x)
                    val yl = min(mouthLeft.y, mouthRight.y)
                    val yr = max(mouthLeft.y, mouthRight.y)
                    Rect(
                        (xl - radius).toInt(),
                        (yl - radius).toInt(),
                        (xr + radius).toInt(),
                        (yr + radius).toInt()
                    ).also {
                        it.left = floor((it.left * 1f * WIDTH / bitmapWidth)).toInt()
                        it.right = ceil((it.right * 1f * WIDTH / bitmapWidth)).toInt()
                        it.top = floor((it.top * 1f * HEIGHT / bitmapHeight)).toInt()
                        it.bottom = ceil((it.bottom * 1f * HEIGHT / bitmapHeight)).toInt()
                    }
                }
            }

            val df = floatArrayOf(0f, 0f)

            val MESH_W = WIDTH

            // Clamping keeps the loop inside the grid, so x runs at most 0..WIDTH-1 and y at most
            // 0..HEIGHT-1.
            bRect.left = max(bRect.left, 0)
            bRect.right = min(bRect.right, WIDTH - 1)
            bRect.top = max(bRect.top, 0)
            bRect.bottom = min(bRect.bottom, HEIGHT - 1)

            // Shift mesh vertices near each mouth corner along that corner's smile direction, fading out with distance
            for (x in bRect.left .. bRect.right) for (y in bRect.top .. bRect.bottom) {
                // Vertices are stored as interleaved x,y floats in rows of WIDTH+1 points. Their
                // coordinates are compared directly with the landmark positions and the radius in
                // bitmap pixels.
                val xx = mVerts[((x + y * (MESH_W + 1)) * 2 + 0)]
                val yy = mVerts[((x + y * (MESH_W + 1)) * 2 + 1)]

                df[0] = 0f
                df[1] = 0f
                val absV = PointF(xx, yy)
                // Each vertex is pulled toward whichever present corner is nearer. Since each
                // vertex is read and written once, updating in place does not affect the others.
                val closest = mouthPoints.closestTo(absV)

                // The match uses PointF value equality. If both corners have the same position,
                // the left direction wins.
                val vDir =  when(closest){
                    mouthLeft -> vDirLeft
                    mouthRight -> vDirRight
                    else -> zero
                } ?: zero

                val dist = (if(closest == null) Double.MAX_VALUE else {
                    val dx = closest.x - absV.x
                    val dy = closest.y - absV.y
                    sqrt((dx * dx + dy * dy).toDouble())
                })
                // Vertices at or beyond the radius from their nearest corner stay unchanged.
                if (dist >= radius) continue
                // The falloff is linear, from 1 at the corner to 0 at the radius. For example,
                // distance 15 with radius 30 gives 0.5.
                val strength: Float = 1f - dist.toFloat() / radius
                // With direction (-4,8), percent 10 and strength 0.5, the shift is (5,-10). A
                // negative percent reverses the direction.
                df[0] = vDir.x * (-percent) * strength / 4f
                df[1] = vDir.y * (-percent) * strength / 4f
                mVerts[((x + y * (MESH_W + 1)) * 2 + 0)] = xx + df[0]
                mVerts[((x + y * (MESH_W + 1)) * 2 + 1)] = yy + df[1]
            }
            // It receives the clamped grid-space box computed here rather than the incoming rect.
            MeshControllerNoseStabilify().apply(
                mVerts,
                bitmapWidth,
                bitmapHeight,
                percent,
                face,
                bRect
            )
        }
    }

}

// Nearest point by Euclidean distance; entries that cannot be measured sort last.
fun Iterable<PointF?>.closestTo(
    point: PointF?
) = this.minByOrNull {
    // minByOrNull keeps the first of equal minima and returns null for an empty iterable.
    val distance = if (point == null || it == null) null else {
        val dx = it.x - point.x
        val dy = it.y - point.y
        sqrt((dx * dx + dy * dy).toDouble())
    }
    distance ?: Double.MAX_VALUE
}

/**
 * A null array yields null without any search.
 */
fun Array<PointF?>?.closestTo(
    point: PointF?
) = this?.toList()?.closestTo(point)

/**
 * The result is a List, not an array, which is why the vector chains in apply finish with
 * List.toPointF.
 */
operator fun DoubleArray?.times(
    mul: Double?
): List<Double>? {
    if (this == null || mul == null)
        return null
    return this.map { it * mul }
}

operator fun DoubleArray?.div(
    div: Double?
): List<Double>? {
    if (this == null || div == null)
        return null
    return this.map { it / div }
}

/**
 * Only the first two elements are read. A shorter list throws IndexOutOfBoundsException.
 */
fun List<Double>?.toPointF(): PointF? {
    this ?: return null
    return PointF(this[0].toFloat(), this[1].toFloat())
}

fun DoubleArray?.toPointF(): PointF? {
    this?.let {
        return PointF(it[0].toFloat(), it[1].toFloat())
    }
    return null
}

/**
 * The PointF operators below all propagate null, so a single missing landmark makes a whole
 * expression null instead of throwing.
 */
operator fun PointF?.plus(other: PointF?): PointF? {
    if (this == null || other == null) return null
    return PointF(this.x + other.x, this.y + other.y)
}

operator fun PointF?.div(div: Float?): PointF? {
    if (this == null || div == null) return null
    return PointF(this.x / div, this.y / div)
}

operator fun PointF?.times(mul: Float?): PointF? {
    if (this == null || mul == null) return null
    return PointF(this.x * mul, this.y * mul)
}

operator fun PointF?.minus(other: PointF?): PointF? {
    if (this == null || other == null) return null
    return PointF(this.x - other.x, this.y - other.y)
}

// Unit vector in the same direction; a zero vector stays zero.
fun PointF?.normalize(): PointF? {
    this ?: return null
    val length = this.length()
    // For example, (3,4) has length 5 and becomes (0.6,0.8).
    return if (length == 0f) PointF(0f, 0f) else PointF(this.x / length, this.y / length)
}

// Vector rotated by 90 degrees.
fun PointF?.ortohonal(): PointF? {
    this ?: return null
    // For example, (1,0) becomes (0,1), and applying it twice gives the negated vector.
    return PointF(-this.y, this.x)
}
