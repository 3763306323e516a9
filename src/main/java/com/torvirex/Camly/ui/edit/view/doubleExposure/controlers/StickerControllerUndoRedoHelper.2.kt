package com.torvirex.Camly.ui.edit.view.doubleExposure.controlers

import android.graphics.Matrix

import com.torvirex.Camly.ui.edit.view.design.stickersView.gestureController.Controller

/**
 * Restores every saved state first, then makes `controllers` hold exactly the snapshot's
 * controllers in snapshot order. Null states are skipped.
 */
internal fun List<ControllerState?>?.updateStates(controllers: MutableList<Controller>?) {
    this?.forEach {
        it?.updateState()
    }
    controllers?.clear()
    controllers?.addAll(this.controllersList())
}


private fun List<ControllerState?>?.controllersList() = this?.mapNotNull { it?.controller } ?: listOf()


private fun List<ControllerState?>?.updateStates() = this?.forEach {
    it?.updateState()
}


/**
 * Snapshots each controller with its own copies of both matrices, so later edits to the live item
 * do not change the stored state.
 */
internal fun List<Controller>?.toControllerStateList(): List<ControllerState> =
    this?.map { ControllerState(it, it.copyMatrix(), it.copyMatrixBorder()) }?.toCollection(ArrayList())
        ?: ArrayList()


/**
 * A controller without an item gets an identity matrix.
 */
private fun Controller?.copyMatrix() = this?.item?.matrix?.copy() ?: Matrix()
private fun Controller?.copyMatrixBorder() = this?.item?.matrixBorder?.copy() ?: Matrix()


private fun <T> List<T>?.copy() = this?.toMutableList() ?: mutableListOf<T>()
private fun Matrix.copy() = Matrix(this)


/**
 * True when both lists are null, or when they have the same size and hold the very same instances
 * (`===`) at each position.
 */
internal infix fun <T> List<T>?.equalEach(other: List<T>?) =
    if (this == other) true
    else if (this?.size != other?.size) false
    else this?.zip(other!!)?.all {
        it.first === it.second
    } ?: true
