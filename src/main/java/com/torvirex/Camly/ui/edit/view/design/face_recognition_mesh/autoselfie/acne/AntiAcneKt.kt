/*
 * Colour helpers for acneSearch: they split a packed colour into red, green and blue, pack such an
 * array back, and average a rectangle's colour.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.acne

import android.graphics.Color
import android.graphics.Rect
import androidx.core.graphics.blue
import androidx.core.graphics.green
import androidx.core.graphics.red

import ru.zenberen.lowpolymy.JavaBitmap

fun colorToArray(color: Int) = intArrayOf(
    Color.red(color),
    Color.green(color),
    Color.blue(color)
)

/**
 * Sums each channel over the rectangle, then uses integer division, so reds 10 and 11 average to
 * 10; the rectangle must hold at least one pixel.
 */
fun middleColor(javaBmp: JavaBitmap, rectxy: Rect) =
    IntArray(3)
        .toMutableList()
        .let { resultColor ->
            var colorCount = 0
            javaBmp.forRectXY(rectxy) { x, y, color ->
                resultColor[0] += color.red
                resultColor[1] += color.green
                resultColor[2] += color.blue
                colorCount += 1
            }
            resultColor[0] /= colorCount
            resultColor[1] /= colorCount
            resultColor[2] /= colorCount
            resultColor
        }
        .toIntArray()


/**
 * Only the first three entries are read, and alpha is set opaque.
 */
fun toColor(color: IntArray) =
    Color.rgb(color[0], color[1], color[2])
