package com.torvirex.Camly.ui.edit.view.borders.controlers

import android.graphics.Matrix
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import kotlin.math.max

/**
 * Scales inner to cover outer, using the larger ratio, and centres it with whole-pixel offsets
 * from (0,0). For example, outer 100x100 and inner 50x25 give scale 4, which maps inner to (-50,
 * 0, 150, 100).
 */
fun Matrix.setRectToRectCenterCrop(outer: RectF, inner: RectF) {
    val outHeight = outer.height()
    val outWidth = outer.width()
    val scaleByX = outWidth / inner.width()
    val scaleByY = outHeight / inner.height()
    val scaleBy = max(scaleByX, scaleByY)

    val dx = outer.width() - scaleBy * inner.width()
    val dy = outer.height() - scaleBy * inner.height()

    val dxHalf: Float = Math.round(dx * 0.5f).toFloat()
    val dyHalf: Float = Math.round(dy * 0.5f).toFloat()

    setRectToRect(inner, RectF(
            dxHalf,
            dyHalf,
            scaleBy * inner.width() + dxHalf,
            scaleBy * inner.height() + dyHalf
    ), Matrix.ScaleToFit.FILL)
}

private val View?.isSelectedRecursive: Boolean
    get() {
        if (this == null) return false
        return this.isSelected
    }

/**
 * Reaches only the view and its direct children. Deeper descendants keep their state.
 */
internal fun View?.setSelectedRecursive(isSelected: Boolean) {
    this?.isSelected = isSelected
    (this as? ViewGroup)?.children?.forEach {
        it.isSelected = isSelected
    }
}
