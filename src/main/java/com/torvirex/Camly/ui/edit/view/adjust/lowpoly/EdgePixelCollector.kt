/*
 * Appends (x, y, getRed value) for each pixel whose getRed value exceeds edgeDetectionPow × 255;
 * at 0.5, values of 128 and up pass.
 */
package com.torvirex.Camly.ui.edit.view.adjust.lowpoly

import ru.zenberen.lowpolymy.getRed

class EdgePixelCollector(val edgeDetectionPow: Float, val pointsTriple: MutableList<Triple<Int, Int, Int>>) : (Int, Int, Int) -> Unit {
    override fun invoke(x: Int, y: Int, pixel: Int) {
        if (pixel.getRed() > edgeDetectionPow * 255) {
            pointsTriple.add(Triple(x, y, pixel.getRed()))
        }
    }
}
