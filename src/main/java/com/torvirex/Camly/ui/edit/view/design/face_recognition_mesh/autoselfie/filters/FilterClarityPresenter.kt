/*
 * Sets up a masked clarity GPU filter from a picture. init shrinks the source to 100×100, blurs
 * it, and puts the blur in texture slot 0 and an all-white bitmap in slot 1. It also derives a
 * light barrier from the blur's mean brightness. update changes only the shadows value afterwards,
 * so init has to run first.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.filters

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.Log

import com.torvirex.Camly.ui.edit.view.adjust.Blur
import com.torvirex.Camly.utils.gpufilters.GPUImageClarityFilter_WithMask

class FilterClarityPresenter {
    var filter = GPUImageClarityFilter_WithMask()

    var bitmapBlur: Bitmap? = null

    var lightBarier: Float? = null
    var highlights: Float? = null
    var shadows: Float? = null

    fun init(bitmapSrc: Bitmap?) {
        // A null source is replaced by a blank 2×2 bitmap, so init still completes.
        val bmp100 = Bitmap.createScaledBitmap(
            bitmapSrc ?: Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888),
            100,
            100,
            true
        )
        val bitmapBlur = Blur.blur(bmp100, 3)

        if (bitmapBlur != null && bitmapBlur != bmp100) {
            bmp100.recycle()
        }

        filter.setBitmap(0, bitmapBlur)

        Log.e("TAG_", "bitmap created $bitmapBlur")

        //ищю яркость
        var avgLum = 0.0

        // Each pixel adds (r+g+b)/3/255, a value in 0..1, and the sum is then divided by the pixel
        // count.
        for (y in 0 until bitmapBlur.width) {
            for (x in 0 until bitmapBlur.height) {
                val col = bitmapBlur.getPixel(y, x)
                val lum = (Color.red(col) + Color.green(col) + Color.blue(col)).toDouble()
                avgLum += lum * 1.0 / 3.0 / 255.0
            }
        }
        avgLum /= bitmapBlur.width * bitmapBlur.height

        // Darker pictures get a higher barrier. A mean of 0.5 gives 1-0.5+0.14 = 0.64, and 0.9
        // gives 0.24. A mean of 0.05 gives 1.09, which is clamped to 1.
        var light = 1.0 - avgLum

        light += 0.14
        light = Math.min(Math.max(0.0, light), 1.0)

        Log.e("TAG_", "bitmap created $bitmapBlur")
        Log.e("TAG_", "light =  $light")

        this.bitmapBlur = bitmapBlur
        this.lightBarier = light.toFloat()
        this.highlights = 1.0f
        this.shadows = 0.0f

        filter.setLightBarier(this.lightBarier!!)

        filter.setBitmap(0, this.bitmapBlur!!)

        //белая маска - фильтр действует на всё изображение
        filter.setBitmap(
            1,
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply {
                Canvas(this).apply {
                    drawColor(
                        Color.WHITE
                    )
                }
            }
        )

        filter.setHighlights(this.highlights!!)
        filter.setShadows(this.shadows!!)
    }


    fun update(percentage: Float) {
        this.shadows = percentage

        filter.setShadows(this.shadows!!)
    }
}
