/*
 * Per-axis snap memory: whether snapped, the snap line and event position, plus a running shift
 * value.
 */
package com.torvirex.Camly.ui.edit.view.design.stickersView.gestureController

class StateKeeper {
    var magnettedLine: Float? = null
    var onMagnetEventPosition: Float? = null
    var state = STATE_NONE
    var tempShift = 0f

    companion object {
        val STATE_NONE = 0
        val STATE_MAGNETED = 1
    }

}
