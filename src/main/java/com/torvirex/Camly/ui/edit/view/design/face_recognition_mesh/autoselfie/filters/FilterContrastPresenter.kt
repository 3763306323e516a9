/*
 * Contrast step: update maps the percentage through Utils.range with bounds 1.0 and 1.3 and sets
 * the result as the contrast.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.filters

import com.torvirex.Camly.utils.Utils

import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter

class FilterContrastPresenter {
    val filter = GPUImageContrastFilter()
    fun update(percentage: Float) {
        val p = Utils.range(percentage.toDouble(), 1.0, 1.3)
        filter.setContrast(p)
    }
}
