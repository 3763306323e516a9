/*
 * Keeps two stacks of undo/redo callbacks. Undo pops the newest action, runs its undo callback and
 * pushes it onto the redo stack, and redo does the reverse. Adding a new action discards
 * everything that could be redone.
 */
package com.torvirex.Camly.ui.edit.view.doubleExposure.controlers

import com.torvirex.Camly.ui.edit.view.retouch.paint.removeLast

class UndoRedoModel {
    interface UndoRedoAction {
        val undo: (() -> Unit)?
        val redo: (() -> Unit)?
    }

    class UndoRedoItem(
            override var undo: (() -> Unit)? = null,
            override var redo: (() -> Unit)? = null
    ) : UndoRedoAction

    private val undoList: MutableList<UndoRedoAction> = ArrayList()
    private val redoList: MutableList<UndoRedoAction> = ArrayList()

    /**
     * Returns false and changes nothing when removeLast yields null. An exception thrown by the
     * callback is only printed, and the action still moves to the redo stack.
     */
    fun undo(): Boolean {
        return undoList.removeLast()?.also {
            runCatching { it.undo?.invoke() }.onFailure { it.printStackTrace() }
            redoList.add(it)
        } != null
    }

    fun redo(): Boolean {
        return redoList.removeLast()?.also {
            runCatching { it.redo?.invoke() }.onFailure { it.printStackTrace() }
            undoList.add(it)
        } != null
    }

    fun addAction(item: UndoRedoAction) {
        undoList.add(item)
        // New edits start a new branch, so the old redo history can no longer be replayed.
        redoList.clear()
    }

    fun clearAll() {
        undoList.clear()
        redoList.clear()
    }

    val isCanUndo: Boolean
        get() = undoList.size > 0

    val isCanRedo: Boolean
        get() = redoList.size > 0
}
