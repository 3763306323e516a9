/*
 * Stamps a drawable along a stroke path at even spacing. Each stamp is turned to follow the path
 * tangent, plus a position-based jitter, and is scaled by pen pressure. `onTouch` extends both the
 * stroke path and a pressure path keyed by distance. `drawTail` picks up at `lastPosition`, so
 * each call adds stamps only for the new part of the path. `pos` and `tan` are scratch buffers
 * shared by every measurement.
 */
package com.torvirex.Camly.ui.edit.view.retouch.paint

import android.graphics.Canvas
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.sin

open class DrawablePathItem(
    val drawable: Drawable,
    val stepPercent: Float,
    var path: Path? = null,
    val isRotatable: Boolean = true,
    val randomRotateDegrees: Float = 0f
) : DrawableItem {

    var pathMeasure: PathMeasure? = null
    var pressurePath: Path? = null
    var pressurePathMeasure: PathMeasure? = null
    var lastPosition: Float = 0f
    val pos: FloatArray = FloatArray(2)
    val tan: FloatArray = FloatArray(2)

    /**
     * Returns the position just past the last stamp, which the next call starts from. Example:
     * width 40, stepPercent 0.25 and factor 1 give a step of 10; with length 35, stamps land at 0,
     * 10, 20 and 30 and 40 is returned, and when the length reaches 55 the next call stamps 40 and
     * 50.
     */
    private fun drawFromPosition(canvas: Canvas, startPosition: Float = 0f): Float {
        pathMeasure ?: return startPosition
        // With no pressure given, this measure stays null and the default factor of 1 is used.
        val pressureMeasure = pressurePathMeasure
        val length = pathMeasure!!.length
        if (startPosition >= length) return startPosition
        var factor = 1f
        var position = startPosition
        do {
            if (pathMeasure!!.getPosTan(position, pos, tan)) {
                canvas.save()
                canvas.translate(pos[0], pos[1])
                // The jitter depends only on the stamp's coordinates, so a full redraw places
                // stamps at the same angles as the incremental one.
                canvas.rotate(
                    Math.toDegrees(
                        atan2(
                            tan[1].toDouble(),
                            tan[0].toDouble()
                        )
                    ).toFloat() * isRotatable.to01() + (sin((pos[0] * pos[1]).toDouble()) * randomRotateDegrees).toFloat()
                )
                // The pressure path maps distance along the stroke (x) to pressure (y). Reading it
                // at the same x gives the local pressure, with a floor of 0.1.
                if (pressureMeasure != null && pressureAt(pressureMeasure, position, pos, tan)) {
                    (1f * max(0.1f, pos[1])).also {
                        // The factor carries over to the spacing step and to later stamps whose
                        // pressure lookup fails.
                        factor = it
                    }
                    canvas.scale(factor, factor)
                }
                drawable.draw(canvas)
                canvas.restore()
            }
            // The floor of 1 keeps the loop finite when the drawable is zero-width or
            // `stepPercent` is 0.
            position += max(1f, drawable.bounds.width().toFloat() * factor * stepPercent)
        } while (position <= length)
        return position
    }

    override fun draw(canvas: Canvas) {
        drawFromPosition(canvas, 0f)
    }

    // Finds the point of the pressure path whose x is at the given stroke distance.
    private fun pressureAt(measure: PathMeasure, x: Float, out: FloatArray, outTan: FloatArray): Boolean {
        // Binary search over the pressure path's arc length; this works because x only grows,
        // being the stroke length at each sample.
        var lo = 0f
        var hi = measure.length
        while (hi - lo > 1f) {
            val mid = (lo + hi) / 2f
            if (!measure.getPosTan(mid, out, outTan)) return false
            if (out[0] < x) lo = mid else hi = mid
        }
        // Returns the point at the upper bound, within 1 unit of arc length of the first point
        // whose x reaches the target.
        return measure.getPosTan(hi, out, outTan)
    }

    override fun drawTail(canvas: Canvas) {
        lastPosition = drawFromPosition(canvas, lastPosition)
    }

    override fun onTouch(
        x: Float,
        y: Float,
        dx: Float,
        dy: Float,
        pressure: Float?,
        tiltAngle: Float?,
        orientationAngle: Float?,
        e2: MotionEvent
    ) {

        // The first point starts the path and then adds a zero-length line to itself.
        path = path ?: Path().apply { moveTo(x, y) }
        path?.apply { lineTo(x, y) }
        pathMeasure = pathMeasure ?: PathMeasure()
        // `setPath` is called again because a PathMeasure does not pick up later edits to its
        // path.
        pathMeasure?.apply { setPath(path, false) }

        pressure?.also {currentPressure ->
            if (pathMeasure == null) return@also
            pressurePathMeasure = pressurePathMeasure ?: PathMeasure()
            pressurePath = pressurePath ?: Path().apply { moveTo(0f, currentPressure) }
            // Each sample's x is the current stroke length, so pressure between touch points is
            // interpolated along the line segments.
            pressurePath?.apply { lineTo(pathMeasure?.length ?: 0f, currentPressure) }
            pressurePathMeasure?.apply { setPath(pressurePath, false) }
        }
    }
}
