/*
 * Helpers for chunking and grouping collections, clamping floats, and copying, moving, scaling,
 * clamping and converting RectF values. translate, scale and clamp change the receiving RectF and
 * return it, so calls can be chained.
 */
package com.torvirex.Camly.ui.edit.view.retouch.inpaint

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF

fun FloatArray.buffer(buffSize: Int): List<List<Float>> = toList().buffer(buffSize)

fun IntArray.buffer(buffSize: Int): List<List<Int>> = toList().buffer(buffSize)

/**
 * Splits the list into consecutive chunks, so 7 items with size 3 give chunks of 3, 3 and 1. An
 * empty list gives an empty result, and a buffSize of zero makes index % buffSize throw on a
 * non-empty list.
 */
fun <T> List<T>.buffer(buffSize: Int): List<List<T>> {
    val result = mutableListOf<List<T>>()
    var currentBuffer: MutableList<T> = mutableListOf()
    forEachIndexed { index, value ->
        if (index % buffSize == 0 && index != 0) {
            result.add(currentBuffer)
            currentBuffer = mutableListOf()
        }
        currentBuffer.add(value)
    }
    if(currentBuffer.isNotEmpty()){
        result.add(currentBuffer)
    }
    return result
}

/**
 * Ignores the receiver and returns a new rectangle from (0,0) to (1,1).
 */
fun RectF.rectO1() = RectF(0f, 0f, 1f, 1f)

fun RectF.copy() = RectF(this)

fun RectF.clone() = RectF(this)

fun Pair<RectF, RectF>.clone() = Pair(this.first.clone(), this.second.clone())

fun RectF.translate(x: Number, y: Number) =
        this.set(this.left + x.toFloat(), this.top + y.toFloat(), this.right + x.toFloat(), this.bottom + y.toFloat()).let { this }

fun RectF.scale(scaleX: Number, scaleY: Number) = this.set(this.left * scaleX.toFloat(), this.top * scaleY.toFloat(), this.right * scaleX.toFloat(), this.bottom * scaleY.toFloat()).let { this }

fun RectF.scale(scale: Number) = this.scale(scale, scale)

/**
 * Throws if from is greater than to. For example, 1.5f.clamp01() gives 1f.
 */
fun Float.clamp(from: Float, to: Float) = if (from > to) throw IllegalArgumentException("`from` must be less then `to`") else if (this < from) from else if (this > to) to else this

fun Float.clamp01() = this.clamp(0f, 1f)

/** The same clamp in call form, as the colour panels call it: clamp(x, from, to). */
@JvmName("clampOf")
fun clamp(value: Float, from: Float, to: Float) = value.clamp(from, to)

/**
 * Each edge is clamped separately, so for bounds 0..1 a rect with left 2 and right 3 collapses to
 * a zero-width rect at x = 1.
 */
fun RectF.clamp(left: Float, top: Float, right: Float, bottom: Float) = this.apply {
    this.left = this.left.clamp(left, right)
    this.right = this.right.clamp(left, right)

    this.top = this.top.clamp(top, bottom)
    this.bottom = this.bottom.clamp(top, bottom)
}

fun RectF.clamp(rect: RectF) = this.clamp(rect.left, rect.top, rect.right, rect.bottom)


fun RectF.clamp01() = this.clamp(0f, 0f, 1f, 1f)

/**
 * toInt truncates toward zero, so 1.9 becomes 1 and -0.5 becomes 0.
 */
fun RectF.toRect() = Rect(this.left.toInt(), this.top.toInt(), this.right.toInt(), this.bottom.toInt())

/**
 * Groups items whose indices map to the same key. The groups come back in HashMap order, not input
 * order.
 */
fun <T, K> List<T>.groupByIndex(predicate: (Int) -> K) = this.foldIndexed(hashMapOf<K, MutableList<T>>(), { index, acc, item ->
    acc[predicate(index)] = (acc[predicate(index)] ?: mutableListOf()).also { it.add(item) }
    acc
}).values.toList()

fun Bitmap?.recycleSafe() {
    try {
        if (this != null && !this.isRecycled) {
            this.recycle()
        }
    } catch (e: Throwable) {
        e.printStackTrace()
    }
}
