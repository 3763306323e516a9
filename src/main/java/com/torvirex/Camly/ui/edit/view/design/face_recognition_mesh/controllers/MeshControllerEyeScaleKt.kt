/*
 * Extension properties on a nullable Google Mobile Vision Face read landmark positions and derive
 * mesh anchor points from them by midpoints and linear extrapolation between landmarks, using
 * arithmetic operators on nullable PointF. The forMesh helpers walk a clamped rectangle of a flat,
 * interleaved x,y mesh array. One variant hands each point's array index to a callback. The other
 * lets a callback fill an offset vector that is then added to that point.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers

import android.graphics.PointF
import android.graphics.Rect
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.MeshPresenter
import com.google.android.gms.vision.face.Face
import com.google.android.gms.vision.face.Landmark
import kotlin.math.max
import kotlin.math.min

/**
 * Takes the first landmark of the requested type; gives null when the face or its landmark list is
 * null, or when no landmark matches.
 */
fun Face?.getLandmarkPoint(type: Int): PointF? = this?.landmarks?.firstOrNull { it.type == type }?.position
val Face?.eyeLeft: PointF? get() = getLandmarkPoint(Landmark.LEFT_EYE)
val Face?.eyeRight: PointF? get() = getLandmarkPoint(Landmark.RIGHT_EYE)
val Face?.leftEye: PointF? get() = getLandmarkPoint(Landmark.LEFT_EYE)
val Face?.rightEye: PointF? get() = getLandmarkPoint(Landmark.RIGHT_EYE)
/**
 * Null when either eye landmark is missing, because distance(PointF?) returns null for any null
 * coordinate.
 */
val Face?.eyeDistance: Double? get() = eyeLeft.distance(eyeRight)
val Face?.cheekLeft: PointF? get() = getLandmarkPoint(Landmark.LEFT_CHEEK)
val Face?.cheekRight: PointF? get() = getLandmarkPoint(Landmark.RIGHT_CHEEK)
val Face?.nose: PointF? get() = getLandmarkPoint(Landmark.NOSE_BASE)

val Face?.eyeCenter: PointF? get() = (eyeLeft + eyeRight) / 2f
val Face?.mouthLeft: PointF? get() = getLandmarkPoint(Landmark.LEFT_MOUTH)
val Face?.mouthRight: PointF? get() = getLandmarkPoint(Landmark.RIGHT_MOUTH)
val Face?.mouthWidth: Double? get() = mouthLeft.distance(mouthRight)

val Face?.mouthBottom: PointF? get() = getLandmarkPoint(Landmark.BOTTOM_MOUTH)
val Face?.mouthCenter: PointF? get() = (getLandmarkPoint(Landmark.LEFT_MOUTH) + getLandmarkPoint(Landmark.RIGHT_MOUTH)) / 2f

// Mesh anchor points extrapolated from face landmarks by fixed ratios
val Face?.h: PointF? get() = eyeCenter + (eyeCenter - getLandmarkPoint(Landmark.BOTTOM_MOUTH))
/**
 * Midpoint of left cheek and left eye, pushed away from the right cheek by 70/331 of that span;
 * e.g. midpoint x=100, right cheek x=431 gives 100 + (100-431)*70/331 = 30.
 */
val Face?.e1: PointF? get() = ((cheekLeft + leftEye) / 2f) + ((((cheekLeft + leftEye) / 2f) - cheekRight) * 70f / 331f)
val Face?.e2: PointF? get() = ((cheekRight + rightEye) / 2f) + ((((cheekRight + rightEye) / 2f) - cheekLeft) * 70f / 331f)
val Face?.s1: PointF? get() = ((cheekLeft + mouthLeft) / 2f) + (((cheekLeft + mouthLeft) / 2f) - cheekRight) * 55f / 321f
val Face?.s2: PointF? get() = ((cheekRight + mouthRight) / 2f) + (((cheekRight + mouthRight) / 2f) - cheekLeft) * 55f / 321f
/**
 * Extends the eye past itself, away from the mouth corner, by 100/308 of the mouth-to-eye vector;
 * with eye y=100 and mouth y=408, b1 y=0 and l1 (250/308) y=-150.
 */
val Face?.b1: PointF? get() = leftEye + ((leftEye - getLandmarkPoint(Landmark.LEFT_MOUTH)) * 100f / 308f)
val Face?.b2: PointF? get() = rightEye + ((rightEye - getLandmarkPoint(Landmark.RIGHT_MOUTH)) * 100f / 308f)
val Face?.l1: PointF? get() = leftEye + ((leftEye - getLandmarkPoint(Landmark.LEFT_MOUTH)) * 250f / 308f)
val Face?.l2: PointF? get() = rightEye + ((rightEye - getLandmarkPoint(Landmark.RIGHT_MOUTH)) * 250f / 308f)

/**
 * Continues the nose-to-bottom-mouth direction beyond the mouth by 200/331 of that distance.
 */
val Face?.p1: PointF? get() = getLandmarkPoint(Landmark.BOTTOM_MOUTH) + ((getLandmarkPoint(Landmark.BOTTOM_MOUTH) - nose) * 200f / 331f)
val Face?.r1: PointF? get() = ((getLandmarkPoint(Landmark.BOTTOM_MOUTH) + getLandmarkPoint(Landmark.LEFT_MOUTH)) / 2f) + ((((getLandmarkPoint(Landmark.BOTTOM_MOUTH) + getLandmarkPoint(Landmark.LEFT_MOUTH)) / 2f) - cheekRight) * 80f / 300f)
val Face?.r2: PointF? get() = ((getLandmarkPoint(Landmark.BOTTOM_MOUTH) + getLandmarkPoint(Landmark.RIGHT_MOUTH)) / 2f) + ((((getLandmarkPoint(Landmark.BOTTOM_MOUTH) + getLandmarkPoint(Landmark.RIGHT_MOUTH)) / 2f) - cheekLeft) * 80f / 300f)

/**
 * Each elvis returns null early; after that, smart casts let this.x and point.x be used directly.
 */
fun PointF?.distance(point: PointF?): Double? {
    return kotlin.math.sqrt((((this?.x ?: return null) - (point?.x ?: return null)) * ((this.x) - (point.x)) +
            ((this.y) - (point.y)) * ((this.y) - (point.y))).toDouble())
}

/**
 * Returns Double.MAX_VALUE instead of null, so a missing point compares as infinitely far.
 */
fun PointF?.distance(pointX: Float?, pointY: Float?): Double {
    return kotlin.math.sqrt((((this?.x ?: return Double.MAX_VALUE) - (pointX ?: return Double.MAX_VALUE)) * ((this.x) - (pointX)) +
            ((this.y) - (pointY ?: return Double.MAX_VALUE)) * ((this.y) - (pointY))).toDouble())
}

fun Face?.closestEye(point: PointF): PointF? = closestEye(point.x, point.y)

/**
 * Nearest present eye to (x, y); null only when neither eye landmark exists.
 */
fun Face?.closestEye(x: Float, y: Float): PointF? = arrayOf(eyeLeft, eyeRight).filterNotNull()
    .minByOrNull { it.distance(PointF(x, y)) ?: Double.MAX_VALUE }

/**
 * Make transform over mesh points
 * @param rect - rect of mesh points to visit, clamped to the mesh bounds
 * @param function - (pos: Int) - pos - array index
 */
fun FloatArray.forMesh(rect: Rect = Rect(0, 0, MeshPresenter.WIDTH - 1, MeshPresenter.HEIGHT - 1), function: (pos: Int) -> Unit) {
    // Rows hold w+1 points of two floats each; with WIDTH=10, point (3,2) starts at (2*11+3)*2 =
    // 50.
    val w = MeshPresenter.WIDTH

    // Clamping writes into the caller's Rect, so a passed rect is changed in place.
    rect.left = max(rect.left, 0)
    rect.right = min(rect.right, MeshPresenter.WIDTH - 1)
    rect.top = max(rect.top, 0)
    rect.bottom = min(rect.bottom, MeshPresenter.HEIGHT - 1)

    // Both ranges are inclusive; columns form the outer loop and rows the inner one.
    for (xIndex in rect.left..rect.right) {
        for (yIndex in rect.top..rect.bottom) {
            val pos = (yIndex * (w + 1) + xIndex) * 2

            function.invoke(pos)
        }
    }
}

/**
 * Make transform over mesh points
 * @param rect - rect of mesh points to visit, clamped to the mesh bounds
 * @param diffVector - (xPos, x, y, diff) - xPos - array index of the point, x and y - its coordinates,
 * diff - offset to add to the point
 */
fun FloatArray.forMesh(rect: Rect = Rect(0, 0, MeshPresenter.WIDTH, MeshPresenter.HEIGHT), diffVector: (xPos: Int, x: Float, y: Float, diffVector: FloatArray) -> Unit) {
    // One vector is reused for every point and never reset, so a callback that skips a component
    // reapplies the previous offset.
    val vector = floatArrayOf(0f, 0f)
    val w = MeshPresenter.WIDTH

    rect.left = max(rect.left, 0)
    rect.right = min(rect.right, MeshPresenter.WIDTH - 1)
    rect.top = max(rect.top, 0)
    rect.bottom = min(rect.bottom, MeshPresenter.HEIGHT - 1)

    for (xIndex in rect.left..rect.right) {
        for (yIndex in rect.top..rect.bottom) {
            val xPos = (yIndex * (w + 1) + xIndex) * 2
            val x = this[xPos + 0]
            val y = this[xPos + 1]

            diffVector.invoke(xPos, x, y, vector)

            // The offset is added after the callback returns, so the callback sees the unmodified
            // coordinates.
            this[xPos + 0] = x + vector[0]
            this[xPos + 1] = y + vector[1]
        }
    }
}
