/*
 * Builds a lip mask and loads it into a GPUImageSkintone_WithMask filter, whose tint comes from
 * color and whose strength comes from update. init calls createMask, which makes two half-scale
 * masks from the source: a color mask selected by HSL on the GPU, and a lip-shape mask drawn from
 * face contours. Each mask can be blurred, and the two are then joined with a Porter-Duff DST_IN
 * blend. The companion values are read as defaults each time a mask is built.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.filters

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff

import com.torvirex.Camly.ui.edit.view.adjust.lightSpot.GPUImageSkinSelector
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.getContour
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.minSize
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.blackToAlpha
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.blendPorterDufMode
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.recycleSafeNotEq
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.BlurBuilder
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.util.GPUImageSkintone_WithMask
import com.google.android.gms.vision.face.Contour
import com.google.android.gms.vision.face.Face

import jp.co.cyberagent.android.gpuimage.GPUImage

class FilterPomadePresenter {

    /**
     * These values are mutable and shared by all instances, so a change affects only masks built
     * after it.
     */
    companion object{
        var COLOR_BLUR = 0.01f
        var LIPS_BLUR = 0.05f
        var HSL_SEARCH_SENSITIVITY = 0.05f
    }

    val filter = GPUImageSkintone_WithMask()

    /**
     * Each assignment, null included, goes straight to the filter, so the tint can change without
     * rebuilding the mask.
     */
    var color: Int? = Color.WHITE
        set(value) {
            field = value
            filter?.setColor(value)
        }

    /**
     * Both masks use 1/MASKS_SCALEDOWN of the source size: a 1000x800 source gives 500x400, with
     * sizes truncated by toInt.
     */
    val MASKS_SCALEDOWN  = 2

    /**
     * Fills every face's lips with white on a transparent half-scale bitmap, then blurs the edges.
     * Faces without lip contours add nothing, so an empty face list yields a fully transparent
     * mask.
     */
    private fun createLipsAreaMaskBlured(
            bitmapSrc: Bitmap?,
            faces: List<Face>?,
            context: Context?,
            blurForce: Float = COLOR_BLUR): Bitmap? {

            if (context == null) {
                return emptyBitmap()
            }

            if (bitmapSrc == null) {
                return emptyBitmap()
            }

            if (bitmapSrc.isRecycled) {
                return emptyBitmap()
            }

            val faces: List<Face> = faces?.filterNotNull() ?: emptyList()

        // The scaled copy only supplies a bitmap of the right size; the next lines clear its
        // pixels.
        val lipsArea = Bitmap.createScaledBitmap(
            bitmapSrc,
            (bitmapSrc.width * 1.0f / MASKS_SCALEDOWN).toInt(),
            (bitmapSrc.height * 1.0f / MASKS_SCALEDOWN).toInt(),
            true
        )
        val canvas = Canvas(lipsArea)
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        val paint = Paint()
        paint.color = Color.WHITE
        paint.isAntiAlias = true
        paint.isFilterBitmap = true

        // contour points are in source coordinates, the mask is scaled down
        val matrix = Matrix()
        matrix.postScale(1.0f / MASKS_SCALEDOWN, 1.0f / MASKS_SCALEDOWN)
        canvas.concat(matrix)

        // closed polygon through the given points
        fun closedPath(points: Set<PointF>): Path {
            val path = Path()
            // The set must not be empty, because first() throws on an empty set. The loop draws a
            // zero-length segment back to the first point and then visits the rest.
            path.moveTo(points.first().x, points.first().y)
            for (point in points) {
                path.lineTo(point.x, point.y)
            }
            path.close()
            return path
        }

        for (face in faces) {
            // outline of one lip: the outer edge followed by the inner edge in reverse order
            val calcUpperLip: Set<PointF>? = face.getContour(Contour.UPPER_LIP_TOP)?.positions
                    ?.union(face.getContour(Contour.UPPER_LIP_BOTTOM)?.positions?.reversed() ?: emptyList())

            val calcLowerLip: Set<PointF>? = face.getContour(Contour.LOWER_LIP_TOP)?.positions
                    ?.union(face.getContour(Contour.LOWER_LIP_BOTTOM)?.positions?.reversed() ?: emptyList())

            val upperPath: Path? = calcUpperLip?.let { closedPath(it) }
            val lowerPath: Path? = calcLowerLip?.let { closedPath(it) }

            if (upperPath != null) {
                canvas.drawPath(upperPath, paint)
            }
            if (lowerPath != null) {
                canvas.drawPath(lowerPath, paint)
            }
        }

        // A non-positive force returns the hard-edged mask without the alpha boost that the
        // blurred branch applies.
        if (blurForce <= 0f) {
            return lipsArea
        }

        try {
            // The radius is lipsArea.minSize times blurForce: a minSize of 400 with the default
            // LIPS_BLUR of 0.05 gives 20.
            val lipsAreaBlured = BlurBuilder.blur(
                context,
                lipsArea,
                lipsArea.minSize * blurForce
            )
            lipsArea.recycleSafeNotEq(lipsAreaBlured)

            // Blurring leaves partly transparent edges; three redraws raise their alpha, as worked
            // out at increaseAlpha.
            return lipsAreaBlured.increaseAlpha(3)
        }
        catch (th: Throwable){
            th.printStackTrace()
            return lipsArea
        }
    }

    /**
     * Selects pixels near hslSearchColor within hslSearchSensitivity, turns black transparent,
     * boosts alpha, then optionally blurs. A failed blur leaves the unblurred mask in place.
     */
    private fun createMaskByColor(
            hslSearchColor: Int,
            hslSearchSensitivity: Float,
            bitmapSrc: Bitmap?,
            context: Context?,
            blurForce: Float = COLOR_BLUR): Bitmap?
    {
        if (context == null) {
            return emptyBitmap()
        }

        if (bitmapSrc == null) {
            return emptyBitmap()
        }

        if (bitmapSrc.isRecycled) {
            return emptyBitmap()
        }

        val skinSelector = GPUImageSkinSelector()
        skinSelector.setHslSearchColor(hslSearchColor)
        skinSelector.setHslSearchSensitivity(hslSearchSensitivity)

        val bitmapForSelection = Bitmap.createScaledBitmap(
            bitmapSrc,
            (bitmapSrc.width * 1.0f / MASKS_SCALEDOWN).toInt(),
            (bitmapSrc.height * 1.0f / MASKS_SCALEDOWN).toInt(),
            true
        );
        // A new GPUImage with the selector as its only filter is made on every call.
        val gpuImageGO = GPUImage(context)
        gpuImageGO.setFilter(skinSelector);
        val colorMask = gpuImageGO.getBitmapWithFilterApplied(bitmapForSelection, true)
        bitmapForSelection.recycleSafeNotEq(colorMask);

        val colorMaskBlacked = colorMask.blackToAlpha()
        colorMask.recycleSafeNotEq(colorMaskBlacked)

        // Unlike the lips mask, this one is boosted whether or not blurForce is positive.
        var colorMaskBlackedAncreasedAlpha = colorMaskBlacked.increaseAlpha(3)

        if (blurForce <= 0f) {
            return colorMaskBlackedAncreasedAlpha
        }
        try {
            // With the default COLOR_BLUR of 0.01, a minSize of 400 gives radius 4; a null mask
            // gives radius 0.
            val colorMaskBlackedIncreTest = BlurBuilder.blur(
                context,
                colorMaskBlackedAncreasedAlpha,
                (colorMaskBlackedAncreasedAlpha?.minSize ?: 0) * blurForce
            )
            colorMaskBlackedAncreasedAlpha.recycleSafeNotEq(colorMaskBlackedIncreTest)

            colorMaskBlackedAncreasedAlpha = colorMaskBlackedIncreTest;
        }
        catch (th: Throwable){
            th.printStackTrace()
        }

        return colorMaskBlackedAncreasedAlpha
    }

    private fun emptyBitmap(): Bitmap {
        return Bitmap.createBitmap(1,1, Bitmap.Config.ARGB_8888);
    }

    /**
     * Copies the bitmap to ARGB_8888, then draws the original over the copy count times with
     * default source-over. Each draw turns alpha a into a + s(1 - a), so a pixel at 0.5 rises to
     * 0.75, 0.875 and 0.9375 after three draws. Fully transparent and fully opaque pixels keep
     * their alpha. A null receiver gives null, and count 0 gives a plain copy.
     */
    private fun Bitmap?.increaseAlpha(count: Int = 0): Bitmap? {

        val bitmapSrc: Bitmap?  = this;
        val bitmap: Bitmap? = bitmapSrc?.copy(Bitmap.Config.ARGB_8888, true);

        if (bitmapSrc != null && bitmap != null) {
            val canvas: Canvas = Canvas(bitmap);
            val paint: Paint = Paint();
            paint.isAntiAlias = true;
            paint.isFilterBitmap = true;
            paint.isDither = true;

            for (i in 0 until count) {
                canvas.drawBitmap(bitmapSrc, 0.0f, 0.0f, paint);
            }
        }

        bitmapSrc.recycleSafeNotEq(bitmap);

        return bitmap;
    }

    /**
     * Returns a 1x1 bitmap when the context is missing or the source is missing or recycled.
     * Otherwise it builds the color and lips masks with the given tuning and returns the color
     * mask after the blend.
     */
    fun createMask(
        bitmapSrc: Bitmap?,
        faces: List<Face>?,
        context: Context?,
        hslSearchColor: Int = Color.parseColor("#FF0000"),
        hslSearchSensitivity: Float = HSL_SEARCH_SENSITIVITY,
        blurForceColor: Float = COLOR_BLUR,
        blurForceLips: Float = LIPS_BLUR,
    ): Bitmap? {

        if (context == null) {
            return emptyBitmap()
        }

        if (bitmapSrc == null) {
            return emptyBitmap()
        }

        if (bitmapSrc.isRecycled) {
            return emptyBitmap()
        }

        val faces: List<Face> = faces?.filterNotNull() ?: emptyList()

        val colorMaskBlacked = createMaskByColor(
            hslSearchColor = hslSearchColor,
            hslSearchSensitivity= hslSearchSensitivity,
            bitmapSrc = bitmapSrc,
            context = context,
            blurForce = blurForceColor
        )

        val lipsAreaMaskBlured = createLipsAreaMaskBlured(
            bitmapSrc = bitmapSrc,
            faces = faces,
            context = context,
            blurForce = blurForceLips
        )

        // The blendPorterDufMode helper joins the two masks with DST_IN; the caller receives the
        // colorMaskBlacked reference.
        colorMaskBlacked.blendPorterDufMode(lipsAreaMaskBlured, PorterDuff.Mode.DST_IN);

        return colorMaskBlacked;
    }

    /**
     * Builds the mask with all default tuning values and puts it in the filter's first bitmap
     * slot. A null or recycled source leaves the filter unchanged.
     */
    fun init(
        bitmapSrc: Bitmap?,
        faces: List<Face>?,
        context: Context,
        bgBitmap: Bitmap? = null
    ) {
        if (bitmapSrc == null || bitmapSrc.isRecycled) {
            return;
        }

        val colorMask = createMask(
            bitmapSrc = bitmapSrc,
            faces = faces,
            context = context
        )

        filter.setBitmap(0, colorMask);
    }

    /**
     * The percentage reaches the filter's mix unscaled.
     */
    fun update(percentage: Float) {
        filter.setMix(percentage)
    }
}
