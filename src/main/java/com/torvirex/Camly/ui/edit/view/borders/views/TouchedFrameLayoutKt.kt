/*
 * Hit-testing helpers for TouchedFrameLayout: a view's frame as a Rect, point-in-rect tests that
 * give false for a null event or a view that is not visible, and a test for gesture-ending
 * actions.
 */
@file:JvmName("TouchedFrameLayoutKt")

package com.torvirex.Camly.ui.edit.view.borders.views

import android.graphics.Rect
import android.view.MotionEvent
import android.view.View

fun Rect.contains(ev: MotionEvent?): Boolean {
    return ev?.let { this.contains(it.x.toInt(), it.y.toInt()) } ?: false
}

fun View?.contains(ev: MotionEvent?): Boolean {
    return this?.let {
        if (it.visibility != View.VISIBLE) return false
        it.rect.contains(ev)
    } ?: false
}

/**
 * Built from left, top, right and bottom, so it is in the parent's coordinate space.
 */
val View.rect: Rect
    get() = Rect(left, top, right, bottom)

/**
 * Treats ACTION_UP and ACTION_OUTSIDE as ending a gesture, like ACTION_CANCEL; a null event gives
 * false.
 */
fun MotionEvent?.isCancelAction(): Boolean {
    return this?.action == MotionEvent.ACTION_CANCEL
            || this?.action == MotionEvent.ACTION_OUTSIDE
            || this?.action == MotionEvent.ACTION_UP
}
