package com.torvirex.Camly.ui.edit.view.design.mesh_movie.utils

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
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

/**
 * A triangle A, B, C. Besides three corners it can be built as an isosceles triangle from its apex
 * A: either from the foot of the height on BC, or from a point it turns away from (the apex casts
 * a "shadow" of the given length away from shadowPoint). angleDegrees is the angle at the apex.
 */
open class Triangle(var pointA: PointF, var pointB: PointF, var pointC: PointF) {

    constructor(pointA: PointF, normalToBC: PointF, angleDegrees: Float) :
            this(pointA, PointF(), PointF()) {
        // B and C sit on the line through the foot, perpendicular to the height, h*tan(angle/2) away
        val hx = normalToBC.x - pointA.x
        val hy = normalToBC.y - pointA.y
        val half = Math.tan(Math.toRadians(angleDegrees / 2.0)).toFloat()
        pointB = PointF(normalToBC.x - hy * half, normalToBC.y + hx * half)
        pointC = PointF(normalToBC.x + hy * half, normalToBC.y - hx * half)
    }

    constructor(pointA: PointF, shadowPoint: PointF, normaleLength: Float, angleDegrees: Float) :
            this(pointA, footAwayFrom(pointA, shadowPoint, normaleLength), angleDegrees)

    val centerX: Float get() = (pointA.x + pointB.x + pointC.x) / 3f
    val centerY: Float get() = (pointA.y + pointB.y + pointC.y) / 3f

    fun createPath(): Path = Path().apply {
        moveTo(pointA.x, pointA.y)
        lineTo(pointB.x, pointB.y)
        lineTo(pointC.x, pointC.y)
        close()
    }

    /** Inside or on an edge. */
    fun isPointInTriangle(point: PointF): Boolean {
        val d1 = side(point, pointA, pointB)
        val d2 = side(point, pointB, pointC)
        val d3 = side(point, pointC, pointA)
        val hasNeg = d1 < 0 || d2 < 0 || d3 < 0
        val hasPos = d1 > 0 || d2 > 0 || d3 > 0
        return !(hasNeg && hasPos)
    }

    fun isPointInTriangleExceptVertex(point: PointF): Boolean =
        isPointInTriangle(point) && !sameAs(point, pointA) && !sameAs(point, pointB) && !sameAs(point, pointC)

    private fun sameAs(p: PointF, q: PointF) = p.x == q.x && p.y == q.y

    private fun side(p: PointF, a: PointF, b: PointF): Float = (p.x - b.x) * (a.y - b.y) - (a.x - b.x) * (p.y - b.y)

    private companion object {
        fun footAwayFrom(pointA: PointF, shadowPoint: PointF, length: Float): PointF {
            val dx = pointA.x - shadowPoint.x
            val dy = pointA.y - shadowPoint.y
            val len = Math.sqrt((dx * dx + dy * dy).toDouble()).toFloat()
            if (len == 0f) return PointF(pointA.x, pointA.y + length)
            return PointF(pointA.x + dx / len * length, pointA.y + dy / len * length)
        }
    }
}
