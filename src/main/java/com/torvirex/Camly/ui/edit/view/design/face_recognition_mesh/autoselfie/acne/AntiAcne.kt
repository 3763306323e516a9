/*
 * Removes small skin blemishes from faces in a bitmap. start finds faces with the Play services
 * face detector. For each configured iteration it runs acneSearch, which slides a scaled template
 * over the image and paints circles where the colour difference is high, and it stacks these
 * results into one mask. The mask is clipped to the face rectangles. It is then either handed to
 * inpaint, which passes the image and mask through PNG files to the CImg routine, or painted
 * straight onto the input bitmap. All tuning values come from AntiAcneSettingsObject.settings.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.acne

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.util.Log
import android.util.SparseArray
import androidx.core.graphics.red

import com.torvirex.Camly.utils.Logger
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.face.Face
import com.google.android.gms.vision.face.FaceDetector
import com.google.android.gms.vision.face.Landmark

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

import ru.zenberen.cimg.CImg
import ru.zenberen.lowpolymy.JavaBitmap

class AntiAcne(val context: Context) {

    private fun acneSearch(
        bmp: Bitmap,
        templateBmp: Bitmap,
        acneSizePercent: Double,
        sencity: Double,
        colorIn: Int
    ): Bitmap {

        // Template side in pixels, relative to the larger image side: a 1000x800 image with
        // acneSizePercent 0.02 gives 20.
        val acneSize = (max(bmp.width, bmp.height) * acneSizePercent).toInt()
        // A template this small yields a blank 1x1 bitmap, which start draws at the origin without
        // adding any circle.
        if (acneSize <= 1) return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

        val acneTemplate = Bitmap.createScaledBitmap(templateBmp, acneSize, acneSize, false)
        val acneTemplateJav = JavaBitmap(acneTemplate)

        // Mean RGB of the whole scaled template, compared below against each window's own mean.
        val acneTemplateMiddleColor = middleColor(
            acneTemplateJav, Rect(
                0, 0, acneTemplate.width, acneTemplate.height
            )
        )


        // Holds one entry per window origin, so a 1000x800 image with a 20-pixel template gives
        // 980x780 origins; the difference values are written into it.
        var tempBmp = Bitmap.createBitmap(bmp.width - acneTemplate.width, bmp.height - acneTemplate.height, Bitmap.Config.ARGB_8888)
        val bmpJav: JavaBitmap = JavaBitmap(bmp)
        val tempMaskJav: JavaBitmap = JavaBitmap(tempBmp)

        // Slides the template over the image and stores the absolute colour difference,
        // corrected by the average colour of each area
        tempMaskJav.forEachXY { x, y, _ ->
            val currentAreaXY = Rect(
                x, y,
                acneTemplate.width + x,
                acneTemplate.height + y
            )

            val srcImageMiddleColor = middleColor(bmpJav, currentAreaXY)
            // Per-channel offset that shifts the window's pixels onto the template's mean, so only
            // deviations from each mean are compared.
            val colorBalance = acneTemplateMiddleColor.zip(srcImageMiddleColor) { acne: Int, area: Int -> acne - area }
                .toIntArray()

            // Overlapping windows write the same pixels again, so each stored value comes from the
            // last window that covered it.
            tempMaskJav.forRectXY(currentAreaXY) { x1, y1, _ ->

                val colorSrcImage = colorToArray(bmpJav.get(x1, y1)).zip(colorBalance) { scr, balanceColor -> scr - balanceColor }
                    .toIntArray()

                val colorMask = colorToArray(acneTemplateJav.get(x1 - x, y1 - y)).zip(colorSrcImage) { acne, srcImage -> acne - srcImage }
                    .toIntArray()

                // Stores the absolute per-channel difference between the template pixel and the
                // shifted source pixel.
                tempMaskJav.set(x1, y1, colorMask.map { abs(it) }
                    .toIntArray()
                    .let(::toColor))
            }
        }

        // The empty bitmap is recycled and replaced by the one built from the computed
        // differences.
        tempBmp.recycle()
        tempBmp = tempMaskJav.toBitmap()


        val paint = Paint().apply {
            // Hard edges keep every mask pixel either fully colorIn or untouched.
            isAntiAlias = false
            color = colorIn
        }


        val acneMask: Bitmap = Bitmap.createBitmap(bmp.width, bmp.height, Bitmap.Config.ARGB_8888)

        timeLog("Paint") {
            val canvas = Canvas(acneMask)
            JavaBitmap(tempBmp).forEachXY { x, y, color ->
                if (color.red > sencity) {
                    canvas.drawCircle(x + acneSize / 2f, y + acneSize / 2f, acneSize / 2f, paint)
                }
            }
        }
        // The returned mask is owned by the caller, which recycles it after drawing.
        tempBmp.recycle()

        return acneMask

    }

    /**
     * Draws opaque white rectangles on a transparent bitmap the size of bmp; start uses its alpha
     * to keep mask pixels inside faces only.
     */
    private fun facesMask(bmp: Bitmap, facesRect: List<RectF>): Bitmap {
        val mask: Bitmap = Bitmap.createBitmap(bmp.width, bmp.height, Bitmap.Config.ARGB_8888)
        var canvas = Canvas(mask)
        val paint = Paint().apply {
            color = Color.WHITE
        }
        facesRect.forEach {
            canvas.drawRect(it, paint)
        }
        return mask
    }

    /**
     * A new detector is built on each call and released once detection returns, so nothing is held
     * between calls.
     */
    private fun getFaces(bmp: Bitmap): SparseArray<Face> = FaceDetector.Builder(context)
        .setTrackingEnabled(false)
        .setClassificationType(FaceDetector.ALL_CLASSIFICATIONS)
        .setMode(FaceDetector.ACCURATE_MODE)
        .build()
        .let { detector ->
            val frame = Frame.Builder().setBitmap(bmp).build()
            detector.detect(frame)
                .also { detector.release() }
        }

    /**
     * Euclidean distance: (0,0) and (3,4) give 5.
     */
    fun distance(left: PointF, right: PointF): Double =
        length(left.x - right.x, left.y - right.y)

    fun distance(left: Landmark, right: Landmark): Double =
        distance(left.position, right.position)

    fun <T> SparseArray<T>.forEach(function: (T) -> Unit) {
        // Visits values in index order; an empty array runs no iterations because 0..-1 is an
        // empty range.
        for (index in 0..size() - 1) {
            function(valueAt(index))
        }
    }

    // Null values of the array are skipped
    fun <T, V> SparseArray<T>.map(function: (T) -> V): ArrayList<V> {
        val array = ArrayList<V>()
        forEach { value ->
            if (value != null) {
                array.add(function(value))
            }
        }
        return array
    }

    fun length(x: Number, y: Number): Double =
        sqrt(x.toDouble() * x.toDouble() + y.toDouble() * y.toDouble())

    /**
     * Measures wall-clock milliseconds around function and logs them at error level under the
     * TimeLog tag.
     */
    fun timeLog(message: String = "time = ", function: () -> Unit) {
        val startTime = System.currentTimeMillis()
        function()
        Log.e("TimeLog", "$message : ${System.currentTimeMillis() - startTime}")
    }

    @Throws(FileNotFoundException::class)
    fun inpaint(bmp: Bitmap, maskBmp: Bitmap, c: Context): Bitmap {
        // A random suffix from 0 to 9999 ties together the three file names of one call; all three
        // are deleted after decoding.
        val id = (Math.random() * 10000).toInt()
        val filesDir = c.filesDir
        val imagePath = "$filesDir${File.separator}a1_$id.png"
        val maskPath = "$filesDir${File.separator}a1_mask_$id.png"
        val resultPath = "$filesDir${File.separator}result_$id.png"
        // PNG is lossless, so the mask pixels reach the inpainting routine exactly.
        FileOutputStream(imagePath, false).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        FileOutputStream(maskPath, false).use { maskBmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        CImg.inpaint(
            imagePath, maskPath, resultPath,
            AntiAcneSettingsObject.settings.patch_size,
            AntiAcneSettingsObject.settings.lookup_size,
            AntiAcneSettingsObject.settings.lookup_factor,
            AntiAcneSettingsObject.settings.lookup_increment,
            AntiAcneSettingsObject.settings.blend_size,
            AntiAcneSettingsObject.settings.blend_threshold,
            AntiAcneSettingsObject.settings.blend_decay,
            AntiAcneSettingsObject.settings.blend_scales,
            AntiAcneSettingsObject.settings.is_blend_outer
        )
        // The result has to be decoded before the files are deleted.
        val result = BitmapFactory.decodeFile(resultPath)
        File(imagePath).delete()
        File(maskPath).delete()
        File(resultPath).delete()
        return result
    }

    fun start(bmp: Bitmap): Bitmap {
        Logger.e("start")
        // Face rectangles in image pixels, from each face's top-left position plus its width and
        // height.
        val faceRectArray = getFaces(bmp).map { face -> RectF(face.position.x, face.position.y, face.position.x + face.width, face.position.y + face.height) }


        // With no detected face the input is returned unchanged.
        if (faceRectArray.isNotEmpty()) {


            val mask = facesMask(bmp, faceRectArray)
            val faceAvegaradSize: Double = faceRectArray.map { it.width() }.average()
            // Rescales defect sizes from face width to the larger image side: a 250-pixel face in
            // a 1000-pixel image gives 0.25, so defectSizePercent 0.08 becomes 0.02, a 20-pixel
            // template.
            val factor = faceAvegaradSize / max(bmp.width, bmp.height)
            Logger.e("recognized")

            val resultMask = Bitmap.createBitmap(mask.width, mask.height, Bitmap.Config.ARGB_8888)
            var canvas = Canvas(resultMask)
            // Iteration masks are drawn in order onto resultMask, with later ones drawn over
            // earlier ones.
            AntiAcneSettingsObject.settings.iterations.forEach {

                Logger.e("acneSearch stat")
                val templateBmp = AntiAcneSettingsObject.getBitmap(it.template)
                Logger.e("bitmap loaded")
                val tempMask = acneSearch(bmp, templateBmp, it.defectSizePercent * factor, it.sensitivity, Color.parseColor(it.color))
                Logger.e("tempMask created")
                canvas.drawBitmap(tempMask, 0f, 0f, null)
                tempMask.recycle()


            }

            // DST_IN keeps resultMask only where the face mask is opaque, clearing everything
            // outside the face rectangles.
            canvas.drawBitmap(mask, 0f, 0f, Paint().apply {
                this.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
            })

            if (AntiAcneSettingsObject.settings.inpaint)
                return inpaint(
                    bmp, resultMask, context
                )
            else {
                // Drawing onto bmp needs a mutable bitmap; the input itself is changed and
                // returned.
                canvas = Canvas(bmp)
                canvas.drawBitmap(resultMask, 0f, 0f, null)
                return bmp
            }
        } else return bmp

    }

}
