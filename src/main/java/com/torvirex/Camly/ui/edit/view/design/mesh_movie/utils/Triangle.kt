package com.torvirex.Camly.ui.edit.view.design.mesh_movie.utils

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF

import kotlin.Pair

fun Canvas.drawLine(line: Pair<PointF, PointF>, paint: Paint) {
    this.drawLine(line.first.x, line.first.y, line.second.x, line.second.y, paint)
}

/**
 * A null receiver counts as no intersection.
 */
fun Pair<PointF, PointF>?.intersection(otherLine: Pair<PointF, PointF>): Boolean = this?.let { intersectionOfTwoLineSegments(it, otherLine) } ?: false

// Segments intersect when each one's endpoints lie strictly on opposite sides of the other's line
private fun intersectionOfTwoLineSegments(
    ax1: Float,
    ay1: Float,
    ax2: Float,
    ay2: Float,
    bx1: Float,
    by1: Float,
    bx2: Float,
    by2: Float
): Boolean {
    val bDx = bx2 - bx1
    val bDy = by2 - by1
    val aDx = ax2 - ax1
    val aDy = ay2 - ay1
    val zero = 0f
    // The strict "< 0" means touching endpoints and collinear overlap are not intersections.
    // Example: (0,0)-(2,2) against (0,2)-(2,0) gives 4 * -4 = -16 on the first test, so it is a
    // crossing.
    return (((by1 - ay1) * aDx - (bx1 - ax1) * aDy) * (aDx * (by2 - ay1) - aDy * (bx2 - ax1)) < zero) and
            (((ay1 - by1) * bDx - (ax1 - bx1) * bDy) * (bDx * (ay2 - by1) - bDy * (ax2 - bx1)) < zero)
}

private fun intersectionOfTwoLineSegments(
    lineSegment1: Pair<PointF, PointF>,
    lineSegment2: Pair<PointF, PointF>
): Boolean {
    return intersectionOfTwoLineSegments(
        lineSegment1.first.x, lineSegment1.first.y, lineSegment1.second.x, lineSegment1.second.y,
        lineSegment2.first.x, lineSegment2.first.y, lineSegment2.second.x, lineSegment2.second.y
    )
}
