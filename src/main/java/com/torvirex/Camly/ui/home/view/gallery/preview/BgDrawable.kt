/*
 * A ColorDrawable that fades between two colors: setting colorPercent interpolates each ARGB
 * channel linearly from startColor to endColor and assigns the blended result as the drawable's
 * color.
 */
package com.torvirex.Camly.ui.home.view.gallery.preview

import android.graphics.Color
import android.graphics.drawable.ColorDrawable

class BgDrawable(
        val startColor: Int = Color.BLACK,
        val endColor: Int = Color.BLACK
) : ColorDrawable(startColor) {

    var colorPercent: Float = 0f
        set(value) {
            field = value
            color = Color.argb(rangeChannel(Color::alpha), rangeChannel(Color::red), rangeChannel(Color::green), rangeChannel(Color::blue))
        }

    fun rangeChannel(function: (color: Int) -> Int): Int {
        return range(function(startColor)..function(endColor), colorPercent).toInt()
    }

    /**
     * Only the bounds are read, so a falling range such as 200..100 still works; at progress 0.5
     * over 0..255 this gives 127.5, which rangeChannel truncates to 127.
     */
    fun range(floatRange: IntRange, progress: Float): Float {
        return floatRange.start + ((floatRange.endInclusive - floatRange.start) * progress)
    }
}
