/*
 * Extension helpers that return mapped copies instead of mapping in place: an item's image rect
 * through its matrix, and points or vectors through a Matrix.
 */
package com.torvirex.Camly.ui.edit.view.design.stickersView.gestureController

import android.graphics.Matrix
import android.graphics.RectF
import com.torvirex.Camly.ui.edit.view.design.stickersView.ControllerItem

fun ControllerItem.getExternalRect(): RectF {
    val externalRect = RectF(this.imageRect)
    this.matrix.mapRect(externalRect)
    return externalRect
}

fun Matrix.mapPointsWithResult(vararg points: Float): FloatArray {
    // Copying keeps the caller's array unchanged.
    val result = points.copyOf()
    this.mapPoints(result)
    return result
}

fun Matrix.mapVectorsWithResult(vararg points: Float): FloatArray {
    val result = points.copyOf()
    this.mapVectors(result)
    return result
}
