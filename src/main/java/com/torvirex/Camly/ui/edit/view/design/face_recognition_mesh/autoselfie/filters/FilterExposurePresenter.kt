/*
 * Exposure step: update passes the percentage to the GPU exposure filter unchanged, without
 * scaling or clamping.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.filters

import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter

class FilterExposurePresenter {
    val filter = GPUImageExposureFilter()
    fun update(percentage: Float) {
        filter.setExposure(percentage)
    }
}
