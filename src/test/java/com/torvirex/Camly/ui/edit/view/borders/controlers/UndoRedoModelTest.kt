/*
 * Checks UndoRedoModel's history. With nothing recorded, undo and redo answer false. An undo whose
 * action throws still returns true and moves the item to the redo side. Adding a new action clears
 * the redo history.
 */
package com.torvirex.Camly.ui.edit.view.borders.controlers

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UndoRedoModelTest {

    @Test
    fun emptyHistoryAnswersFalseAndAFailingUndoStillMovesToRedo() {
        val model = UndoRedoModel()
        assertFalse(model.undo())
        assertFalse(model.redo())

        val log = mutableListOf<String>()
        // The first lambda is the undo action, which logs and then throws, and the second is the
        // redo action.
        model.addAction(UndoRedoModel.UndoRedoItem({ log.add("undo"); throw IllegalStateException() }, { log.add("redo") }))

        // undo returns true and the test goes on, so the exception from the undo action does not
        // propagate.
        assertTrue(model.undo())
        assertFalse(model.isCanUndo)
        assertTrue(model.isCanRedo)
        assertTrue(model.redo())
        assertEquals(listOf("undo", "redo"), log)

        // A new action drops the redo history.
        model.undo()
        model.addAction(UndoRedoModel.UndoRedoItem())
        // The item undone just before now cannot be redone.
        assertFalse(model.redo())
    }
}
