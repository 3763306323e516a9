/*
 * Holds a controller together with two saved matrices, and updateState copies them back onto the
 * controller's item.
 */
package com.torvirex.Camly.ui.edit.view.borders.controlers

import android.graphics.Matrix

import com.torvirex.Camly.ui.edit.view.design.stickersView.gestureController.Controller

data class ControllerState(var controller: Controller? = null,
                           var matrix: Matrix? = null,
                           var matrixBorder: Matrix? = null)  {
    /**
     * Does nothing if the controller or its item is null.
     */
    fun updateState () {
        controller?.item?.matrix = matrix
        controller?.item?.matrixBorder = matrixBorder
    }

}
