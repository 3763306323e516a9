/*
 * Sets up a masked GPU face-blur filter and maps a slider onto its shadows value. init replaces
 * the filter with a new instance and derives a light threshold from the inverted mean brightness
 * of a blurred 200x200 thumbnail. It then builds a skin mask from the faces and feeds the
 * thumbnail, mask, threshold, highlights and shadows to the filter. update only changes shadows
 * afterwards.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.filters

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log

import com.torvirex.Camly.ui.edit.view.adjust.Blur
import com.torvirex.Camly.ui.edit.view.adjust.lightSpot.LightSpotViewFragment
import com.torvirex.Camly.utils.gpufilters.GPUImageFaceBlurFilter_WithMask
import com.google.android.gms.vision.face.Face

class FilterSmoothSkinPresenter {

    var bitmapBlur: Bitmap? = null
    var skinMask: Bitmap? = null

    private var highlights: Float = 1.0f
    private var shadows: Float = 0.0f

    var filter: GPUImageFaceBlurFilter_WithMask = GPUImageFaceBlurFilter_WithMask()

    fun init(bitmapSrc: Bitmap?, faces: List<Face>?, context: Context) {
        // Each init creates a fresh filter, so a reference to filter taken before init points at
        // the previous instance.
        filter = GPUImageFaceBlurFilter_WithMask()

        val bitmap = Bitmap.createScaledBitmap(bitmapSrc, 200, 200, true)

        val bitmapTmp2 = bitmap
        val bitmapBlured = Blur.blur(bitmap, 3)

        if (bitmapBlured != null && bitmapBlured != bitmapTmp2)
            bitmapTmp2.recycle()

        Log.e("TAG_", "bitmap created " + bitmapBlured)
        var sum: Double = 0.toDouble()
        // The loop runs over 40000 pixels. light = clamp(1 - mean + 0.14, 0, 1), so a mean of 0.5
        // gives 0.64.
        for (x in 0..(bitmapBlured.width - 1))
            for (y in 0..(bitmapBlured.height - 1)) {
                val color = bitmapBlured.getPixel(x, y)
                sum += 1.0 * (Color.red(color) + Color.green(color) + Color.blue(color)) / 3.0 / 255.0
            }


        // порог света по инвертированной средней яркости
        val light = Math.min(Math.max(0.0, 1 - sum / (bitmapBlured.width * bitmapBlured.height) + 0.14), 1.0)
        filter.setLightBarier(light.toFloat())

        Log.e("TAG_", "bitmap created " + bitmapBlured)
        Log.e("TAG_", "light =  " + light)
        bitmapBlur = bitmapBlured
        skinMask = LightSpotViewFragment.recreateSkinSelection(bitmapSrc, faces, context, false, true)

        highlights = 1.0f
        shadows = 0.0f

        filter.setBitmap(0, bitmapBlur)
        filter.setBitmap(1, skinMask)
        filter.setHighlights(highlights)
        filter.setShadows(shadows)
    }

    fun update(percentage: Float) {
        // A slider value of 0 gives 1.0 and 1 gives 0.15; shadows stays at 0 from init until the
        // first update.
        shadows = 1f - percentage * 0.85f
        filter.setShadows(shadows)
    }

}
