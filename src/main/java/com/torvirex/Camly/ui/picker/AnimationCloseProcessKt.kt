/*
 * Small extension helpers for frame-by-frame layout animation. They interpolate linearly between
 * numbers and between rectangles, and they place a FrameLayout child by rewriting its width,
 * height and top and left margins. The close animation calls rangeFromTo and setPosition on each
 * frame.
 */
@file:JvmName("AnimationCloseProcessKt")

package com.torvirex.Camly.ui.picker

import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import android.widget.FrameLayout

import androidx.annotation.FloatRange
import androidx.core.view.children

import com.torvirex.Camly.utils.Utils

/**
 * Computes from + (to - from) * percent in double precision, so from 0 to 10 at 0.3 gives 3.
 * Percents outside 0..1 extrapolate past the bounds.
 */
fun FloatRange.range(percent: Float): Float = ((this.to.toDouble() - this.from.toDouble()) * percent.toDouble() + this.from.toDouble()).toFloat()

/**
 * Each edge is computed separately through Utils.range and truncated toward zero by toInt.
 */
fun Rect.rangeFromTo(from: RectF, to: RectF, percent: Float) {
    this.left = Utils.range(percent.toDouble(), from.left.toDouble(), to.left.toDouble()).toInt()
    this.right = Utils.range(percent.toDouble(), from.right.toDouble(), to.right.toDouble()).toInt()
    this.top = Utils.range(percent.toDouble(), from.top.toDouble(), to.top.toDouble()).toInt()
    this.bottom = Utils.range(percent.toDouble(), from.bottom.toDouble(), to.bottom.toDouble()).toInt()
}

/**
 * Has an effect only when the direct parent is a FrameLayout.
 */
fun View.setPosition(left: Int, top: Int, right: Int, bottom: Int) {
    (this.parent as? FrameLayout)?.setPosition(this, left, top, right, bottom)
}

fun View.setPosition(rect: Rect) {
    this.setPosition(rect.left, rect.top, rect.right, rect.bottom)
}

/**
 * Requires a direct child that has FrameLayout.LayoutParams. Rect (20, 100, 220, 250) becomes
 * width 200, height 150, left margin 20 and top margin 100. Reassigning layoutParams requests a
 * new layout.
 */
fun FrameLayout?.setPosition(child: View?, left: Int, top: Int, right: Int, bottom: Int) {
    if (this != null && child != null && this.children.contains(child)) {
        (child.layoutParams as? FrameLayout.LayoutParams)?.let {
            it.width = right - left
            it.height = bottom - top
            it.topMargin = top
            it.leftMargin = left

            child.layoutParams = it
        }
    }
}
