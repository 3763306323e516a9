package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers

import android.graphics.PointF
import kotlin.math.sqrt

// Nearest point by Euclidean distance; entries that cannot be measured sort last.
fun Iterable<PointF?>.closestTo(
    point: PointF?
) = this.minByOrNull {
    val distance = if (point == null || it == null) null else {
        val dx = it.x - point.x
        val dy = it.y - point.y
        sqrt((dx * dx + dy * dy).toDouble())
    }
    distance ?: Double.MAX_VALUE
}

/**
 * A null array gives null, as does an empty one, since there is no minimum to pick.
 */
fun Array<PointF?>?.closestTo(
    point: PointF?
) = this?.toList()?.closestTo(point)

/**
 * A null array or factor gives null; the result is a List, not a DoubleArray.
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
 * Reads only the first two entries, so a list shorter than two throws.
 */
fun List<Double>?.toPointF(): PointF? {
    this ?: return null
    val it = this
    return PointF(it[0].toFloat(), it[1].toFloat())
}

fun DoubleArray?.toPointF(): PointF? {
    this?.let {
        return PointF(it[0].toFloat(), it[1].toFloat())
    }
    return null
}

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
    // The zero check avoids dividing by zero, which would give NaN components.
    return if (length == 0f) PointF(0f, 0f) else PointF(this.x / length, this.y / length)
}

// Vector rotated by 90 degrees.
fun PointF?.ortohonal(): PointF? {
    this ?: return null
    // Maps (x, y) to (-y, x), e.g. (1, 0) becomes (0, 1).
    return PointF(-this.y, this.x)
}
