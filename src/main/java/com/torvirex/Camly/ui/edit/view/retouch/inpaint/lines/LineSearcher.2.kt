package com.torvirex.Camly.ui.edit.view.retouch.inpaint.lines

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF
import kotlin.math.floor
import kotlin.math.sqrt

fun distance(p1: Point, p2: Point): Double = sqrt(((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y)).toDouble())
fun distance(p1: PointF, p2: PointF): Double = sqrt(((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y)).toDouble())

fun distanceToLine(x1: Float, y1: Float, x2: Float, y2: Float, x0: Float, y0: Float): Double {
    // Perpendicular distance to the infinite line through the two points, not the segment.
    // Coincident endpoints give 0/0, so NaN.
    return Math.abs((y2 - y1) * x0 - (x2 - x1) * y0 + x2 * y1 - y2 * x1) / sqrt(((y2 - y1) * (y2 - y1) + (x2 - x1) * (x2 - x1)).toDouble())
}

fun distanceToLine(l1: Point, l2: Point, point: Point): Double = distanceToLine(l1.x.toFloat(), l1.y.toFloat(), l2.x.toFloat(), l2.y.toFloat(), point.x.toFloat(), point.y.toFloat())

fun distanceToLine(l1: PointF, l2: PointF, point: PointF): Double = distanceToLine(l1.x, l1.y, l2.x, l2.y, point.x, point.y)

fun distanceToLine(line: Line, point: PointF): Double = distanceToLine(line.x0, line.y0, line.x1, line.y1, point.x, point.y)

private infix operator fun PointF.plus(ather: PointF): PointF = PointF(x + ather.x, y + ather.y)
private infix operator fun PointF.minus(ather: PointF): PointF = PointF(x - ather.x, y - ather.y)
private infix operator fun PointF.times(scalar: Float): PointF = PointF(x * scalar, y * scalar)
private infix operator fun PointF.div(scalar: Float): PointF = PointF(x / scalar, y / scalar)


fun <T> List<T>.subListStart(count: Int): List<T> {
    // Keeps indices 0..count inclusive, so count + 1 elements: count 2 gives three.
    return this.filterIndexed { index, t -> index <= count }
}

fun <T> List<T>.subListEnd(count: Int): List<T> {
    // Keeps indices above size - count, so count - 1 elements: size 5, count 2 keeps only index 4.
    return this.filterIndexed { index, t -> index > this.size - count }
}

fun <T> List<T>.subListCorrect(range: IntRange): List<T> {
    // Indices outside the list are skipped instead of throwing.
    return this.filterIndexed { index, t -> range.contains(index) }
}

fun <T> List<T>.random(): T {
    // Math.random() is below 1, so the index stays below size. An empty list throws.
    return this[floor(Math.random() * this.size).toInt()]
}

fun PointF.toPoint(): Point = Point(x.toInt(), y.toInt())

fun Canvas.drawLine(line: Line, paint: Paint) {
    this.drawLine(line.x0, line.y0, line.x1, line.y1, paint)
}

fun Canvas.drawLines(lines: List<Line>, paint: Paint) {
    lines.forEach {
        this.drawLine(it.x0, it.y0, it.x1, it.y1, paint)
    }
}

fun List<Line>.drawLines(canvas: Canvas, color: Int = Color.BLACK, lineWidth: Float = 1f) {
    val pen = Paint()
    pen.color = color
    pen.strokeWidth = lineWidth
    forEach { canvas.drawLine(it.x0, it.y0, it.x1, it.y1, pen) }
}

fun Canvas.drawPoint(point: PointF, paint: Paint) {
    this.drawPoint(point.x, point.y, paint)
}

fun Canvas.drawPoints(points: List<PointF>, paint: Paint) {
    points.forEach { this.drawPoint(it.x, it.y, paint) }
}

fun List<PointF>.drawPoints(canvas: Canvas, color: Int = Color.BLACK, lineWidth: Float = 1f) {
    val pen = Paint()
    pen.color = color
    pen.strokeWidth = lineWidth
    forEach { canvas.drawPoint(it.x, it.y, pen) }
}

// Returns true when at least one point lies farther than maxDistanceDelta from the line.
fun isOnSingleLine(line: Line, points: List<PointF>, maxDistanceDelta: Float): Boolean {

    // An empty list gives false.
    val list = points.map { distanceToLine(line, it) }
    val filter = list.filter {
        it > maxDistanceDelta
    }
    return filter.isNotEmpty()
}

fun isOnSingleLine(points: List<Point>, maxDistanceDelta: Float): Boolean {

    // An empty list throws on first(). Equal endpoints give NaN distances, which never exceed the
    // limit, so the result is true.
    val list = points.map { distanceToLine(points.first(), points.last(), it) }
    val filter = list.filter {
        it > maxDistanceDelta
    }
    return filter.isEmpty()
}
