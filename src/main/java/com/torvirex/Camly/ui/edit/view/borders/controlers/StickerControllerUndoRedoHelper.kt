/*
 * StickerControllerUndoRedoHelper records undo/redo steps for the border image view by comparing
 * snapshots of its state. Every public addUndoRedoAction_* call goes through one base routine. It
 * builds a new ImageViewState, compares it with the cached one and, if they differ, updates the
 * cache and pushes an UndoRedoItem whose two lambdas restore the old or the new snapshot.
 * isAddactionsForbidden is raised during a restore, so changes made while applying a snapshot are
 * not recorded as new actions. Top-level helpers copy matrices and lists and compare lists item by
 * item by reference.
 */
package com.torvirex.Camly.ui.edit.view.borders.controlers

import android.graphics.Matrix
import com.torvirex.Camly.ui.edit.view.borders.BorderImageView
import com.torvirex.Camly.ui.edit.view.design.stickersView.gestureController.Controller

class StickerControllerUndoRedoHelper(var imageView: BorderImageView? = null) {
    private var imageViewState: ImageViewState? = null;
    var isAddactionsForbidden = false
    fun addUndoRedoAction_AddSticker() {
        addUndoRedoAction_Base()
    }
    fun addUndoRedoAction_RemoveItem() {
        addUndoRedoAction_Base()
    }
    fun addUndoRedoAction_onBgBlur() {
        addUndoRedoAction_Base()
    }
    fun addUndoRedoAction_onBgMoved() {
        addUndoRedoAction_Base()
    }
    fun addUndoRedoAction_moveToCenter() {
        addUndoRedoAction_Base()
    }
    fun addUndoRedoAction_moveToTop() {
        addUndoRedoAction_Base()
    }
    fun addUndoRedoAction_MatrixChanged() {
        addUndoRedoAction_Base()
    }
    fun addUndoRedoAction_AspectRatioChanged() {
        addUndoRedoAction_Base()
    }
    fun addUndoRedoAction_swipeStickers() {
        addUndoRedoAction_Base()
    }
    fun addUndoRedoAction_TranslateAnimation() {
        addUndoRedoAction_Base()
    }
    fun addUndoRedoAction_bgImageChanged() {
        addUndoRedoAction_Base()
    }
    private fun addUndoRedoAction_Base() {
        // Set during a restore, so undoing or redoing does not push a new action onto the history.
        if (isAddactionsForbidden) {
            return
        }

        this.ifControllersChanged({oldState, newState ->
            this.undoRedoPresenter?.addAction(UndoRedoModel.UndoRedoItem({
                // After the restore the cache is refreshed, so the next comparison starts from the
                // restored state, not from the one that was undone.
                isAddactionsForbidden = true
                oldState?.setTo(imageView)
                updateControllersStateCashe()
                isAddactionsForbidden = false

            },
                {
                    isAddactionsForbidden = true
                    newState?.setTo(imageView)
                    updateControllersStateCashe()
                    isAddactionsForbidden = false
                }
            ))
        })
    }

    internal val undoRedoPresenter: UndoRedoPresenter?
        get() = imageView?.baseView?.undoRedoPresenter

    private fun ifControllersChanged(action: ((oldState: ImageViewState?, newState: ImageViewState?) -> Unit)?) {
        // On the first call there is no cache, so oldState is null and undoing that step leaves
        // the view as it is, because of oldState?.setTo.
        val oldState: ImageViewState? = imageViewState?.copy()
        val newState = ImageViewState().setFrom(imageView)
        // If nothing changed, neither the cache nor the history is touched, so repeated calls with
        // no edit add nothing.
        if (oldState != newState) {
            updateControllersStateCashe()
            action?.invoke(oldState, newState)
        }
    }

    fun updateControllersStateCashe() {
        imageViewState = ImageViewState().setFrom(imageView)
    }

}


/**
 * If there is no controller, item or matrix, the copy is a new identity Matrix.
 */
private fun copyMatrix(controller: Controller?): Matrix {
    return controller?.item?.matrix?.let { copy(it) } ?: Matrix()
}

private fun copyMatrixBorder(controller: Controller?): Matrix {
    return controller?.item?.matrixBorder?.let { copy(it) } ?: Matrix()
}

private fun copy(matrix: Matrix): Matrix {
    return Matrix(matrix)
}

private fun <T> copy(items: List<T>?): List<T> {
    return items?.toMutableList() ?: ArrayList<T>()
}

// Items are compared by reference
internal fun <T> List<T>?.equalEach(other: List<T>?) =  when {
    this == other -> true
    this?.size != other?.size -> false
    else -> this?.zip(other!!)?.all { it.first === it.second} ?: true
}

/**
 * A null list gives an empty list. Each state keeps the controller reference together with its own
 * copies of its two matrices.
 */
internal fun List<Controller>?.toControllerStateList(): List<ControllerState> {
    return this?.map {it ->
        ControllerState(it, copyMatrix(it), copyMatrixBorder(it))
    } ?: ArrayList()
}

private fun List<ControllerState?>?.updateStates() = this?.forEach { item ->
    item?.updateState()
}

/**
 * Null states and states with no controller are dropped, and the rest keep their order.
 */
private fun List<ControllerState?>?.controllersList(): List<Controller> {
    return this?.map {
        it?.controller
    }?.filterNotNull() ?: emptyList()
}
/**
 * Refreshes every state, then replaces the contents of items with the controllers of those states.
 * If the receiver is null, items is cleared.
 */
internal fun MutableList<ControllerState>?.updateStates(items: MutableList<Controller>?) {
    updateStates()
    items?.let {
        it.clear()
        it.addAll(this.controllersList())
    }
}
