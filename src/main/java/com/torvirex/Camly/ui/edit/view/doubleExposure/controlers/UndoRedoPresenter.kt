/*
 * Binds an UndoRedoModel to the header buttons of the double exposure screen. initViews must run
 * first to find and wire the buttons. After that, every history change re-enables the buttons from
 * the model's state, and undo or redo also redraws the image view and refreshes the sticker list.
 */
package com.torvirex.Camly.ui.edit.view.doubleExposure.controlers

import android.view.View

import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.view.doubleExposure.DoubleExposureViewFragment

open class UndoRedoPresenter {
    val undoRedoModel: UndoRedoModel = UndoRedoModel()

    var baseView: DoubleExposureViewFragment? = null
    var undo_button: View? = null
    var redo_button: View? = null

    /**
     * Both buttons start shown but disabled. If the header layout or a button is missing, its
     * field stays null and later enabling calls are skipped.
     */
    fun initViews(baseView: DoubleExposureViewFragment) {
        this.baseView = baseView
        val view = baseView.headersPresenter?.headerLayoutController?.headerLayout

        undo_button = view?.findViewById<View?>(R.id.undo_button)?.apply {
            visibility = View.VISIBLE
            isEnabled = false
            setOnClickListener {
                undo()
            }
        }

        redo_button = view?.findViewById<View?>(R.id.redo_button)?.apply {
            visibility = View.VISIBLE
            isEnabled = false
            setOnClickListener {
                redo()
            }
        }
    }

    fun undo() {
        undoRedoModel.undo()
        updateUndoRedoVisibility()
        // The redraw and the list refresh run even when the model had nothing to undo.
        baseView?.imageView?.postInvalidateSingle()
        baseView?.stickerRecyclePresenter?.stickersAdapter?.notifyDataSetChanged()
    }

    fun redo() {
        undoRedoModel.redo()
        updateUndoRedoVisibility()
        baseView?.imageView?.postInvalidateSingle()
        baseView?.stickerRecyclePresenter?.stickersAdapter?.notifyDataSetChanged()
    }

    fun addAction(action: UndoRedoModel.UndoRedoAction) {
        undoRedoModel.addAction(action)
        updateUndoRedoVisibility()
    }

    fun clearHistory() {
        undoRedoModel.clearAll()
        updateUndoRedoVisibility()
    }

    fun updateUndoRedoVisibility() {
        // Called after every model change, so each button is enabled exactly when its stack is
        // non-empty.
        undo_button?.isEnabled = undoRedoModel.isCanUndo
        redo_button?.isEnabled = undoRedoModel.isCanRedo
    }
}
