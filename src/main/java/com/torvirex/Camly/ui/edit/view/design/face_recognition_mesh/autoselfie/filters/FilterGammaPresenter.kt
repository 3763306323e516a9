/*
 * Sets the filter's gamma from progress through Utils.range with bounds 0.35 and 1.65.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.filters

import com.torvirex.Camly.utils.Utils
import jp.co.cyberagent.android.gpuimage.GPUImageGammaFilter

class FilterGammaPresenter {

    val filter = GPUImageGammaFilter()

    fun update(progress: Float) {
        filter.setGamma(Utils.range(progress, 0.35f, 1.65f))
    }

}
