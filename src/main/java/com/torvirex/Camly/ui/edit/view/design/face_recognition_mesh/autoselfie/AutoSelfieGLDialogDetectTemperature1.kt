/*
 * The caller owns the four Ref.DoubleRef totals and reads them after passing this callback over
 * pixels; x and y are ignored, so only colour decides inclusion.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import kotlin.jvm.internal.Ref
import ru.zenberen.lowpolymy.getBlue
import ru.zenberen.lowpolymy.getGreen
import ru.zenberen.lowpolymy.getRed

// Sums the color channels of bright pixels (luma above 128) and counts them.
class AutoSelfieGLDialogDetectTemperature1(private val red: Ref.DoubleRef, private val green: Ref.DoubleRef, private val blue: Ref.DoubleRef, private val points: Ref.DoubleRef) : (Int, Int, Int) -> Unit {
    override fun invoke(x: Int, y: Int, pixel: Int) {
        // The weights are the Rec. 601 luma coefficients, so a grey pixel with every channel at
        // 200 yields 200 and is counted.
        val illuminance = (0.299 * (pixel.getRed()) + 0.587 * (pixel.getGreen()) + 0.114 * pixel.getBlue()).toInt()
        if (illuminance > 128) {
            red.element += pixel.getRed()
            green.element += pixel.getGreen()
            blue.element += pixel.getBlue()
            points.element++
        }
    }
}
