/*
 * Maps a slider value to saturation 1 + percentage, so 0 leaves colours unchanged and -1 gives 0.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.filters

import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter

class FilterSaturationPresenter {

    val filter = GPUImageSaturationFilter()

    fun update(percentage: Float) {
        filter.setSaturation(1f + percentage)
    }
}
