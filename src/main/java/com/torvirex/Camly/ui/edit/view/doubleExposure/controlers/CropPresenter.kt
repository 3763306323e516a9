package com.torvirex.Camly.ui.edit.view.doubleExposure.controlers

import android.graphics.Matrix
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children

private fun isSelectedRecursive(view: View?): Boolean {
    return view?.isSelected ?: false
}

/**
 * Scales inner by one factor so it covers outer, then centres it with offsets rounded to whole
 * pixels. Example: outer 100x100, inner 50x25 gives scale 4, size 200x100, dx -50, dy 0.
 */
fun Matrix.setRectToRectCenterCrop(outer: RectF, inner: RectF) {

    val scale: Float = Math.max(outer.width() / inner.width(), outer.height() / inner.height())

    val dx: Float = Math.round(0.5f * (outer.width() - inner.width() * scale)).toFloat()
    val dy: Float = Math.round(0.5f * (outer.height() - inner.height() * scale)).toFloat()

    setRectToRect(
        inner, RectF(
            dx, dy, inner.width() * scale + dx,
            inner.height() * scale + dy
        ), Matrix.ScaleToFit.FILL
    )

}

fun setSelectedRecursive(view: View?, isSelected: Boolean) {
    view?.isSelected = isSelected
    if (view is ViewGroup) {
        // only the direct children are updated
        view.children.forEach {
            it.isSelected = isSelected
        }
    }
}
