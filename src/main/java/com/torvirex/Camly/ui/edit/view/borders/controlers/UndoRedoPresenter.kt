/*
 * Connects an UndoRedoModel to the header's undo and redo buttons. initViews finds the buttons and
 * wires their clicks. Every add, undo or redo then sets the buttons' enabled state from the model.
 * After undo or redo it also redraws the fragment's image view and refreshes the sticker adapter,
 * so changes made by the callbacks appear on screen. Until initViews runs, the button fields are
 * null and the visibility updates do nothing.
 */
package com.torvirex.Camly.ui.edit.view.borders.controlers

import android.view.View

import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.view.borders.BorderViewFragment

open class UndoRedoPresenter {

    val undoRedoModel = UndoRedoModel()
    var undo_button: View? = null
    var redo_button: View? = null

    var baseView: BorderViewFragment? = null

    fun addAction(action: UndoRedoModel.UndoRedoAction) {
        undoRedoModel.addAction(action)
        updateUndoRedoVisibility()
    }

    fun redo() {
        undoRedoModel.redo()
        updateUndoRedoVisibility()
        baseView?.imageView?.invalidate()
        baseView?.stickerRecyclePresenter?.stickersAdapter?.notifyDataSetChanged()
    }

    fun undo() {
        undoRedoModel.undo()
        updateUndoRedoVisibility()
        baseView?.imageView?.invalidate()
        baseView?.stickerRecyclePresenter?.stickersAdapter?.notifyDataSetChanged()
    }

    fun updateUndoRedoVisibility() {
        undo_button?.isEnabled = undoRedoModel.isCanUndo
        redo_button?.isEnabled = undoRedoModel.isCanRedo
    }

    fun initViews(baseView: BorderViewFragment) {
        this.baseView = baseView

        // Both buttons start visible but disabled, which matches an empty model. If any lookup in
        // the chain yields null, the field stays null.
        undo_button = baseView.headersPresenter?.headerLayoutController?.headerLayout?.findViewById<View>(R.id.undo_button)?.apply {
            visibility = View.VISIBLE
            isEnabled = false
            setOnClickListener { undo() }
        }

        redo_button = baseView.headersPresenter?.headerLayoutController?.headerLayout?.findViewById<View>(R.id.redo_button)?.apply {
            visibility = View.VISIBLE
            isEnabled = false
            setOnClickListener { redo() }
        }
    }
}
