/*
 * Solid-color drawable that fades each ARGB channel linearly from startColor to endColor;
 * assigning colorPercent recomputes all four channels through rangeChannel and range.
 */
package com.torvirex.Camly.ui.home.view.studio

import android.graphics.Color
import android.graphics.drawable.ColorDrawable

class BgDrawable(
    val startColor: Int = Color.BLACK,
    val endColor: Int = Color.BLACK,
) : ColorDrawable(startColor) {

    var colorPercent: Float = 0f
        set(value) {
            // Stored before setColor because rangeChannel reads colorPercent.
            field = value
            setColor(
                Color.argb(
                    rangeChannel(Color::alpha),
                    rangeChannel(Color::red),
                    rangeChannel(Color::green),
                    rangeChannel(Color::blue)
                )
            )
        }

    fun range(
        floatRange: IntRange,
        progress: Float
    ): Float {
        // Example: a channel going from 0 to 255 at progress 0.5 gives 127.5, which rangeChannel
        // truncates to 127.
        return with(floatRange) { start + (endInclusive - start) * progress }
    }

    fun rangeChannel(
        function: (Int) -> Int
    ): Int {
        return range(
            IntRange(
                function(startColor),
                function(endColor)
            ),
            colorPercent
        ).toInt()
    }
}
