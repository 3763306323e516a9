/*
 * Builds the triangles that define the locked region around one touch point from a list of
 * anchors. It makes one triangle per anchor with the touch point, keeps the anchors that none of
 * those triangles contain, and links them into segments that intersect no other pair. Each segment
 * is extruded away from the touch point into a quad of two triangles. Midpoint-based triangles for
 * each touch triangle are appended last.
 */
package com.torvirex.Camly.ui.edit.view.design.mesh_movie.utils

import android.graphics.PointF

import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.div
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.minus
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.normalize
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.ortohonal
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.plus
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.times

class MeshLockBuilder {
    fun createLockTrianglesForDot(touchPoint: PointF, lockRadius: Float, anchors: List<PointF>): List<Triangle> {
        // With no anchors the result is empty, and drawTrianglesToMaskBitmap then leaves the layer
        // cleared.
        if (anchors.size <= 0) return emptyList()
        val touchPointTriangles = anchors.map { anchor -> Triangle(anchor, touchPoint, lockRadius, 90f) }
        val notInTouchPointAnchors = mutableListOf<PointF>().apply {
            anchors.forEach { anchor ->
                if (touchPointTriangles.none { touchTriangle -> touchTriangle.isPointInTriangleExceptVertex(anchor) }) {
                    add(anchor)
                }
            }
        }
        // Every ordered pair of kept anchors, including each anchor paired with itself and both
        // directions of each pair, so n anchors give n² lines.
        val notInTouchPointTriangles = notInTouchPointAnchors.flatMap { aFrom -> notInTouchPointAnchors.map { aTo -> Pair(aFrom, aTo) } }
        // A line survives only if no other pair in the list intersects it.
        val sideTriangles = mutableListOf<Pair<PointF, PointF>>().apply {
            notInTouchPointTriangles.forEach { line ->
                if (notInTouchPointTriangles.none {
                    it != line && it.intersection(line)
                }) {
                    this.add(line)
                }
            }
        }.map { line ->
            val control1 = ((line.first - line.second).ortohonal().normalize() * (lockRadius)) * 0.5f + line.second
            val control2 = ((line.first - line.second).ortohonal().normalize() * (-lockRadius)) * 0.5f + line.second
            val distance1 = control1?.let {
                Math.sqrt(((it.x - touchPoint.x) * (it.x - touchPoint.x) + (it.y - touchPoint.y) * (it.y - touchPoint.y)).toDouble())
            }
            val distance2 = control2?.let {
                Math.sqrt(((it.x - touchPoint.x) * (it.x - touchPoint.x) + (it.y - touchPoint.y) * (it.y - touchPoint.y)).toDouble())
            }
            // the control point farther from the touch point
            val control = if (distance1!! > distance2!!) control1 else control2
            // Offset vector toward the side of the line that lies away from the touch point.
            val controlxy = control - line.second
            // Each endpoint is pushed out from the touch point to distance lockRadius along its
            // own direction, then shifted by controlxy; e.g. touch (0,0), endpoint (10,0) and
            // lockRadius 100 give (100,0) plus controlxy.
            val capturedLine = Pair(
                ((line.first - touchPoint).normalize() * lockRadius + touchPoint + controlxy)!!,
                ((line.second - touchPoint).normalize() * lockRadius + touchPoint + controlxy)!!
            )
            // Together the two triangles cover the quad first, second, capturedLine.second,
            // capturedLine.first, split along a diagonal.
            val triangle1 = Triangle(line.first, line.second, capturedLine.first)
            val triangle2 = Triangle(line.second, capturedLine.second, capturedLine.first)
            listOf(triangle1, triangle2)
        }.flatMap { it }
        // Result order: side quads first, then touch triangles, then center triangles.
        val mutable = mutableListOf<Triangle>().apply {
            this.addAll(sideTriangles)
            this.addAll(touchPointTriangles)
        }
        // Adds one triangle per touch triangle, built from the midpoint of its pointB and pointC,
        // its pointA and the same 90 value.
        val neighboringCenterTriangles = mutableListOf<Triangle>().apply {
            touchPointTriangles.forEach { touchTriangle ->
                add(Triangle(((touchTriangle.pointB + touchTriangle.pointC) / 2f)!!, touchTriangle.pointA, 90f))
            }
        }
        mutable.addAll(neighboringCenterTriangles)
        return mutable
    }
}
