/*
 * Builds a half-resolution, blurred mouth mask from detected face contours and hands it to the
 * white-tooth GPU filter. init must run first: it renders the mask through createToothMask, stores
 * it in toothMask and binds it to the filter's bitmap slot 0. After that, update only pushes a
 * strength value into the filter. The mask is drawn in source-pixel coordinates on a down-scaled
 * canvas and is then softened by BlurBuilder.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.filters

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path

import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.getContour
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.recycleSafeNotEq
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.BlurBuilder
import com.torvirex.Camly.utils.gpufilters.GPUImageWhiteToothFilter_WithMask
import com.google.android.gms.vision.face.Contour
import com.google.android.gms.vision.face.Face

class FilterWhiteToothPresenter {
    val filter = GPUImageWhiteToothFilter_WithMask()
    var toothMask: Bitmap? = null

    fun createToothMask(bitmapSrc: Bitmap, faces: List<Face?>?, context: Context): Bitmap {
        // half-size mask
        val bitmap = Bitmap.createBitmap(bitmapSrc.width / 2, bitmapSrc.height / 2, Bitmap
                .Config.ARGB_8888)

        // Face contour points are in source-pixel space, so the canvas is scaled by this ratio.
        // For example, a 2000 px wide source gives a 1000 px wide mask and a ratio of 0.5. The
        // same factor is applied to y.
        val scaleX = bitmap.width * 1f / bitmapSrc.width

        // create canvas
        val canvas: Canvas
        canvas = Canvas(bitmap)
        canvas.scale(scaleX, scaleX, 0f, 0f)

        val paint = Paint()

        if (faces != null) {
            for (face in faces) {
                val faceOval = face?.getContour(Contour.FACE)?.positions
                val upperLip = face?.getContour(Contour.UPPER_LIP_TOP)?.positions?.union(face
                        ?.getContour(Contour.UPPER_LIP_BOTTOM)?.positions?.reversed() ?: emptyList())
                val lowerLip = face?.getContour(Contour.LOWER_LIP_TOP)?.positions?.union(face
                        ?.getContour(Contour.LOWER_LIP_BOTTOM)?.positions?.reversed() ?: emptyList())
                // union keeps the LOWER_LIP_TOP points in order, then adds the UPPER_LIP_BOTTOM points
                // in reverse order that are not already present, with duplicates dropped. first()
                // below throws if both contours are empty.
                val mouth = face?.getContour(Contour.LOWER_LIP_TOP)?.positions?.union(face
                        ?.getContour(Contour.UPPER_LIP_BOTTOM)?.positions?.reversed() ?: emptyList())

                upperLip?.let {
                    val path = Path()
                    path.moveTo(it.first().x, it.first().y)
                    it.forEach { path.lineTo(it.x, it.y) }
                    path.close()
                }

                lowerLip?.let {
                    val path = Path()
                    path.moveTo(it.first().x, it.first().y)
                    it.forEach { path.lineTo(it.x, it.y) }
                    path.close()
                }

                // This closed outline between the lips is the shape filled onto the mask, using
                // the Paint's default fill style on an otherwise transparent bitmap.
                val mouthPath = mouth?.let {
                    val path = Path()
                    path.moveTo(it.first().x, it.first().y)
                    it.forEach { path.lineTo(it.x, it.y) }
                    path.close()
                    path
                }

                faceOval?.let {
                    val path = Path()
                    path.moveTo(it.first().x, it.first().y)
                    it.forEach { path.lineTo(it.x, it.y) }
                    path.close()
                }

                paint.apply {
                    isAntiAlias = true
                    isFilterBitmap = true
                }
                mouthPath?.let {
                    canvas.drawPath(it, paint)
                }
            }
        }

        // blur
        return BlurBuilder.blur(context, bitmap, maxOf(maxOf(bitmap.width, bitmap.height) / 128, 1))?.also {
            // The blur radius grows with the mask size: a 1000x750 mask gives 1000 / 128 = 7, and
            // any mask under 128 px falls back to 1. The unblurred bitmap goes to recycleSafeNotEq
            // along with the result, and the trailing !! throws if BlurBuilder returns null.
            bitmap.recycleSafeNotEq(it)
        }!!
    }

    fun init(bitmapSrc: Bitmap?, faces: List<Face?>?, context: Context) {
        // bitmapSrc must be non-null or !! throws. A null faces list still produces a blank,
        // blurred mask.
        toothMask = createToothMask(bitmapSrc!!, faces, context)
        filter.setBitmap(0, toothMask)
    }

    fun update(percentage: Float) {
        // percentage is passed straight through as the filter's angle value, with no clamping
        // here.
        filter.setAngle(percentage)
    }
}
