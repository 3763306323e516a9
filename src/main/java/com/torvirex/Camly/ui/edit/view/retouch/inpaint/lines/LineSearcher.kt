/*
 * Traces a dark stroke in a bitmap near the user's lines of an InpaintLayer and returns a new
 * layer whose lines follow that stroke. searchLineInLayer drives the work: it scales the layer's
 * normalized coordinates to pixels, cuts each line into short sections and casts a normal from
 * each section start. findPatternInNormal scores every window of brightness along a normal against
 * a bright-dark-bright template from patternsBinded and keeps the best one. That window's center
 * becomes a sample point, and its length estimates the stroke width. searchLinesByDots fits
 * straight runs through those points, findLineContinue pushes both ends outward while matches stay
 * good, and the result is normalized back into a fresh layer.
 */
package com.torvirex.Camly.ui.edit.view.retouch.inpaint.lines

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF
import android.util.Log
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.InpaintLayer
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.buffer
import com.torvirex.Camly.utils.Utils
import kotlin.math.floor
import kotlin.math.sqrt
import ru.zenberen.lowpolymy.JavaBitmap
import ru.zenberen.lowpolymy.getBlue
import ru.zenberen.lowpolymy.getGreen
import ru.zenberen.lowpolymy.getRed

/**
 * src is read through bitmap for all matching; when IS_DEBUG is on it is also drawn on, so it must
 * then be a mutable bitmap.
 */
class LineSearcher(val src: Bitmap, val inpaintLayer: InpaintLayer) {

    companion object {

        /**
         * When true, searchLineInLayer draws its sections, normals, sample points and result onto
         * src.
         */
        var IS_DEBUG: Boolean = false

        /**
         * Section length as a fraction of the larger bitmap side; also the probe step in
         * findLineContinue.
         */
        var maxLineSectionLengthPercentage = 0.005 //перцент на какую длину делить линию
        /**
         * Share of points in a run that may lie beyond the allowed distance from the fitted line;
         * 0.1 over 20 points allows 2.
         */
        var maxBadPointsAtLinePercentage = 0.1

        /**
         * Fewest sample points, counted from a run's start up to but not including its end, that
         * isOnLine accepts.
         */
        var MIN_POINTS_AT_LINE = 3

        /**
         * на какое число должна быть поделена ширина (для определения ширины линии из точек)
         * */
        var LINE_WIDTH_SCALEDOWN = 4f

        /**
         * Multiplies the output radius computed from the measured stroke width.
         */
        var LINE_DRAW_AREA_SCALE = 1f

        /**
         * Largest deviation in degrees between a probe heading and the initial heading for a probe
         * to be accepted.
         */
        var MAX_ANGLE_DEVALUATION = 45f

        /**
         * Consecutive rejected probes after which findLineContinue stops.
         */
        var MAX_BAD_POINTS_SEQUENTIALLY = 4f

        /**
         * Length of each continuation probe's normal, in measured stroke widths.
         */
        var NORMAL_SIZE_IN_LINE_WIDTHS = 3f

        /**
         * Combined through Utils.range with the mean and worst scores to get the acceptance limit
         * for continuation probes; lower scores are better matches.
         */
        var QUALITY_BARRIER = 0.9

    }

    /**
     * Pixel reader used by findPatternInNormal.
     */
    val bitmap: JavaBitmap = JavaBitmap(src)

    val width = src.width

    val height = src.height

    /**
     * Normal length in pixels, taking the layer radius as a fraction of width: radius 0.1 on a
     * 1000 px wide bitmap gives 50, never below 1. patternsBinded holds templates up to this size.
     */
    val lineSearchRadius = Math.max(inpaintLayer.radius / 2 * width, 1f)
    /**
     * Section length in pixels, e.g. 0.005 × 4000 = 20 for a 4000×3000 bitmap, never below 1.
     */
    val maxLineSectionLength =
        Math.max(maxLineSectionLengthPercentage * Math.max(width, height), 1.0)

    /**
     * Returns null when the normal is too short (under about twelve points) to hold any candidate
     * range.
     */
    private fun findPatternInNormal(normal: Line): Pair<Line, Double>? {

        //найти точки под нормалью
        val pointsUnderLine = normal.getPointsUnderLine()

        //взять пиксели этих точек
        val pxs = pointsUnderLine.map { bitmap.get(it.x, it.y) }.map {
            // Each pixel is reduced to luma with the Rec. 601 weights, so the template compares
            // one brightness value per point.
            0.299 * it.getRed() + 0.587 * it.getGreen() + 0.114 * it.getBlue() //перевод в яркость
        }

        //нормировать данные их от 0 до 1
        val min = pxs.minOrNull()!!
        // Both are null only for an empty normal, and the !! then throws.
        val max = pxs.maxOrNull()!!
        val range = max - min

        // A uniform normal maps to all zeros, which still yields a match scoring about two thirds:
        // for a 3-point window, (1+0+1)/3 ≈ 0.67.
        val pxsNormalized = pxs.map { if (range > 0) (it - min) / range else 0.0 }

        // Windows are inclusive index ranges. Their lengths are multiples of 3 below a third of
        // the point count, and their starts advance by a sixth of the length, at least 1. With 30
        // points, lengths 3, 6 and 9 are each tried at every start.
        val subRanges = arrayListOf<IntRange>()

        //создание массива всех возможных пар диапазонов ["начало".."конец"]
        for (len in 3 until pxsNormalized.size / 3 step 3) {
            for (start in 0 until (pxsNormalized.size - len) step Math.max(len / 6, 1)) {
                subRanges.add(start..start + len - 1)

            }
        }

        //свертка всех вариантов с заданным паттерном и нахождение лучшего из них
        val quality = subRanges.map { range ->
            val subList = pxsNormalized.subListCorrect(range)
            // The window size must be a key of patternsBinded, that is from 3 up to
            // lineSearchRadius truncated, or !! throws.
            val template = patternsBinded[subList.size]!!
            // The score is the mean absolute difference to the template, so 0 is a perfect
            // dark-middle match and lower is better. For example, [0.9, 0.1, 0.8] against [1, 0,
            // 1] scores (0.1+0.1+0.2)/3 ≈ 0.13.
            val diff = subList.mapIndexed{index, item-> Math.abs(item - template[index]) }.sum()
            Pair(range, diff / subList.size.toDouble())
        }

        // On ties minByOrNull keeps the first window, and windows are listed by length, then by
        // start.
        val bestSubset = quality.minByOrNull { pair -> pair.second } ?: return null

        //return best variant
        return Pair(Line(
            pointsUnderLine[bestSubset.first.first],
            pointsUnderLine[bestSubset.first.last]),
            bestSubset.second)
    }

    /**
     * Key n holds [1, 0, 1] stretched to n samples by taking index floor(3i/n): n = 6 gives
     * [1,1,0,0,1,1] and n = 4 gives [1,1,0,1]. The map is built lazily on first use, after
     * lineSearchRadius is set.
     */
    val patternsBinded : HashMap<Int, DoubleArray> by lazy {
        //preBuild linear patterns
        val base = doubleArrayOf(1.0, 0.0, 1.0)
        // Key 3 is seeded here and rebuilt unchanged by the loop.
        val map = hashMapOf(base.size to base)
        (base.size..lineSearchRadius.toInt()).forEach {
            val irregularPattern = it
            val lenCut = base.size

            val newPattern = DoubleArray(irregularPattern){0.0}
            for (i in 0 until irregularPattern) {
                newPattern[i] = base[(lenCut * i / irregularPattern.toDouble()).toInt()]
            }
            map[irregularPattern] = newPattern
        }
        map
    }


    /**
     * Inserts a bridge from each line's end to the next line's start: [A, B, C] becomes [A, A→B,
     * B, B→C, C].
     */
    private fun connectLinesOneByOne(lines: List<Line>) : List<Line> {
        val pairs = lines.mapIndexed { i, line -> if (i == 0) listOf(line) else
            listOf(Line(lines[i-1].x1 ,lines[i-1].y1,line.x0 ,line.y0), line)
        }
        val retList = arrayListOf<Line>()
        pairs.forEach { retList.addAll(it) }
        return retList
    }

    /**
     * Greedy fit: from the current start point it tries the farthest end first and walks the end
     * back until the run fits. It then restarts from that end, so runs chain end to start. Points
     * that fit no run are passed over one at a time.
     */
    private fun searchLinesByDots(extremumsFiltered: List<PointF>, lineWidth: Float) : List<Line> {
        //ищем прохождение прямой через несколько точек
        val maxDistanceToLine = lineWidth / LINE_WIDTH_SCALEDOWN


        // The end point is left out of the counted points, and indices outside the list are
        // dropped by subListCorrect.
        fun isOnLine(startForSubList: Int, endForSubList: Int) : Boolean {
            val subList = extremumsFiltered.subListCorrect(startForSubList until endForSubList)
            if (subList.size < MIN_POINTS_AT_LINE) return false
            //расстояния от точек до прямой между начальной и конечной точками
            val start = extremumsFiltered[startForSubList]
            val end = extremumsFiltered[endForSubList]
            // Perpendicular distance to the line through start and end, the same formula as
            // distanceToLine.
            val distances = subList.map {
                Math.abs((end.y - start.y) * it.x
                        - (end.x - start.x) * it.y
                        + end.x * start.y
                        - end.y * start.x
                ).toDouble() / Math.sqrt(
                    ((end.y - start.y) * (end.y - start.y)
                            + (end.x - start.x) * (end.x - start.x)).toDouble()
                )
            }

            //доля точек, отклонившихся от линии, не должна превышать допустимую
            return distances.count { it > maxDistanceToLine } <= distances.size * maxBadPointsAtLinePercentage
        }

        //прямые могут пересекаться-колиниоваться
        val start = 0
        var parsedPointer = start
        val lines = arrayListOf<Line>()
        var currentPointer = extremumsFiltered.size - 1
        while (parsedPointer < extremumsFiltered.size - 1) {
            if (parsedPointer == currentPointer) {
                parsedPointer++
                currentPointer = extremumsFiltered.size-1
                continue
            }
            if (isOnLine(parsedPointer, currentPointer)) {
                lines.add(Line(extremumsFiltered[parsedPointer], extremumsFiltered[currentPointer]))
                val tempCur = currentPointer
                currentPointer = extremumsFiltered.size-1
                // The next run starts at this run's end point, so consecutive runs share a vertex.
                parsedPointer = tempCur
            } else
                currentPointer--
        }
        return lines
    }

    /**
     * Seeds each endpoint as a 2×2 diagonal segment centered on it with score 0, so the
     * continuation heads from start through end and extends past end.
     */
    fun findLineContinue(line: Line, lineWidth: Float, qualityBarrier: Float) : List<Pair<Line, Double>> =
        findLineContinue(Pair(Line(line.start - PointF(1f, 1f), line.start + PointF(1f, 1f)), 0.0),
            Pair(Line(line.end - PointF(1f, 1f), line.end + PointF(1f, 1f)), 0.0),
            lineWidth,
            qualityBarrier)

    /**
     * Grows the list from its last two accepted centers; the first two entries are always the
     * seeds. Each miss lengthens the next probe: after one miss it lands two sections ahead, after
     * two misses three, and a hit resets the count.
     */
    fun findLineContinue(startIn: Pair<Line, Double>, endIn: Pair<Line, Double>, lineWidth: Float, qualityBarrier: Float) : List<Pair<Line, Double>> {
        val returnPair = arrayListOf(startIn, endIn)

        val initAngle = Line(startIn.first.center, endIn.first.center).angleDegrees

        var i = 0

        do {
            val center0 = returnPair[returnPair.size - 2].first.center
            val center1 = returnPair[returnPair.size - 1].first.center
            // Equal centers give no direction and would divide by zero.
            if (center0 == center1) break
            val direction = (center1 - center0) / distance(center1, center0).toFloat()
            i++
            val nextPoint = center1 + direction * (maxLineSectionLength.toFloat() * i)
            // Probes are kept inside the bitmap; leaving it ends the search.
            if (nextPoint.x < 0 || nextPoint.x >= width ||
                nextPoint.y < 0 || nextPoint.y >= height) break
            val current = Line(center1, nextPoint)
            val currentAngle = current.angleDegrees
            if (current.length <= 0f) {
                break
            }

            // By default the normal is three stroke widths long.
            val newNormal = current.getNormalEnd(lineWidth * NORMAL_SIZE_IN_LINE_WIDTHS)
            val newPattern = findPatternInNormal(newNormal)

            // Wrapped to -180..180, so headings either side of 180 degrees (leftward) count as close.
            val devAngle = Math.abs((currentAngle - initAngle + 540) % 360 - 180)

            // A probe whose normal holds no candidate counts as a bad point.
            if (newPattern != null && newPattern.second < qualityBarrier && devAngle < MAX_ANGLE_DEVALUATION) {
                // An accepted match becomes the new tip, so the next direction follows it, while
                // the angle test keeps drift within MAX_ANGLE_DEVALUATION of initAngle.
                returnPair.add(newPattern)
                i = 0
            }
        } while (i < MAX_BAD_POINTS_SEQUENTIALLY)

        return returnPair
    }

    /**
     * Returns null when no normal yields a match or no straight run fits the sample points.
     */
    fun searchLineInLayer() : InpaintLayer? {

        // Flat layer coordinates alternate x and y, so even indices scale by width and odd ones by
        // height. Each four values form one line x0, y0, x1, y1.
        val linesXYWH: List<Line> = inpaintLayer.lines.mapIndexed { index, value ->  value * if (index % 2 == 0) width else height }.buffer(4).map{
            Line(it[0], it[1], it[2], it[3])
        }

        //split lines to part
        val linePaths = arrayListOf<Line>()
        linesXYWH.forEach { linePaths.addAll(it.splitLine(maxLineSectionLength)) }
        // Zero-length sections are dropped.
        val lineXYWHList = linePaths.filter { it.length > 0 }

        // One normal per section start, lineSearchRadius pixels long.
        val normals = lineXYWHList.map { it.getNormalStart(lineSearchRadius ) }
        val extremums = normals.mapNotNull{ findPatternInNormal(it) }
        // No normal held a candidate, so no line is found.
        if (extremums.isEmpty()) return null

        // Stroke width is the mean length of the matched windows, in pixels.
        val lineWidth = extremums.map { it.first.length }.average().toFloat()
        val maxLineWidth = Math.max(width, height)

        val areaLine = extremums.map { it.second }
        // prob is the mean score and maxProb the worst; both feed the continuation limit.
        val prob = areaLine.average()
        val minProb = areaLine.minOrNull()!!
        val maxProb = areaLine.maxOrNull()!!

        // Only the centers of the matched windows are fitted.
        val extremumsFiltered = extremums.map { it.first.center }

        val lines = searchLinesByDots(extremumsFiltered, lineWidth )
        if (lines.isEmpty()) return null

        var qualityBarrier = Utils.range(QUALITY_BARRIER, prob, maxProb)
        // Extends past the last run's end.
        val partFromBeginning = findLineContinue(lines.last(), lineWidth, qualityBarrier)
        // Reversed so that the second extension runs past the first run's start.
        val reverters = Line(lines.first().end, lines.first().start)
        val partFromEnded = findLineContinue(reverters, lineWidth, qualityBarrier)
        val continuesLinesPoints = arrayListOf<Pair<Line, Double>>()
        continuesLinesPoints.addAll(partFromEnded)
        continuesLinesPoints.addAll(partFromBeginning)

        // Each segment joins a point to the previous one, pointing back toward the runs. Index 1
        // joins the two seeds, so the first segment spans the whole first run in its forward
        // direction.
        val extLines = partFromEnded.withIndex().mapNotNull { (index, value) ->
            if (index > 0) {
                Line(value.first.center, partFromEnded[index - 1].first.center)
            } else null
        }

        // The forward side works the same way; its first segment runs from the last run's end back
        // to its start.
        val nonExtLinesEnd = partFromBeginning.withIndex().mapNotNull { (index, value) ->
            if (index > 0) {
                Line(value.first.center, partFromBeginning[index - 1].first.center)
            } else null
        }

        // Order: backward extension, bridged runs, forward extension.
        val staticLines = arrayListOf<Line>()
        staticLines.addAll(extLines)
        staticLines.addAll(connectLinesOneByOne(lines))
        staticLines.addAll(nonExtLinesEnd)

        // Drawing comes after all sampling in this call, so the debug strokes do not change this
        // search.
        if (IS_DEBUG) {
            val canvas = Canvas(src)

            val paint2 = Paint().apply {
                color = Color.DKGRAY
                strokeWidth = 1f
            }
            lineXYWHList
                .forEach {
                    canvas.drawLine(it.x0, it.y0, it.x1, it.y1, paint2)
                }

            val paint3 = Paint().apply {
                color = Color.DKGRAY
                strokeWidth = 1f
            }
            normals
                .forEach {
                    canvas.drawLine(it.x0, it.y0, it.x1, it.y1, paint3)
                }

            val paint0 = Paint().apply {
                color = Color.argb(0x55, 0xFF, 0xFF, 0xFF)
                strokeWidth = lineWidth / LINE_WIDTH_SCALEDOWN
            }
            staticLines
                .forEach {
                    canvas.drawLine(it.x0, it.y0, it.x1, it.y1, paint0)
                }

            val paint1 = Paint().apply {
                color = Color.WHITE
                strokeWidth = 2f
            }
            extremumsFiltered.forEach {
                canvas.drawPoint(it.x, it.y, paint1)
            }

            val paint = Paint().apply {
                color = Color.RED
                strokeWidth = 3f
            }
            continuesLinesPoints.map { it.first.center }.forEach {
                canvas.drawPoint(
                    it.x,
                    it.y,
                    paint
                )
            }
        }

        // Logged whether or not IS_DEBUG is set.
        Log.e("LineSearcher", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>")
        Log.e("LineSearcher", "userLines  = " + linesXYWH.toString() )

        val inpaintLayer = InpaintLayer()
        // The radius is normalized by the shorter side: a 12 px stroke on a 4000×3000 bitmap gives
        // 0.004.
        inpaintLayer.radius = lineWidth / Math.min(width, height) * LINE_DRAW_AREA_SCALE
        // this.inpaintLayer is needed because the local variable shadows the constructor property.
        inpaintLayer.params = this.inpaintLayer.params
        // Lines go back into the flat normalized x, y layout that the input used.
        inpaintLayer.lines.addAll(staticLines.map{line -> arrayListOf(line.x0/width, line.y0/height, line.x1/width, line.y1/height)}.flatten())

        return inpaintLayer
    }

}

/**
 * Euclidean distance; the Point overload squares in Int before converting.
 */
fun distance(p1: Point, p2: Point): Double = sqrt(((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y)).toDouble())
fun distance(p1: PointF, p2: PointF): Double = sqrt(((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y)).toDouble())

/**
 * Perpendicular distance from (x0, y0) to the infinite line through (x1, y1) and (x2, y2); when
 * those two points coincide the result is 0/0, which is NaN.
 */
fun distanceToLine(x1: Float, y1: Float, x2: Float, y2: Float, x0: Float, y0: Float): Double {
    return Math.abs((y2 - y1) * x0 - (x2 - x1) * y0 + x2 * y1 - y2 * x1) / sqrt(((y2 - y1) * (y2 - y1) + (x2 - x1) * (x2 - x1)).toDouble())
}

fun distanceToLine(l1: Point, l2: Point, point: Point): Double = distanceToLine(l1.x.toFloat(), l1.y.toFloat(), l2.x.toFloat(), l2.y.toFloat(), point.x.toFloat(), point.y.toFloat())

fun distanceToLine(l1: PointF, l2: PointF, point: PointF): Double = distanceToLine(l1.x, l1.y, l2.x, l2.y, point.x, point.y)

fun distanceToLine(line: Line, point: PointF): Double = distanceToLine(line.x0, line.y0, line.x1, line.y1, point.x, point.y)

/**
 * Vector helpers used by findLineContinue; each returns a new PointF.
 */
private infix operator fun PointF.plus(ather: PointF): PointF = PointF(x + ather.x, y + ather.y)
private infix operator fun PointF.minus(ather: PointF): PointF = PointF(x - ather.x, y - ather.y)
private infix operator fun PointF.times(scalar: Float): PointF = PointF(x * scalar, y * scalar)
private infix operator fun PointF.div(scalar: Float): PointF = PointF(x / scalar, y / scalar)


/**
 * Keeps indices 0 through count inclusive, which is count + 1 items: count 2 keeps 3.
 */
fun <T> List<T>.subListStart(count: Int): List<T> {
    return this.filterIndexed { index, t -> index <= count }
}

/**
 * Keeps indices above size − count, which is count − 1 items: size 10 with count 3 keeps indices 8
 * and 9.
 */
fun <T> List<T>.subListEnd(count: Int): List<T> {
    return this.filterIndexed { index, t -> index > this.size - count }
}

/**
 * The range is inclusive, and indices outside the list are skipped instead of throwing.
 */
fun <T> List<T>.subListCorrect(range: IntRange): List<T> {
    return this.filterIndexed { index, t -> range.contains(index) }
}

/**
 * Math.random is below 1, so the index stays below size; an empty list throws.
 */
fun <T> List<T>.random(): T {
    return this[floor(Math.random() * this.size).toInt()]
}

/**
 * Truncates toward zero.
 */
fun PointF.toPoint(): Point = Point(x.toInt(), y.toInt())

fun Canvas.drawLine(line: Line, paint: Paint) {
    this.drawLine(line.x0, line.y0, line.x1, line.y1, paint)
}

fun Canvas.drawLines(lines: List<Line>, paint: Paint) {
    lines.forEach {
        this.drawLine(it.x0, it.y0, it.x1, it.y1, paint)
    }
}

/**
 * Allocates a fresh Paint for each call.
 */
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

    val list = points.map { distanceToLine(line, it) }
    val filter = list.filter {
        it > maxDistanceDelta
    }
    return filter.isNotEmpty()
}

/**
 * True when every point lies within maxDistanceDelta of the line through the first and last
 * points; an empty list throws from first().
 */
fun isOnSingleLine(points: List<Point>, maxDistanceDelta: Float): Boolean {

    val list = points.map { distanceToLine(points.first(), points.last(), it) }
    val filter = list.filter {
        it > maxDistanceDelta
    }
    return filter.isEmpty()
}
