/*
 * Keeps two stacks of actions for undo and redo. addAction pushes onto the undo stack and empties
 * the redo stack. undo and redo each pop from one stack, run the matching callback, and push the
 * item onto the other stack.
 */
package com.torvirex.Camly.ui.edit.view.borders.controlers

import com.torvirex.Camly.ui.edit.view.retouch.paint.removeLast

class UndoRedoModel {

    interface UndoRedoAction {
        val undo: (() -> Unit)?
        val redo: (() -> Unit)?
    }

    class UndoRedoItem(override var undo: (() -> Unit)? = null,
                       override var redo: (() -> Unit)? = null) : UndoRedoAction

    private val undoList = arrayListOf<UndoRedoAction>()
    private val redoList = arrayListOf<UndoRedoAction>()

    val isCanUndo: Boolean
        get() = undoList.size > 0

    val isCanRedo: Boolean
        get() = redoList.size > 0

    fun addAction(item: UndoRedoAction) {
        undoList.add(item)
        // A new action after some undos throws away the undone actions, so redo cannot replay
        // steps that no longer follow the current state.
        redoList.clear()
    }

    fun undo(): Boolean {
        // If removeLast yields null, the method returns false and leaves both lists untouched.
        val item = undoList.removeLast() ?: return false
        try {
            item.undo?.invoke()
        } catch (e: Throwable) {
            // A throwing callback is only logged; the item still moves to the other list, so the
            // two stacks stay in step.
            e.printStackTrace()
        }
        redoList.add(item)
        return true
    }

    fun redo(): Boolean {
        val item = redoList.removeLast() ?: return false
        try {
            item.redo?.invoke()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        undoList.add(item)
        return true
    }

    fun clearAll() {
        undoList.clear()
        redoList.clear()
    }
}
