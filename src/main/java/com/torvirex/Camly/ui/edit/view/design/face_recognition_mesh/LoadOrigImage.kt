/*
 * Loads the original image recorded in History and crops it with the last crop data. The requested
 * size halves on every OutOfMemoryError, for up to ten attempts.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF

import com.torvirex.Camly.ui.edit.actions_history.History
import com.torvirex.Camly.utils.Utils
import com.torvirex.Camly.utils.UtilsRect
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType
import com.nostra13.universalimageloader.core.assist.ImageSize

import kotlin.math.pow

class LoadOrigImage(val context: Context) {

    /**
     * The attempt count sets the divisor 2^count; at 10 it returns null, and any error other than
     * running out of memory also gives null.
     */
    private fun updateImage(history: History, count: Int): Bitmap? {
        if (count >= 10) return null

        val cropData: Array<PointF>
        val imageMaxSize: Int
        val origImageSize: Int

        try {
            cropData = history.lastCropData
            val rect = UtilsRect.getExternalRect(cropData)
            val maxSize = Math.max(rect.height(), rect.width())

            imageMaxSize = Utils.getImageMaxSize(context)
            // Longer side of the crop's bounding rect, rounded up and at least 1, so the division
            // below is never by zero.
            origImageSize = kotlin.math.max(1, Math.ceil(maxSize.toDouble()).toInt())
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
            return updateImage(history, count + 1)
        } catch (e: Throwable) {
            e.printStackTrace()
            return null
        }

        try {
            // Edge is imageMaxSize / origImageSize / 2^count, truncated: 4000 / 2 / 2 = 1000 on
            // the second attempt.
            val maxPossibleImageSize = (imageMaxSize * 1.0 / origImageSize / 2.0.pow(count.toDouble())).toInt()

            val options = DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .extraForDownloader("initialLoad")
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .build()

            val imageSizeForRememberCrop = ImageSize(maxPossibleImageSize, maxPossibleImageSize)
            val originalSrc = history.lastOriginalUrlForCrop

            val bitmap = ImageLoader.getInstance().loadImageSync(originalSrc, imageSizeForRememberCrop, options)

            val croppedBitmap = UtilsRect.cropBitmap(cropData, bitmap)
            // The uncropped load is recycled only when cropping produced a separate bitmap.
            if (bitmap != croppedBitmap) bitmap.recycle()
            return croppedBitmap
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
            return updateImage(history, count + 1)
        } catch (e: Throwable) {
            e.printStackTrace()
            return null
        }
    }

    fun loadOrigImageCropped(history: History): Bitmap? {
        return updateImage(history, 0)
    }

}
