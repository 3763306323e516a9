/*
 * Helpers for testing whether a motion event falls inside a view's bounds and for spotting
 * gesture-ending actions.
 */
@file:JvmName("TouchedFrameLayoutKt")

package com.torvirex.Camly.ui.edit.view.doubleExposure.views

import android.graphics.Rect
import android.view.MotionEvent
import android.view.View

fun Rect.contains(ev: MotionEvent?): Boolean {
    return ev?.let { contains(it.x.toInt(), it.y.toInt()) } == true
}

/**
 * Null or non-visible views never match. The view's bounds in its parent are compared to the event
 * coordinates, so a view at 0,0,100,50 contains a touch at 99,49 but not one at 100,49.
 */
fun View?.contains(ev: MotionEvent?): Boolean {
    if (this == null) return false
    if (visibility != View.VISIBLE) return false
    return rect.contains(ev)
}

val View.rect: Rect
    get() = Rect(
            left,
            top,
            right,
            bottom
    )

/**
 * A null event yields false.
 */
val MotionEvent?.isCancelAction: Boolean
         get() = this?.action == MotionEvent.ACTION_CANCEL || this?.action == MotionEvent.ACTION_UP || this?.action == MotionEvent.ACTION_OUTSIDE
