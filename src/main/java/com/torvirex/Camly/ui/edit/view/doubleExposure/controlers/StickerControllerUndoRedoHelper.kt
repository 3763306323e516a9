/*
 * Records undo and redo steps by snapshotting the image view's state and comparing it with a
 * cached snapshot. Every public addUndoRedoAction_ call goes through one routine. When the state
 * differs, that routine refreshes the cache and registers an item whose undo applies the old
 * snapshot and whose redo applies the new one. updateControllersStateCashe should seed the cache
 * first; otherwise the first item's old state is null and its undo applies nothing.
 */
package com.torvirex.Camly.ui.edit.view.doubleExposure.controlers

import com.torvirex.Camly.ui.edit.view.doubleExposure.DoubleExposureImageView
import android.graphics.Matrix
import com.torvirex.Camly.ui.edit.view.design.stickersView.gestureController.Controller

class StickerControllerUndoRedoHelper(var imageView: DoubleExposureImageView? = null) {

    var isAddactionsForbidden = false
    private var imageViewState: ImageViewState? = null

    private fun addUndoRedoAction_Base() {
        if (isAddactionsForbidden) return

        ifControllersChanged { old, new ->
            getUndoRedoPresenter()?.run {
                addAction(UndoRedoModel.UndoRedoItem({
                    // The flag makes any add call fired while a snapshot is applied return early,
                    // so undo and redo record no new steps.
                    isAddactionsForbidden = true
                    old?.setTo(imageView)
                    updateControllersStateCashe()
                    isAddactionsForbidden = false

                }, {
                    isAddactionsForbidden = true
                    new?.setTo(imageView)
                    updateControllersStateCashe()
                    isAddactionsForbidden = false
                }))
            }
        }
    }

    fun addUndoRedoAction_AddSticker() {
        addUndoRedoAction_Base()
    }

    fun addUndoRedoAction_RemoveItem() {
        addUndoRedoAction_Base()
    }

    fun addUndoRedoAction_MatrixChanged() {
        addUndoRedoAction_Base()
    }

    fun addUndoRedoAction_moveToTop() {
        addUndoRedoAction_Base()
    }

    fun addUndoRedoAction_moveToCenter() {
        addUndoRedoAction_Base()
    }

    fun addUndoRedoAction_swipeStickers() {
        addUndoRedoAction_Base()
    }

    fun addUndoRedoAction_AspectRatioChanged() {
        addUndoRedoAction_Base()
    }


    fun addUndoRedoAction_bgImageChanged() {
        addUndoRedoAction_Base()
    }

    fun addUndoRedoAction_onBgBlur() {
        addUndoRedoAction_Base()
    }

    fun addUndoRedoAction_onBgMoved() {
        addUndoRedoAction_Base()
    }
    fun addUndoRedoAction_TranslateAnimation() {
        addUndoRedoAction_Base()
    }


    internal fun getUndoRedoPresenter() = imageView?.baseView?.undoRedoPresenter


    private fun ifControllersChanged(action: ((old: ImageViewState?, new: ImageViewState?) -> Unit)? = null) {
        val old = imageViewState?.copy()
        val new = ImageViewState().setFrom(imageView)

        // The cache is refreshed before the action runs, so the next comparison starts from this
        // state.
        if (old != new) {
            updateControllersStateCashe()
            action?.invoke(old, new)
        }
    }

    fun updateControllersStateCashe() {
        imageViewState = ImageViewState().setFrom(imageView)
    }


}

/**
 * Applies each saved state, then replaces the contents of controllers with this list's non-null
 * controllers in order. A null receiver just clears controllers.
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
 * Matrices are copied so later edits to a live controller leave the snapshot unchanged. A
 * controller with no item gets identity matrices.
 */
internal fun List<Controller>?.toControllerStateList(): MutableList<ControllerState> =
    this?.map { ControllerState(it, it.copyMatrix(), it.copyMatrixBorder()) }?.toCollection(ArrayList())
        ?: ArrayList()


private fun Controller?.copyMatrix() = this?.item?.matrix?.copy() ?: Matrix()
private fun Controller?.copyMatrixBorder() = this?.item?.matrixBorder?.copy() ?: Matrix()


private fun <T> List<T>?.copy() = this?.toMutableList() ?: mutableListOf<T>()
internal fun Matrix.copy() = Matrix(this)


/**
 * Equal lists, or two null lists, give true. Otherwise both lists need the same length and the
 * same instance at each position, so [a, b] against an unequal [a, c] gives false.
 */
internal infix fun <T> List<T>?.equalEach(other: List<T>?) =
    if (this == other) true
    else if (this?.size != other?.size) false
    else this?.zip(other!!)?.all {
        it.first === it.second
    } ?: true
