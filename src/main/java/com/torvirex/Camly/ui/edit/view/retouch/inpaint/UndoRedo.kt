/*
 * Keeps two stacks: undo moves the newest undo item onto the redo stack and returns it, redo does
 * the reverse, and either returns null when its stack is empty.
 */
package com.torvirex.Camly.ui.edit.view.retouch.inpaint

open class UndoRedo<T> {
    val undoItems = arrayListOf<T>()
    val redoItems = arrayListOf<T>()

    fun isUndoEmpty(): Boolean = undoItems.size <= 0
    fun isRedoEmpty(): Boolean = redoItems.size <= 0

    /**
     * Leaves the redo stack as it is, so callers drop it with clearRedo when needed.
     */
    fun addUndo(item: T) {
        undoItems.add(item)
    }

    fun clearHistory() {
        redoItems.clear()
        undoItems.clear()
    }

    fun clearRedo() {
        redoItems.clear()
    }

    fun undo(): T? {
        val item = undoItems.lastOrNull() ?: return null
        undoItems.removeAt(undoItems.lastIndex)
        redoItems.add(item)
        return item
    }

    fun redo(): T? {
        val item = redoItems.lastOrNull() ?: return null
        redoItems.removeAt(redoItems.lastIndex)
        undoItems.add(item)
        return item
    }

    fun getLastUndo() = undoItems.lastOrNull()
    fun getLastRedo() = redoItems.lastOrNull()
}
