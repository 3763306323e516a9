/*
 * Builds the masks for an eye-bag retouch filter from detected face contours and passes them to a
 * GPUImage filter. createEyeBagMask draws soft red and black circles around the lower half of each
 * 16-point eye contour at half the source resolution, clipped to each face outline. init keeps
 * only the part of that mask that lies on skin, thickens and blurs it, steepens its alpha and
 * stores it in filter slot 0. It stores a lightly blurred copy of the source in slot 1 and a
 * thickened, heavily blurred skin-only copy in slot 2. Only init supplies these bitmaps; update
 * changes nothing but the filter's mix.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.filters

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.RadialGradient
import android.graphics.Shader

import com.torvirex.Camly.ui.edit.view.adjust.lightSpot.LightSpotViewFragment
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.minSize
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.getContour
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.blackToAlpha
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.blendPorterDufMode
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.recycleSafeNotEq
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.BlurBuilder
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.times
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.div
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.clamp
import com.google.android.gms.vision.face.Contour
import com.google.android.gms.vision.face.Face

import jp.co.cyberagent.android.gpuimage.GPUImageEyeBagFilter_WithMask

import kotlin.math.abs

class FilterEyeBagPresenter {

    /**
     * The single filter instance: init fills its three bitmap slots, update sets its mix, and
     * getFilter exposes it to callers.
     */
    private val filter = GPUImageEyeBagFilter_WithMask()

    /**
     * Builds an evenly spaced grid in pixel coordinates, stored row by row as interleaved x,y
     * pairs; with imageWidth 100 and widthPointsCount 3, the x values in each row are 0, 50 and
     * 100.
     */
    private fun createMesh(
        imageWidth: Int,
        imageHeight: Int,
        widthPointsCount: Int,
        heightPointsCount: Int
    ): FloatArray {
        val mesh = FloatArray(widthPointsCount * heightPointsCount * 2)
        for (j in 0 until heightPointsCount) {
            for (i in 0 until widthPointsCount) {
                val index = (j * widthPointsCount + i) * 2
                mesh[index + 0] = i * 1F * imageWidth / (widthPointsCount - 1)
                mesh[index + 1] = j * 1F * imageHeight / (heightPointsCount - 1)
            }
        }
        return mesh
    }

    /**
     * Divides each pair in place by the image size, turning pixel coordinates into the 0..1 range,
     * and returns the same array it was given.
     */
    private fun meshTo01(
        mesh: FloatArray,
        imageWidth: Int,
        imageHeight: Int,
        widthPointsCount: Int,
        heightPointsCount: Int
    ): FloatArray {
        for (j in 0 until heightPointsCount) {
            for (i in 0 until widthPointsCount) {
                val index = (j * widthPointsCount + i) * 2
                mesh[index + 0] = mesh[index + 0] / imageWidth
                mesh[index + 1] = mesh[index + 1] / imageHeight
            }
        }
        return mesh
    }

    /**
     * Returns null when there is no source bitmap; otherwise returns a half-size transparent mask,
     * even when faces is null or empty.
     */
    fun createEyeBagMask(context: Context, bitmapSrc: Bitmap?, faces: List<Face>?): Bitmap? {
        if (bitmapSrc == null) return null
        val bitmap = Bitmap.createBitmap(
            bitmapSrc.width / 2, bitmapSrc.height / 2,
            Bitmap.Config.ARGB_8888
        )
        // Integer halving rounds down, so a 1000-pixel-wide source gives exactly 0.5, while a
        // 1001-pixel one gives 500/1001; scaling the canvas by this factor lets contour points be
        // used in source-pixel coordinates.
        val scale = bitmap.width * 1F / bitmapSrc.width
        bitmap.setHasAlpha(true)
        val canvas = Canvas(bitmap)
        canvas.scale(scale, scale, 0f, 0f)

        // Each non-null face is drawn in turn; the local toPath returns null for a null or empty
        // list and otherwise a closed polygon through the points.
        faces?.filterNotNull()?.forEach { displayedFace ->
            fun List<PointF>?.toPath(): Path? =
                this?.takeIf { it.isNotEmpty() }?.let { nullIfEmpty ->
                    Path().apply {
                        nullIfEmpty.forEachIndexed { index, point ->
                            if (index == 0) moveTo(point.x, point.y) else lineTo(point.x, point.y)
                        }
                        close()
                    }
                }

            fun drawEyeBag(eye: List<PointF>?, mirror: Boolean = false) {
                // Only contours with exactly 16 points are drawn, because the code below reads the
                // fixed indices 0, 4, 8 and 12 and treats indices 8 to 15 as the lower half.
                if (eye == null || eye.size != 16) return
                val centerPoint = eye[4]
                val eye_r = eye_r@{
                    // The face's roll angle rotates the downward offset, so the dark circles
                    // follow a tilted head.
                    val angleRotation = Math.toDegrees(displayedFace.eulerZ.toDouble()).toFloat()
                    val rotMatrix = Matrix().also { it.setRotate(angleRotation) }
                    val paint = Paint()
                    paint.isAntiAlias = true
                    paint.isDither = true
                    paint.isFilterBitmap = true

                    val eye_ww = run {
                        val lpT = eye[0]
                        val tpT = eye[8]

                        val size = PointF(lpT.x, lpT.y).apply {
                            offset(-tpT.x, -tpT.y)
                        }
                        kotlin.math.abs(size.length()) * 1F
                    }
                    // The distance between points 4 and 12 serves as the eye height that sets
                    // every circle size and offset.
                    val eye_hh = run {
                        val lpT = eye[4]
                        val tpT = eye[12]

                        val size = PointF(lpT.x, lpT.y).apply {
                            offset(-tpT.x, -tpT.y)
                        }
                        kotlin.math.abs(size.length()) * 1F
                    }

                    // The size is at least 1 so that no radius is zero; for example, an eye height
                    // of 20 gives eye_d 24 and an unrotated offset of (0, 28.8).
                    val eye_d = Math.max(eye_hh * 1.2f, 1f)
                    val mouthD = floatArrayOf(0f, eye_d * 1.2f)
                    rotMatrix.mapVectors(mouthD, mouthD)

                    val maxCount = 8
                    // Lower half of the eye contour, copied so the original points stay untouched
                    val points = eye.filterIndexed { index, _ -> index >= maxCount }
                        .map { value -> PointF(value.x, value.y) }
                        .let { if (mirror) it.reversed() else it }

                    // Each lower point is pushed away from eye[4] by eye_d times 0.48, and a solid
                    // red circle of radius eye_d times 0.4 is drawn there; with eye_d 24, that is
                    // a shift of 11.52 and a radius of 9.6.
                    points.forEachIndexed { _, value ->
                        var newPoint = PointF(value.x, value.y)
                        run {
                            val size = PointF(newPoint.x, newPoint.y).apply {
                                offset(-centerPoint.x, -centerPoint.y)
                            }
                            val shiftedPoint = (size / size.length() * eye_d * 1.2f * 0.4f)!!
                            newPoint = PointF(newPoint.x, newPoint.y).apply {
                                offset(shiftedPoint.x, shiftedPoint.y)
                            }
                        }
                        run {
                            val w = eye_d * 0.4f
                            val radialGradient =
                                RadialGradient(
                                    newPoint.x, newPoint.y, w,
                                    Color.RED, Color.RED,
                                    Shader.TileMode.MIRROR
                                )
                            paint.shader = radialGradient
                            canvas.drawCircle(newPoint.x, newPoint.y, w, paint)
                        }
                    }

                    // r runs from 0.8 at index 0 to 1.7 at index 7, so each point moves down by
                    // mouthD times r and gets a black circle of radius eye_d times r. Because the
                    // mirrored list is reversed, the largest circle falls on eye[15] for the left
                    // eye and on eye[8] for the right eye.
                    points.forEachIndexed { index, value ->
                        val r = 1 - abs(index - (maxCount - 1) * 1f) / (maxCount - 1) * 0.9f + 0.7f
                        value.x += mouthD[0] * r
                        value.y += mouthD[1] * r

                        val w = eye_d * r
                        val radialGradient =
                            RadialGradient(
                                value.x, value.y, w,
                                Color.BLACK, Color.BLACK,
                                Shader.TileMode.MIRROR
                            )
                        paint.shader = radialGradient
                        canvas.drawCircle(value.x, value.y, w, paint)
                    }
                }
                eye_r()
            }

            var leftEyeContour = displayedFace.getContour(Contour.LEFT_EYE)?.positions?.toList()
            var rightEyeContour = displayedFace.getContour(Contour.RIGHT_EYE)?.positions?.toList()
            val faceOutline = displayedFace.getContour(Contour.FACE)?.positions?.toList().toPath()

            // Save and restore keep each face's outline clip from also clipping the next face.
            canvas.save()
            faceOutline?.let { canvas.clipPath(it) }

            drawEyeBag(leftEyeContour)
            drawEyeBag(rightEyeContour, true)

            canvas.restore()
        }
        return bitmap
    }

    fun getFilter(): GPUImageEyeBagFilter_WithMask = filter

    fun init(bitmapSrc: Bitmap?, faces: List<Face>?, context: Context) {
        // Draws the source over the canvas; repeated draws build up the alpha of the mask
        fun Canvas.drawOver(source: Bitmap) {
            drawBitmap(source, 0f, 0f, Paint().apply {
                isAntiAlias = true
                isFilterBitmap = true
                isDither = true
            })
        }

        // The mask is combined with the skin selection in DST_IN mode, so later steps work only on
        // the eye-bag area that lies on skin.
        val eyeBags = createEyeBagMask(context, bitmapSrc, faces)
        val eyeBagSkin = LightSpotViewFragment.Companion.recreateSkinSelection(
            bitmapSrc,
            faces,
            context,
            false,
            true
        ).blackToAlpha()
        eyeBags.blendPorterDufMode(
            eyeBagSkin, PorterDuff.Mode.DST_IN
        )

        // Drawing the mask twice over a copy of itself builds up its partly transparent alpha, and
        // the original is recycled once the copy exists.
        val temp01 = eyeBags?.let { mask ->
            mask.copy(Bitmap.Config.ARGB_8888, true)?.also { result ->
                val resultCanvas = Canvas(result)
                resultCanvas.drawOver(mask)
                resultCanvas.drawOver(mask)
            }?.also { mask.recycleSafeNotEq(it) }
        }

        // The blur radius is the smaller side divided by 16, clamped to 1..25; a 500-pixel side
        // gives 31.25, which is clamped to 25, and a missing mask gives 1.
        val blurred = BlurBuilder.blur(
            context,
            temp01,
            temp01?.let { (it.minSize / 16f).clamp(1f, 25f) } ?: 1f
        )?.also { temp01.recycleSafeNotEq(it) }

        val temp04 = blurred?.let { result ->
            result.copy(Bitmap.Config.ARGB_8888, true)?.also { result2 ->
                val resultCanvas = Canvas(result2)
                // Multiplying by fully transparent clears the copy, so it holds only the filtered
                // redraw below.
                resultCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY)
                val BRI = 0F
                val CONT = 1F
                // RGB passes through unchanged, while alpha becomes 2 times alpha minus 128,
                // clamped: 64 becomes 0, 128 stays 128, and 192 becomes 255, which steepens the
                // soft edge of the blurred mask.
                val r = floatArrayOf(
                    CONT, 0F, 0F, 0F, BRI,
                    0F, CONT, 0F, 0F, BRI,
                    0F, 0F, CONT, 0F, BRI,
                    0F, 0F, 0F, 2f, -128F
                )
                resultCanvas.drawBitmap(result, 0f, 0f, Paint().apply {
                    isAntiAlias = true
                    isFilterBitmap = true
                    isDither = true
                    colorFilter = ColorMatrixColorFilter(ColorMatrix(r))
                })
            }?.also { result.recycleSafeNotEq(it) }
        }

        filter.setBitmap(0, temp04, true)

        try {
            // The source is blurred lightly, with a radius of the smaller side divided by 100, so
            // a 1000-pixel side gives 10.
            val temp09: Bitmap = run {
                val bitmap4Mutable =
                    bitmapSrc!!.copy(Bitmap.Config.ARGB_8888, true) ?: throw NullPointerException()

                BlurBuilder.blur(
                    context,
                    bitmap4Mutable,
                    bitmap4Mutable.minSize / 100f
                ).apply { bitmap4Mutable.recycleSafeNotEq(this) }
            }

            filter.setBitmap(1, temp09, false)

            // A skin-only copy of the source is drawn six times over itself, blurred with a radius
            // of the smaller side divided by 16, then drawn five more times so that its alpha
            // covers the skin area densely.
            val temp05 = run {
                //(0) Create a masked skin-only copy of original photo
                val bitmapMutable = bitmapSrc?.copy(Bitmap.Config.ARGB_8888, true)!!
                bitmapMutable.blendPorterDufMode(
                    eyeBagSkin, PorterDuff.Mode.DST_IN
                )
                bitmapMutable.setHasAlpha(true)

                bitmapMutable.copy(Bitmap.Config.ARGB_8888, true)?.also { result ->
                    val resultCanvas = Canvas(result)
                    resultCanvas.drawOver(bitmapMutable)
                    resultCanvas.drawOver(bitmapMutable)
                    resultCanvas.drawOver(bitmapMutable)
                    resultCanvas.drawOver(bitmapMutable)
                    resultCanvas.drawOver(bitmapMutable)
                    resultCanvas.drawOver(bitmapMutable)
                }?.also { bitmapMutable.recycleSafeNotEq(it) }!!
            }.let {
                BlurBuilder.blur(context, it, (it.minSize / 16).toFloat())
                    ?.also { blurredMask -> it.recycleSafeNotEq(blurredMask) }!!
            }.let { bitmapMutable ->
                bitmapMutable.setHasAlpha(true)
                bitmapMutable.copy(Bitmap.Config.ARGB_8888, true)?.also { result ->
                    val resultCanvas = Canvas(result)
                    resultCanvas.drawOver(bitmapMutable)
                    resultCanvas.drawOver(bitmapMutable)
                    resultCanvas.drawOver(bitmapMutable)
                    resultCanvas.drawOver(bitmapMutable)
                    resultCanvas.drawOver(bitmapMutable)
                }?.also { bitmapMutable.recycleSafeNotEq(it) }!!
            }

            filter.setBitmap(2, temp05, true)
        } catch (tr: Throwable) {
            tr.printStackTrace()
            filter.setBitmap(1, bitmapSrc, false)
            filter.setBitmap(2, bitmapSrc, false)
        }

        // The skin selection is recycled only here, because both the mask blend and the skin-only
        // copy depend on it.
        eyeBagSkin?.recycle()
    }

    /**
     * The percentage is passed to the filter unchanged, with no range check here.
     */
    fun update(percentage: Float) {
        filter.setMix(percentage)
    }
}
