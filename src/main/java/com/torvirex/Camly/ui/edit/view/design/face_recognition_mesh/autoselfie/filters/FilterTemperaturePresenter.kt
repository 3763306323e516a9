package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.filters

import android.graphics.Bitmap
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.AutoSelfieGLDialogDetectTemperature1
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.scaleInRect
import jp.co.cyberagent.android.gpuimage.GPUImageWhiteBalanceFilter
import kotlin.jvm.internal.Ref
import ru.zenberen.lowpolymy.JavaBitmap

class FilterTemperaturePresenter {

    val filter = GPUImageWhiteBalanceFilter()

    fun update(percentage: Float) {
        // 0 gives 3750, 0.5 gives 5000, and 1 gives 6250, which is then boosted to 10000.
        var temperature = 5000f + (percentage * 2500 - 2500 / 2)
        if (temperature > 5000) temperature += (temperature - 5000) * 3 // усиливаем значения выше 5000
        filter.setTemperature(temperature)
    }

    companion object {
        /**
         * Colour temperature for the auto correction, from the average colour of the bright pixels
         * (luma above 128): bluer than red gives above 0.5 (warm it up), redder gives below;
         * [default] when there is no bitmap or no bright pixel.
         */
        fun detectTemperature(bitmap: Bitmap?, default: Float): Float {
            if (bitmap == null || bitmap.isRecycled) return default
            val red = Ref.DoubleRef()
            val green = Ref.DoubleRef()
            val blue = Ref.DoubleRef()
            val points = Ref.DoubleRef()
            JavaBitmap(bitmap.scaleInRect(256) ?: bitmap).forEachXY(AutoSelfieGLDialogDetectTemperature1(red, green, blue, points))
            if (points.element <= 0) return default
            return (0.5 + (blue.element - red.element) / points.element / 255.0).toFloat().coerceIn(0f, 1f)
        }
    }
}
