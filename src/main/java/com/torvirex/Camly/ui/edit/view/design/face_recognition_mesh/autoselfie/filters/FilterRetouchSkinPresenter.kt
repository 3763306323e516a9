/*
 * Configures a masked GPU retouch filter for a photo with detected faces. init shrinks and blurs
 * the source into a 100x100 thumbnail and derives a light threshold from the thumbnail's inverted
 * mean brightness. It also builds a selection mask from the faces, then pushes the thumbnail,
 * mask, threshold, highlights and shadows into the single filter instance the class holds. update
 * then only moves shadows. createEyeMask separately produces a feathered mask with a soft disc
 * over each eye.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.filters

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.util.Log

import com.torvirex.Camly.ui.edit.view.adjust.Blur
import com.torvirex.Camly.ui.edit.view.adjust.lightSpot.LightSpotViewFragment
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.blurAlpha
import com.torvirex.Camly.utils.gpufilters.GPUImageRetouchFilter_WithMask
import com.google.android.gms.vision.face.Face
import com.google.android.gms.vision.face.Landmark

class FilterRetouchSkinPresenter {

    var bitmapBlur: Bitmap? = null
    var eyeMask: Bitmap? = null

    var highlights: Float? = null
    var shadows: Float? = null
    var lightBarier: Float? = null
    /**
     * The mask is half the source size, so positions and radii are multiplied by scale, which is
     * about 0.5.
     */
    fun createEyeMask(bitmapSrc: Bitmap, face: Face?): Bitmap {
        var result = Bitmap.createBitmap(bitmapSrc.width / 2, bitmapSrc.height / 2, Bitmap.Config.ALPHA_8)

        val canvas = Canvas(result)

        val scale = result.width * 1.0f / bitmapSrc.width

        fun drawCircle(position: PointF?, r: Float) {
            if (position != null) {
                canvas.drawCircle(position.x * scale, position.y * scale, r * scale, Paint().apply {
                    this.isAntiAlias = true
                    this.isFilterBitmap = true
                })
            }
        }

        // This is the distance between the eyes in source pixels. It is null when there is no face
        // or either eye landmark is missing, and then the disc radius becomes 0.
        val eyeR: Double? = face?.let {
            val leftEye = it.landmarks?.filter { it.type == Landmark.LEFT_EYE }?.firstOrNull()?.position
            val rightEye = it.landmarks?.filter { it.type == Landmark.RIGHT_EYE }?.firstOrNull()?.position

            if(leftEye == null)
                return@let null
            if(rightEye == null)
                return@let null

            val a = (leftEye.x - rightEye.x)
            val b = (leftEye.y - rightEye.y)

            return@let Math.sqrt((a*a + b*b).toDouble())
        }

        // Eyes 200 px apart give a disc radius of 50 source px, which is 25 px in the mask, and a
        // blur radius of 12.5.
        val eyeR2 = (eyeR?.toFloat() ?: 0f) / 4f

        drawCircle(face?.landmarks?.filter { it.type == Landmark.LEFT_EYE }?.firstOrNull()?.position, eyeR2)
        drawCircle(face?.landmarks?.filter { it.type == Landmark.RIGHT_EYE }?.firstOrNull()?.position, eyeR2)


        var radius = eyeR2/4f

        // blurAlpha and copy may return the same bitmap, so the previous bitmap is recycled only
        // when a new object came back.
        val unblurred = result
        result = result.blurAlpha(radius, BlurMaskFilter.Blur.NORMAL)

        if (unblurred != result)
            unblurred.recycle()


        var resultMulty = result.copy(Bitmap.Config.ARGB_8888, true)

        if (resultMulty != null && result != resultMulty)
            result.recycle()

        return resultMulty
    }

    var filter: GPUImageRetouchFilter_WithMask = GPUImageRetouchFilter_WithMask()

    fun init(bitmapSrc: Bitmap?, faces: List<Face>?, context: Context) {
        val bitmap = bitmapSrc ?: Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)

        // The blurred thumbnail keeps the brightness loop at 10000 pixels whatever the photo size.
        val bitmapScaled = Bitmap.createScaledBitmap(bitmap, 100, 100, true)

        val bitmapBlured = Blur.blur(bitmapScaled, 3)

        if (bitmapBlured != null && bitmapBlured != bitmapScaled)
            bitmapScaled.recycle()

        filter.setBitmap(0, bitmapBlured)


        Log.e("TAG_", "bitmap created " + bitmapBlured)
        // Each pixel's RGB is averaged on a 0..1 scale, and light = clamp(1 - mean + 0.14, 0, 1).
        // A mean of 0.6 gives 0.54, and any mean below 0.14 gives 1.
        var sum: Double = 0.toDouble()
        for (x in 0..(bitmapBlured.width - 1))
            for (y in 0..(bitmapBlured.height - 1)) {
                val color = bitmapBlured.getPixel(x, y)
                sum += 1.0 * (Color.red(color) + Color.green(color) + Color.blue(color)) / 3.0 / 255.0
            }


        // порог света по инвертированной средней яркости
        val light = Math.min(Math.max(0.0, 1 - sum / (bitmapBlured.width * bitmapBlured.height) + 0.14), 1.0)
        Log.e("TAG_", "bitmap created " + bitmapBlured)
        Log.e("TAG_", "light =  " + light)
        bitmapBlur = bitmapBlured
        lightBarier = light.toFloat()
        highlights = 1.0f
        shadows = 0.0f
        eyeMask = LightSpotViewFragment.recreateSkinSelection(bitmap, faces, context, true, true)

        filter.setLightBarier(lightBarier!!)
        filter.setBitmap(0, bitmapBlur!!)
        filter.setBitmap(1, eyeMask!!)
        filter.setHighlights(highlights!!)
        filter.setShadows(shadows!!)
    }

    fun update(percentage: Float) {
        // The slider value is negated, so 0.3 gives shadows -0.3.
        shadows = -percentage
        filter.setShadows(shadows!!)
    }
}
