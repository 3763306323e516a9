/*
 * Snaps item rotation to 0, 90, 180 and 270 degrees, but only for BorderImageView views with
 * rotation magnets enabled. onRotation adds each step's degrees to stateKeeperRotate.tempShift and
 * passes that total, with the item's current angle, to the degree-based mergeToLine.
 * clearStateKeeper resets this between gestures.
 */
package com.torvirex.Camly.ui.edit.view.design.stickersView.gestureController

import com.torvirex.Camly.ui.edit.view.borders.BorderImageView
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.getAngleAtRadians
import com.torvirex.Camly.utils.Utils

import kotlin.math.abs

class RotateManager : AbstractManager() {
    var stateKeeperRotate = StateKeeper()
    /**
     * The snap and release distance, in degrees here.
     */
    val touchSlop = 10f

    fun clearStateKeeper() {
        stateKeeperRotate.state = StateKeeper.STATE_NONE
        stateKeeperRotate.onMagnetEventPosition = null
        stateKeeperRotate.magnettedLine = null
        stateKeeperRotate.tempShift = 0f
    }

    /**
     * Measures distance with Utils.angleMinDiff and returns staticPoint minus movePoint as a
     * rotation to add; for example, an angle of 85 near the 90 line gives 5.
     */
    override fun mergeToLine(
        movePoint: Float,
        staticPoint: Float,
        shift: Float,
        eventPoint: Float,
        state: StateKeeper,
        touchSlop: Float
    ): Float? {

        if (state.state == StateKeeper.STATE_NONE) {
            if (abs(Utils.angleMinDiff(staticPoint.toDouble(), movePoint.toDouble())) < touchSlop) {
                state.state = StateKeeper.STATE_MAGNETED
                state.onMagnetEventPosition = eventPoint
                state.magnettedLine = staticPoint
                state.tempShift = eventPoint
                return staticPoint - movePoint
            }
        } else if (state.state == StateKeeper.STATE_MAGNETED) {
            // Release compares the accumulated gesture degrees with the value recorded at the
            // snap; for example, a snap at 2 with the gesture now at 13 returns 11.
            if (abs(Utils.angleMinDiff(state.onMagnetEventPosition!!.toDouble(), eventPoint.toDouble())) > touchSlop) {
                state.state = StateKeeper.STATE_NONE
                return (eventPoint - state.onMagnetEventPosition!!)
            }
            return 0f

        }
        return null
    }

    fun onRotation(degrees: Float): Float {
        val view = this.view ?: throw IllegalStateException("view is null")
        val item = this.item ?: throw IllegalStateException("item is null")
        var degrees = degrees


        val lines = listOf(0f, 90f, 180f, 270f)
        if (view is BorderImageView && AbstractManager.isMagnetEnable && AbstractManager.isMagnetEnableForRotate) {
            val m = item.matrix
            val a = Utils.normalizeAngle(Math.toDegrees(m.getAngleAtRadians())).toFloat()
            stateKeeperRotate.tempShift = stateKeeperRotate.tempShift + degrees
            // A null result leaves the gesture's own degrees unchanged.
            mergeToLine(
                listOf(a), lines,
                degrees,
                stateKeeperRotate.tempShift,
                stateKeeperRotate,
                this.touchSlop
            )?.let { degrees = it }

        }

        return degrees

    }

}
