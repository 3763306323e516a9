/*
 * Builds a skin-selection mask and loads it into a GPUImageSkintone_WithMask filter, whose tint is
 * set through color and whose strength is set through update.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.filters

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color

import com.torvirex.Camly.ui.edit.view.adjust.lightSpot.LightSpotViewFragment
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.blackToAlpha
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.util.GPUImageSkintone_WithMask
import com.google.android.gms.vision.face.Face

class FilterSkintonePresenter {
    val filter = GPUImageSkintone_WithMask()

    var color: Int? = Color.WHITE
        set(value) {
            field = value
            filter?.setColor(value)
        }

    fun init(
        bitmapSrc: Bitmap?,
        faces: List<Face>?,
        context: Context,
        bgBitmap: Bitmap? = null
    ) {
        if (bitmapSrc == null || bitmapSrc.isRecycled) {
            return;
        }

        // Black pixels in the selection become transparent before the mask is placed in slot 0; a
        // null or recycled source leaves the filter untouched.
        val bitmap =  LightSpotViewFragment.recreateSkinSelection(
            bitmapSrc,
            faces,
            context,
            false,
            false
        ).blackToAlpha();

        filter.setBitmap(0, bitmap);
    }

    fun update(percentage: Float) {
        // Mix is scaled by 0.4, so a percentage of 1.0 gives 0.4.
        filter.setMix(percentage*0.4f)
    }
}
