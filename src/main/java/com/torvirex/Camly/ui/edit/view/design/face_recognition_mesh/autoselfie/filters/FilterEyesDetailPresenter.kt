/*
 * Sets up a GPU clarity filter for a photo and its detected faces. init shrinks and blurs the
 * source and measures its average brightness to get a light threshold. It also draws the eyes and
 * eyebrows of each face into a soft mask. The blurred image goes to filter slot 0 and the mask to
 * slot 1, along with the highlight, shadow and threshold values. update changes only the shadows
 * value, while the bitmaps and threshold come from the last init.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.filters

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.Log

import com.torvirex.Camly.ui.edit.view.adjust.Blur
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.getContour
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.recycleSafeNotEq
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.BlurBuilder
import com.torvirex.Camly.utils.gpufilters.GPUImageClarityFilter_WithMask
import com.google.android.gms.vision.face.Contour
import com.google.android.gms.vision.face.Face
import kotlin.math.max
import kotlin.math.min

class FilterEyesDetailPresenter {
    var filter = GPUImageClarityFilter_WithMask()
    /**
     * Blurred 100x100 copy of the source, set by init and bound to filter slot 0.
     */
    var bitmapBlur: Bitmap? = null
    /**
     * Inverse-brightness threshold from init, clamped to 0..1.
     */
    var lightBarier: Float? = null
    var shadows: Float? = null
    var highlights: Float? = null
    /**
     * Half-size soft mask of the eye and brow regions, set by init and bound to filter slot 1.
     */
    var eyeMask: Bitmap? = null


    fun init(bitmapSrc: Bitmap?, faces: List<Face?>?, context: Context) {
        // With no source, a 2x2 blank bitmap keeps scaling and mask drawing working, so only the
        // faces shape the mask.
        val bitmap = bitmapSrc
                ?: Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        // The fixed 100x100 size caps the brightness loop at 10,000 pixels for any source, and the
        // aspect ratio is not kept.
        val bitmapSmall = Bitmap.createScaledBitmap(bitmap, 100, 100, true)
        val bitmapBlured = Blur.blur(bitmapSmall, 3)
        if (bitmapBlured != null) {
            // The small bitmap is recycled only when blur returned a separate bitmap, because
            // recycling the one still in use would break it.
            if (bitmapBlured != bitmapSmall) {
                bitmapSmall.recycle()
            }
        }
        filter.setBitmap(0, bitmapBlured)
        Log.e("TAG_", "bitmap created $bitmapBlured")
        var averageLight = 0.0
        for (i in 0 until bitmapBlured.width) {
            for (j in 0 until bitmapBlured.height) {
                val pixelColor = bitmapBlured.getPixel(i, j)
                val currentPixelColor = Color.red(pixelColor) + Color.green(pixelColor) + Color.blue(pixelColor)
                // Each pixel adds its mean channel value scaled to 0..1. For example, a pixel of
                // (255, 255, 0) adds 510 / 3 / 255 = 0.667.
                averageLight += currentPixelColor * 1.0 / 3.0 / 255.0
            }
        }
        averageLight /= (bitmapBlured.width * bitmapBlured.height)
        // The mean is inverted, raised by 0.14 and clamped. A mean of 0.5 gives 0.64, and a very
        // dark mean of 0.05 gives 1.09, which becomes 1.0.
        averageLight = 1.0 - averageLight
        averageLight += 0.14
        averageLight = max(0.0, averageLight)
        averageLight = min(1.0, averageLight)
        Log.e("TAG_", "bitmap created $bitmapBlured")
        Log.e("TAG_", "light =  $averageLight")

        bitmapBlur = bitmapBlured
        lightBarier = averageLight.toFloat()
        // Highlights stay at 1. Shadows start at 0 until update replaces them.
        highlights = 1f
        shadows = 0f

        eyeMask = createEyeMask(bitmap, faces, context)

        // These values are pushed after the mask exists, so slot 1 gets the finished mask.
        filter.setLightBarier(lightBarier!!)
        filter.setBitmap(0, bitmapBlur!!)
        filter.setBitmap(1, eyeMask!!)
        filter.setHighlights(highlights!!)
        filter.setShadows(shadows!!)
    }

    /**
     * The percentage is forwarded as given, with no clamping.
     */
    fun update(percentage: Float) {
        shadows = percentage
        filter.setShadows(shadows!!)
    }

    fun createEyeMask(bitmapSrc: Bitmap, faces: List<Face?>?, context: Context): Bitmap {
        val bitmapBlured = Bitmap.createBitmap(bitmapSrc.width / 2, bitmapSrc.height / 2, Bitmap.Config.ARGB_8888)
        val scaleRation = bitmapBlured.width * 1f / bitmapSrc.width
        val canvas = Canvas(bitmapBlured)
        // Contour positions are in source pixels, so the canvas scales them onto the half-size
        // bitmap. For a 1000-wide source the ratio is 0.5, and a point at x=400 is drawn at 200.
        canvas.scale(scaleRation, scaleRation, 0f, 0f)

        faces?.forEach { face ->
            if (face == null) return@forEach

            val faceOval = face.getContour(Contour.FACE)?.positions

            val leftEye = face.getContour(Contour.LEFT_EYE)?.positions
            val rightEye = face.getContour(Contour.RIGHT_EYE)?.positions
            // union builds an ordered set: the top points come first, then the bottom points in
            // reverse, and duplicates are dropped. The polygon therefore runs along the top edge
            // and returns along the bottom.
            val upperLip = face.getContour(Contour.UPPER_LIP_TOP)?.positions?.union(face.getContour(Contour.UPPER_LIP_BOTTOM)?.positions?.reversed() ?: listOf())
            val lowerLip = face.getContour(Contour.LOWER_LIP_TOP)?.positions?.union(face.getContour(Contour.LOWER_LIP_BOTTOM)?.positions?.reversed() ?: listOf())
            val mouth = face.getContour(Contour.LOWER_LIP_TOP)?.positions?.union(face.getContour(Contour.UPPER_LIP_BOTTOM)?.positions?.toList() ?: listOf())

            // Brows use the same top-then-reversed-bottom order, so each one forms a closed
            // outline.
            val rightBrow = face.getContour(Contour.RIGHT_EYEBROW_TOP)?.positions?.union(face.getContour(Contour.RIGHT_EYEBROW_BOTTOM)?.positions?.reversed()?.toList() ?: listOf())
            val leftBrow = face.getContour(Contour.LEFT_EYEBROW_TOP)?.positions?.union(face.getContour(Contour.LEFT_EYEBROW_BOTTOM)?.positions?.reversed()?.toList() ?: listOf())


            var upperLipPath: Path? = null
            var lowerLipPath: Path? = null
            var mouthPath: Path? = null
            var rightBrowPath: Path? = null
            var leftBrowPath: Path? = null

            var faceOvalPath: Path? = null
            var leftEyePath: Path? = null
            var rightEyePath: Path? = null


            // Each path starts at the first point, draws a line to every point, and then closes
            // back to the start.
            upperLip?.let {
                upperLipPath = Path()
                ((upperLipPath)!!).moveTo(upperLip.first().x, upperLip.first().y)
                upperLip.forEach { ((upperLipPath)!!).lineTo(it.x, it.y) }
                ((upperLipPath)!!).close()
            }
            lowerLip?.let {
                lowerLipPath = Path()
                ((lowerLipPath)!!).moveTo(lowerLip.first().x, lowerLip.first().y)
                lowerLip.forEach { ((lowerLipPath)!!).lineTo(it.x, it.y) }

                ((lowerLipPath)!!).close()
            }


            mouth?.let {
                mouthPath = Path()
                ((mouthPath)!!).moveTo(mouth.first().x, mouth.first().y)
                mouth.forEach { ((mouthPath)!!).lineTo(it.x, it.y) }
                ((mouthPath)!!).close()
            }

            faceOval?.let {
                faceOvalPath = Path()
                ((faceOvalPath)!!).moveTo(faceOval.first().x, faceOval.first().y)
                faceOval.forEach { ((faceOvalPath)!!).lineTo(it.x, it.y) }
                ((faceOvalPath)!!).close()
            }

            leftEye?.let {
                leftEyePath = Path()
                ((leftEyePath)!!).moveTo(leftEye.first().x, leftEye.first().y)
                leftEye.forEach { ((leftEyePath)!!).lineTo(it.x, it.y) }
                ((leftEyePath)!!).close()
            }

            rightEye?.let {
                rightEyePath = Path()
                ((rightEyePath)!!).moveTo(rightEye.first().x, rightEye.first().y)
                rightEye.forEach { ((rightEyePath)!!).lineTo(it.x, it.y) }
                ((rightEyePath)!!).close()
            }

            rightBrow?.let {
                rightBrowPath = Path()

                ((rightBrowPath)!!).moveTo(rightBrow.first().x, rightBrow.first().y)
                rightBrow.forEach { ((rightBrowPath)!!).lineTo(it.x, it.y) }
                ((rightBrowPath)!!).close()
            }

            leftBrow?.let {
                leftBrowPath = Path()

                ((leftBrowPath)!!).moveTo(leftBrow.first().x, leftBrow.first().y)
                leftBrow.forEach { ((leftBrowPath)!!).lineTo(it.x, it.y) }
                ((leftBrowPath)!!).close()
            }


            // A default Paint fills in opaque black, so the eyes and brows become opaque shapes on
            // the transparent canvas. These four paths are the only ones drawn.
            val paint = Paint()
            paint.isAntiAlias = true
            paint.isFilterBitmap = true
            rightEyePath?.let { canvas.drawPath(it, paint) }
            leftEyePath?.let { canvas.drawPath(it, paint) }
            rightBrowPath?.let { canvas.drawPath(it, paint) }
            leftBrowPath?.let { canvas.drawPath(it, paint) }


        }

        // The blur factor is an integer, one per 128 pixels of the longer side and at least 1. For
        // example, a 500x375 canvas gives 3.
        val scale = max(max(bitmapBlured.width, bitmapBlured.height) / 128, 1)
        val bitmapBluredGaussian = BlurBuilder.blur(context, bitmapBlured, scale)
        // This runs only when the Gaussian blur returned a bitmap, and it is given both bitmaps
        // before the unblurred canvas is released.
        bitmapBluredGaussian?.let { bitmapBlured.recycleSafeNotEq(bitmapBluredGaussian) }
        return bitmapBluredGaussian
    }
}
