package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.filters

import jp.co.cyberagent.android.gpuimage.GPUImageWhiteBalanceFilter

class FilterTemperaturePresenter {

    val filter = GPUImageWhiteBalanceFilter()

    fun update(percentage: Float) {
        // 0 gives 3750, 0.5 gives 5000, and 1 gives 6250, which is then boosted to 10000.
        var temperature = 5000f + (percentage * 2500 - 2500 / 2)
        if (temperature > 5000) temperature += (temperature - 5000) * 3 // усиливаем значения выше 5000
        filter.setTemperature(temperature)
    }
}
