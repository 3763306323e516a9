/*
 * Computes where a source rectangle lands when it is scaled uniformly to cover another rectangle
 * and centered on it, as FloatingView does for its fading overlay.
 */
@file:JvmName("FloatingViewKt")

package com.torvirex.Camly.ui.home.view.studio

import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import kotlin.math.max

fun Rect.asOuterRectOf(
    rect: Rect
) = RectF(this).asOuterRectOf(RectF(rect))


fun RectF.asOuterRectOf(
    rect: RectF
) : RectF {
//    this - image
//    rect - image View

    val scaleFactor = max(rect.height() / this.height(), rect.width() / this.width())

    val point = PointF(
        rect.centerX() - this.centerX(),
        rect.centerY() - this.centerY()
    )


    // Moves the center onto rect's center, then scales about that point by the larger ratio: a
    // 100x50 image over a 200x200 rect scales by 4 to 400x200.
    val matrix: Matrix = Matrix().apply {
        postTranslate(point.x, point.y)
        postScale(scaleFactor, scaleFactor, rect.centerX(), rect.centerY())
    }


    return RectF(this).also {
        matrix.mapRect(it)
    }
}
