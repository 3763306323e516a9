@file:JvmName("FloatingViewKt")

package com.torvirex.Camly.ui.home.view.gallery.preview

import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF

/**
 * Works on float copies, so neither input Rect is changed.
 */
fun Rect.asOuterRectOf(rect: Rect): RectF {
    return RectF(this).asOuterRectOf(RectF(rect))
}

// Scales this rect around the center of the given rect so that it covers it completely
fun RectF.asOuterRectOf(rect: RectF): RectF {
    // Taking the larger ratio covers both sides, e.g. 100x50 over 200x200 gives scale 4, so
    // 400x200.
    val scale = maxOf(rect.width() / this.width(), rect.height() / this.height())
    val offset = PointF(rect.centerX() - this.centerX(), rect.centerY() - this.centerY())
    val matrix = Matrix()
    // Translate first, then scale around the target center, so the centers coincide.
    matrix.postTranslate(offset.x, offset.y)
    matrix.postScale(scale, scale, rect.centerX(), rect.centerY())
    val result = RectF(this)
    matrix.mapRect(result)
    return result
}
