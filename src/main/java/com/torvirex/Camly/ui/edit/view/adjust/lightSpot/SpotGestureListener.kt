/*
 * Turns taps and drags on the image into light-spot selection and movement, storing the chosen
 * item and a move flag in the fragment. onDown maps the touch from view to GL coordinates and
 * picks the last spot item for the current face whose position area holds the point, setting
 * isSpotMove. onScroll then moves that item only while the flag is set. onSingleTapUp selects
 * without moving and falls back to any face's spot rect. Each handler refreshes the spot area
 * sizes for the current matrix before hit-testing.
 */
package com.torvirex.Camly.ui.edit.view.adjust.lightSpot

import android.graphics.Matrix
import android.view.GestureDetector
import android.view.MotionEvent
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.rect
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.mapPoint
import com.torvirex.Camly.utils.UtilsView

class SpotGestureListener(
        private val fragment: LightSpotViewFragment) : GestureDetector.SimpleOnGestureListener() {
    override fun onDown(e: MotionEvent?): Boolean {
        // Cleared first, so a down that misses every spot leaves the following scrolls inactive.
        fragment.isSpotMove = false

        if (e == null) return false
        if (e.pointerCount != 1) return false

        // With no view-to-GL matrix nothing can be hit-tested, so the gesture is not claimed.
        val matrixVG: Matrix = UtilsView.matrixViewToGl(fragment.gpuImage) ?: return false

        fragment.updateSpotAreaSizes(matrixVG)

        val transformed = matrixVG.mapPoint(e.x, e.y)

        val area = fragment.spotItems.filter { it.spotPositionArea.contains(transformed.x, transformed.y) }
        val faceAreas = area.filter { item ->
            item?.face?.let { it.rect } == fragment.currentFace?.rect
        }

        // When areas overlap, the item latest in spotItems wins.
        val currentSpotItem = faceAreas.lastOrNull()

        if (currentSpotItem != null) {
            fragment.currentSpotItem = currentSpotItem
            fragment.isSpotMove = true
            fragment.onMotionMatrixChanged()
            return true
        }

        return false
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
        if (!fragment.isSpotMove) {
            return false
        }

        if (e2 == null) return false

        // A second finger ends the drag but still consumes the event.
        if (e2.pointerCount != 1) {
            fragment.isSpotMove = false
            return true
        }

        val matrixVG: Matrix = UtilsView.matrixViewToGl(fragment.gpuImage) ?: return false

        fragment.updateSpotAreaSizes(matrixVG)

        val transformed = matrixVG.mapPoint(e2.x, e2.y)

        // Places the spot at the finger's absolute GL point, so distanceX and distanceY are not
        // needed.
        fragment.currentSpotItem?.spotPosition(transformed.x, transformed.y)

        fragment.updatePercentage()
        fragment.onMotionMatrixChanged()
        fragment.restartAnimationHide()
        return true
    }

    /**
     * Unlike onDown, this handler does not check the pointer count or set isSpotMove.
     */
    override fun onSingleTapUp(e: MotionEvent?): Boolean {
        if (e == null) return false

        val matrixVG: Matrix = UtilsView.matrixViewToGl(fragment.gpuImage) ?: return false

        fragment.updateSpotAreaSizes(matrixVG)

        val transformed = matrixVG.mapPoint(e.x, e.y)

        val spotAreas = fragment.spotItems.filter { it.spotPositionArea.contains(transformed.x, transformed.y) }
        val spotFaceAreas = spotAreas.filter { item ->
            item?.face?.let { it.rect } == fragment.currentFace?.rect
        }

        var spotItem = spotFaceAreas.lastOrNull()

        // nothing found at a spot position, try the spot rects of all faces
        if (spotItem == null) {
            spotItem = fragment.spotItems.filter { it.spotRectObject.contains(transformed.x, transformed.y) }.lastOrNull()
        }

        if (spotItem != null) {
            fragment.currentSpotItem = spotItem
            fragment.onMotionMatrixChanged()
            return true
        }

        return false
    }
}
