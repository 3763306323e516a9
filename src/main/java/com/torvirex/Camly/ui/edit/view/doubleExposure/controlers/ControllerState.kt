/*
 * Pairs a controller with two saved matrices; updateState writes both back onto the controller's
 * item, doing nothing when controller or item is null.
 */
package com.torvirex.Camly.ui.edit.view.doubleExposure.controlers

import android.graphics.Matrix
import com.torvirex.Camly.ui.edit.view.design.stickersView.gestureController.Controller

internal data class ControllerState(
    var controller: Controller? = null,
    var matrix: Matrix? = null,
    var matrixBorder: Matrix? = null
) {
    fun updateState() {
        controller?.item?.matrix = matrix
        controller?.item?.matrixBorder = matrixBorder
    }
}
