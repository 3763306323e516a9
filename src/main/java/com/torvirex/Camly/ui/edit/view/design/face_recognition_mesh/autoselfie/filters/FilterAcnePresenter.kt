/*
 * Builds a masked HSL filter that lowers red-hue saturation inside a skin selection. Call init
 * before update, because update only retunes the current filter.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.filters

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import com.torvirex.Camly.ui.edit.view.adjust.lightSpot.LightSpotViewFragment
import com.torvirex.Camly.utils.gpufilters.GPUImageHslFilter_WithMask
import com.google.android.gms.vision.face.Face

class FilterAcnePresenter
{
    var filter: GPUImageHslFilter_WithMask = GPUImageHslFilter_WithMask()
    var skinMask: Bitmap? = null

    fun init(bitmapSrc: Bitmap?, faces: List<Face>?, context: Context) {
        // The filter field is replaced with a new instance, so anything holding the old filter
        // does not see later updates.
        val filter: GPUImageHslFilter_WithMask = GPUImageHslFilter_WithMask()
        this.filter = filter

        filter.setHslParams(Color.RED, floatArrayOf(0.0f, -0.3f, 0.0f), 0.05f)

        skinMask = LightSpotViewFragment.recreateSkinSelection(bitmapSrc, faces, context, true, true)
        // Mask slot 0 limits the change to the skin selection.
        filter.setBitmap(0, skinMask)
    }

    fun update(percentage: Float){
        // A percentage of 1 gives -0.3, 0.5 gives -0.15, and 0 leaves saturation unchanged.
        filter.setHslParams(Color.RED, floatArrayOf(0.0f, -0.3f * percentage, 0.0f), 0.05f);
    }
}
