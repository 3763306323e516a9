package com.torvirex.Camly.ui.edit.view.adjust.hsl

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import androidx.core.graphics.ColorUtils

/**
 * Track backgrounds of the three HSL sliders: each runs from -maxRadius to +maxRadius around the selected colour
 * on its own component, with the other two components shifted by the current diffs
 * (diffs = hue shift in degrees, saturation shift, lightness shift).
 */
object GradientDrawableFactory {
    private const val STEPS = 7

    fun createGradientHue(color: Int, maxRadius: Float, diffs: FloatArray): Drawable =
        gradient(color, diffs, 0) { hsl, t -> hsl[0] = ((hsl[0] + t * maxRadius * 360f) % 360f + 360f) % 360f }

    fun createGradientSaturation(color: Int, maxRadius: Float, diffs: FloatArray): Drawable =
        gradient(color, diffs, 1) { hsl, t -> hsl[1] = (hsl[1] + t * maxRadius).coerceIn(0f, 1f) }

    fun createGradientLightness(color: Int, maxRadius: Float, diffs: FloatArray): Drawable =
        gradient(color, diffs, 2) { hsl, t -> hsl[2] = (hsl[2] + t * maxRadius).coerceIn(0f, 1f) }

    /** t runs -1..1 along the track; the component [own] is left to [vary], the other two take their diffs. */
    private fun gradient(color: Int, diffs: FloatArray, own: Int, vary: (FloatArray, Float) -> Unit): Drawable {
        val base = FloatArray(3)
        ColorUtils.colorToHSL(color, base)
        if (own != 0) base[0] = ((base[0] + diffs[0]) % 360f + 360f) % 360f
        if (own != 1) base[1] = (base[1] + diffs[1]).coerceIn(0f, 1f)
        if (own != 2) base[2] = (base[2] + diffs[2]).coerceIn(0f, 1f)
        val colors = IntArray(STEPS) { i ->
            val hsl = base.copyOf()
            vary(hsl, -1f + 2f * i / (STEPS - 1))
            ColorUtils.HSLToColor(hsl)
        }
        return GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors)
    }
}
