/*
 * Keeps the drawn items in order plus a redo stack. Undo moves the newest item onto the stack,
 * redo moves it back, and adding an item empties the stack. Drawing replays items oldest first, so
 * later ones paint over earlier ones.
 */
package com.torvirex.Camly.ui.edit.view.retouch.paint

import android.graphics.Canvas
import android.graphics.RectF
import kotlin.math.max
import kotlin.math.min

class PaintModel {
    private val items = arrayListOf<DrawableItem>()
    private val redo = arrayListOf<DrawableItem>()


    val isCanUndo: Boolean
        get() = items.size > 0

    val isCanRedo: Boolean
        get() = redo.size > 0


    fun addItem(item: DrawableItem) {
        items.add(item)
        if (redo.size > 0) {
            redo.clear()
        }
    }

    fun clearAllPaintes() {
        items.clear()
        redo.clear()
    }

    fun undo(): Boolean {
        return (items.removeLast())?.let {
            redo.add(it)
            true
        } ?: false
    }

    fun redo(): Boolean {
        return (redo.removeLast())?.let {
            items.add(it)
            true
        } ?: false
    }

    fun draw(canvas: Canvas) {
        items.forEach { it.draw(canvas) }
    }
}

/**
 * Gives null for an empty list instead of removing anything.
 */
fun <T> MutableList<T>.removeLast() =
    if (size > 0) removeAt(size - 1) else null

fun Boolean.to01(): Int = if (this) 1 else 0

/**
 * Orders the edges so left <= right and top <= bottom, e.g. (30, 40, 10, 5) becomes (10, 5, 30,
 * 40).
 */
fun RectF.toNormalRect() = RectF(min(left, right), min(top, bottom), max(left, right), max(top, bottom))
