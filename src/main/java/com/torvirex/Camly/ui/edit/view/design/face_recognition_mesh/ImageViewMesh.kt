package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh

import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF

import com.google.android.gms.vision.face.Face

/**
 * If this matrix is not invertible, the result stays the identity.
 */
fun Matrix.invert(): Matrix = Matrix().also { invert(it) }

fun Matrix.mapPoint(x: Float, y: Float): PointF {
    val floatPairSrc = floatArrayOf(x, y)
    val floatPairDest = floatArrayOf(x, y)
    // The destination array comes first in mapPoints.
    mapPoints(floatPairDest, floatPairSrc)
    return PointF(floatPairDest[0], floatPairDest[1])
}

fun Matrix.mapPoint(xy: PointF) = mapPoint(xy.x, xy.y)

operator fun RectF.contains(xy: PointF) = this.contains(xy.x, xy.y)

val RectF.center: PointF get() { return PointF(this.centerX(), this.centerY()) }

val Face.rect get() = RectF(position.x, position.y, position.x + width, position.y + height)

fun Face.distanceTo(x: Float, y: Float): Double? = distanceTo(PointF(x, y))

/**
 * Euclidean distance from the rect centre, e.g. a centre at (3, 4) is 5 from (0, 0).
 */
fun Face.distanceTo(xy: PointF): Double? = rect.center?.let { Math.sqrt(((it.x - xy.x) * (it.x - xy.x) + (it.y - xy.y) * (it.y - xy.y)).toDouble()) }
