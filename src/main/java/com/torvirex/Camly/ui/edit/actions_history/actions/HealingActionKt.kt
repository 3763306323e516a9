/*
 * Converts healing history items into a serializable form, storing each Matrix as its float
 * values. It also rebuilds a Matrix from those values when the healing is replayed.
 */
@file:JvmName("HealingActionKt")

package com.torvirex.Camly.ui.edit.actions_history.actions

import android.graphics.Matrix
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.WeldeTecHistoryItem
import com.torvirex.Camly.utils.Utils

private fun Matrix.toFloatArray() = Utils.getMatrixValues(this)

fun WeldeTecHistoryItem.toWeldeTecHistoryItemSerialized() = WeldeTecHistoryItemSerialized(
        pathDots,
        matrixAreaOrigin.toFloatArray(),
        matrixAreaStamp.toFloatArray(),
        force,
        bitmapSize,
        isHealApplay
)

internal fun FloatArray.toMatrix() = Matrix().apply { setValues(this@toMatrix) }
