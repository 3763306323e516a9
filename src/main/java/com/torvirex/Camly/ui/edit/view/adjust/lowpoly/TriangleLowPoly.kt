/*
 * Adds a mutable color Int, defaulting to 0, to Triangle, and passes each of its three
 * constructors straight to Triangle's matching constructor.
 */
package com.torvirex.Camly.ui.edit.view.adjust.lowpoly

import android.graphics.PointF
import com.torvirex.Camly.ui.edit.view.design.mesh_movie.utils.Triangle

class TriangleLowPoly : Triangle {

    var color = 0

    constructor(pointA: PointF, normalToBC: PointF, angleDegrees: Float) : super(pointA, normalToBC, angleDegrees) {}

    constructor(pointA: PointF, shadowPoint: PointF, normaleLength: Float, angleDegrees: Float) : super(pointA, shadowPoint, normaleLength, angleDegrees) {}

    constructor(pointA: PointF, pointB: PointF, pointC: PointF) : super(pointA, pointB, pointC) {}

}
