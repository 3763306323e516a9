/*
 * Represents a float line segment and derives geometry from it: angle, length, midpoint,
 * perpendicular segments, pixels along it and a split into chained pieces. The perpendicular
 * helpers share one private vector routine, and several methods accept another line that defaults
 * to this one.
 */
package com.torvirex.Camly.ui.edit.view.retouch.inpaint.lines

import android.graphics.Point
import android.graphics.PointF
import com.torvirex.Camly.utils.Utils
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Equality uses only the four constructor coordinates.
 */
data class Line(val x0: Float, val y0: Float, val x1: Float, val y1: Float) {
    constructor(p0: Point, p1: Point) : this(p0.x.toFloat(), p0.y.toFloat(), p1.x.toFloat(), p1.y.toFloat())
    constructor(p0: PointF, p1: PointF) : this(p0.x, p0.y, p1.x, p1.y)

    val diffX = (x1 - x0).toDouble()
    val diffY = (y1 - y0).toDouble()
    /**
     * atan2 gives the direction in (-180, 180] degrees, with 0 along +x; a line from (0,0) to
     * (0,1) gives 90.
     */
    val angleDegrees = atan2(diffY, diffX) * 180 / PI
    val length = sqrt(diffX * diffX + diffY * diffY)

    private fun getNormalVector(signum: Int = 1, lengthVector: Float = 1f, line: Line = this ): Pair<Float, Float> {
        // (-diffY, diffX) is the direction turned by 90 degrees, and signum -1 flips it to the
        // other side; the result is then rescaled to lengthVector.
        val normalDiffX = signum * (-line.diffY).toFloat()
        val normalDiffY = signum * line.diffX.toFloat()
        val normalDiffLength = sqrt(normalDiffX * normalDiffX + normalDiffY * normalDiffY)
        return (normalDiffX * lengthVector / normalDiffLength) to (normalDiffY * lengthVector / normalDiffLength)
    }

    fun getNormalDual(startPoint: PointF, length: Float = 1f, line: Line = this): Line {
        val normalVector = getNormalVector(1, length, line)

        // The result is centred on startPoint and spans 2 * length across the line.
        return Line(
            startPoint.x - normalVector.first,
            startPoint.y - normalVector.second,
            startPoint.x + normalVector.first,
            startPoint.y + normalVector.second)
    }

    fun getNormal(startPoint: PointF, signum: Int = 1, length: Float = 1f, line: Line = this): Line {
        val normalVector = getNormalVector(signum, length, line)

        return Line(
            startPoint.x,
            startPoint.y,
            startPoint.x + normalVector.first,
            startPoint.y + normalVector.second)
    }

    val center get() = PointF((this.x0 + (this.diffX / 2)).toFloat(), (this.y0 + (this.diffY / 2)).toFloat())
    val end get() = PointF(x1, y1)
    fun getNormalCenter(length: Float = 1f) = getNormalDual(center, length)
    fun getNormalEnd(length: Float = 1f) = getNormalDual(end, length)
    fun getNormalStart(length: Float = 1f) = getNormalDual(start, length)

    fun getPointsUnderLine(line: Line = this): MutableList<Point> {
        val points = arrayListOf<Point>()
        // There is one sample per whole unit of length plus the end, so a line of length 3.7 uses
        // steps 0..3. distinct drops samples that truncate to the same pixel.
        val pointsCount = line.length.toInt()

        for (step in 0..pointsCount) {
            val x = Utils.range(step * 1.0 / pointsCount, line.x0.toDouble(), line.x1.toDouble()).toInt()
            val y = Utils.range(step * 1.0 / pointsCount, line.y0.toDouble(), line.y1.toDouble()).toInt()
            points.add(Point(x, y))
        }

        return points.distinct().toMutableList()
    }

    val start get() = PointF(x0, y0)

    fun splitLine(maxLineSectionLength: Double, line: Line = this): MutableList<Line> {
        // There is at least one section. For example, length 10 with maxLineSectionLength 3 gives
        // 3 sections, 4 points and 3 chained pieces, each starting where the previous one ends.
        val sections = max(1, (1.0 * line.length / maxLineSectionLength).toInt())

        val linePoints = arrayListOf<PointF>()
        for (section in 0..sections) {
            val x = Utils.range(section * 1.0 / sections, line.x0.toDouble(), line.x1.toDouble())
            val y = Utils.range(section * 1.0 / sections, line.y0.toDouble(), line.y1.toDouble())

            linePoints.add(PointF(x, y))
        }


        val lines = arrayListOf<Line>()
        lines.add(Line(linePoints[0].x, linePoints[0].y, linePoints[1].x, linePoints[1].y))

        val tail = linePoints.filterIndexed { index, _ -> index > 1 }

        for (linePoint in tail) {
            val prevLine = lines.last()
            lines.add(Line(prevLine.x1, prevLine.y1, linePoint.x, linePoint.y))
        }

        // Only the list order is reversed: the piece at the far end comes first, while every piece
        // still points toward the end.
        lines.reverse()

        return lines
    }
}
