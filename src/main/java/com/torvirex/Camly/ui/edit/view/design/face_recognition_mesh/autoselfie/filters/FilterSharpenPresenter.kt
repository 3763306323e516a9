/*
 * Turns a slider value into sharpness scaled by 0.48, so 1.0 gives 0.48, and passes the bitmap's
 * size to the filter when one is set.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.filters

import android.graphics.Bitmap

import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter

class FilterSharpenPresenter {

    val filter = GPUImageSharpenFilter()
    var bitmap: Bitmap? = null

    fun update(percentage: Float) {
        val sharpness = percentage * 0.48f
        bitmap?.let {
            filter.setBitmapSize(it.width, it.height)
        }
        filter.setSharpness(sharpness)
    }
}
