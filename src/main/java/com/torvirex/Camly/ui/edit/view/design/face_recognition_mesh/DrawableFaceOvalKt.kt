/*
 * Provides size helpers for RectF and Bitmap that return the larger or smaller of width and
 * height.
 */
@file:JvmName("DrawableFaceOvalKt")

package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh

import android.graphics.Bitmap
import android.graphics.RectF
import kotlin.math.max
import kotlin.math.min

val RectF.maxSize: Float
    get() = max(width(), height())

val Bitmap.maxSize: Int
    get() = max(width, height)


val RectF.minSize: Float
    get() = min(width(), height())

val Bitmap.minSize: Int
    get() = min(width, height)

/**
 * Returns a new RectF with its edges ordered, so that (10,50,0,20) becomes (0,20,10,50).
 */
fun RectF.normalize() = RectF(
    min(left, right),
    min(top, bottom),
    max(left, right),
    max(top, bottom)
)
