/*
 * Builds a blurred half-size mask of every face's lips and installs it as the mask of a saturation
 * filter. init must run before the mask exists. update only shifts the saturation level.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.filters

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.getContour
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.recycleSafeNotEq
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.BlurBuilder
import com.torvirex.Camly.utils.gpufilters.GPUImageSaturationFilter_WithMask
import com.google.android.gms.vision.face.Contour
import com.google.android.gms.vision.face.Face

class FilterLipsSaturationPresenter {

    var lipsMask : Bitmap? = null
    val filter = GPUImageSaturationFilter_WithMask()

    // Closed polygon through all points, starting at the first one
    private fun Iterable<PointF>.toClosedPath(): Path = Path().apply {
        // Throws on an empty contour, because first() needs a point.
        moveTo(first().x, first().y)
        forEach { lineTo(it.x, it.y) }
        close()
    }

    fun createMouseMask(context: Context, bitmapSrc: Bitmap, faces: List<Face?>?): Bitmap {
        val eyeMousMask = Bitmap.createBitmap(bitmapSrc.width / 2, bitmapSrc.height / 2, Bitmap.Config.ARGB_8888)
        // Maps source coordinates onto the mask. For example, a 1001 px source and a 500 px mask
        // give about 0.4995.
        val scale = 1f * eyeMousMask.width / bitmapSrc.width
        val canvas = Canvas(eyeMousMask)
        canvas.scale(scale, scale, 0f, 0f)

        faces?.forEach { face ->
            val contourPoints = face?.getContour(Contour.FACE)?.positions

            val pointsA = face?.run {
                // The top edge followed by the reversed bottom edge walks around the lip outline.
                // union keeps the first list's order and drops repeated points.
                getContour(Contour.UPPER_LIP_TOP)?.positions?.let { it union getContour(Contour.UPPER_LIP_BOTTOM)?.positions?.reversed().orEmpty() }
            }
            val pointsB = face?.run {
                getContour(Contour.LOWER_LIP_TOP)?.positions?.let { it union getContour(Contour.LOWER_LIP_BOTTOM)?.positions?.reversed().orEmpty() }
            }
            val pointsC = face?.run {
                getContour(Contour.LOWER_LIP_TOP)?.positions?.let { it union getContour(Contour.UPPER_LIP_BOTTOM)?.positions?.toList().orEmpty() }
            }

            val pathA = pointsA?.toClosedPath()
            val pathB = pointsB?.toClosedPath()
            // Built but not drawn into the mask
            val pathC = pointsC?.toClosedPath()
            val contourPath = contourPoints?.asIterable()?.toClosedPath()

            // The default paint fills in opaque black, so the lip areas become opaque in the
            // transparent mask.
            val paint = Paint().apply {
                isAntiAlias = true
                isFilterBitmap = true
            }

            if (pathA != null) {
                canvas.drawPath(pathA, paint)
            }

            if (pathB != null) {
                canvas.drawPath(pathB, paint)
            }
        }

        // The blur radius is the larger side divided by 128, with a minimum of 1. For example, a
        // 500x400 mask gives 3 after integer division.
        val blurred = BlurBuilder.blur(context, eyeMousMask, maxOf(maxOf(eyeMousMask.width, eyeMousMask.height) / 128, 1))
        // The unblurred mask goes to recycleSafeNotEq only when blur returned a bitmap.
        blurred?.also { eyeMousMask.recycleSafeNotEq(it) }
        // Throws if the blur returned null.
        return blurred!!
    }

    fun init(bitmapSrc: Bitmap?, faces: List<Face?>?, context: Context) {
        // Throws on a null source bitmap. The mask goes in as the filter's bitmap at index 0.
        lipsMask = createMouseMask(context, bitmapSrc!!, faces).also {
            filter.setBitmap(0, it)
        }
    }

    fun update(percentage: Float) {
        // Offsets the percentage by one, so 0 gives saturation 1 and 0.5 gives 1.5.
        filter.setSaturation(percentage + 1f)
    }

}
