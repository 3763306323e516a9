/*
 * Builds an eye-shadow mask from face contours and hands it to a GPU skin-tone filter as its
 * texture. init calls createMask, which takes a skin selection, turns black into transparency and
 * keeps it only inside blurred polygons drawn between each eye's first nine contour points and the
 * brow-bottom contour. Those polygons are drawn at half resolution, then blurred and made more
 * opaque. The color setter and update forward straight to the shared filter, so init must supply a
 * texture before update has anything to mix.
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

import com.torvirex.Camly.ui.edit.view.adjust.lightSpot.LightSpotViewFragment
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.getContour
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.minSize
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.BlurBuilder
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.blackToAlpha
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.blendPorterDufMode
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.recycleSafeNotEq
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.util.GPUImageSkintone_WithMask
import com.google.android.gms.vision.face.Contour
import com.google.android.gms.vision.face.Face
import com.google.android.gms.vision.face.Landmark
import kotlin.math.sqrt

class FilterEyeShadowPresenter {


    /**
     * Shared by init, update and the color setter; all drawing state reaches the GPU only through
     * this object.
     */
    val filter: GPUImageSkintone_WithMask = GPUImageSkintone_WithMask()

    /**
     * The setter pushes every assignment, null included, straight to the filter.
     */
    var color: Int? = Color.WHITE
        set(value) {
            field = value
            filter.setColor(value)
        }

    /**
     * For a 1000x800 source the polygon mask is 500x400, and the canvas matrix scales full-size
     * face coordinates by the same factor.
     */
    val MASKS_SCALEDOWN = 2

    /**
     * Returns a 1x1 bitmap for a missing context or a missing or recycled source. Otherwise it
     * returns the blurred mask, or the unblurred mask if blurForce is not positive or blurring
     * throws.
     */
    private fun createEyeShadowBlured(bitmapSrc: Bitmap?, faces: List<Face>?, context: Context?, blurForce: Float = 0.1f): Bitmap? {
        if (context == null) return emptyBitmap()
        if (bitmapSrc == null) return emptyBitmap()
        if (bitmapSrc.isRecycled) return emptyBitmap()
        val faces = faces?.filterNotNull() ?: emptyList()

        // Only the size of this scaled copy is used, because its pixels are cleared before
        // drawing.
        val tmpBitmap = Bitmap.createScaledBitmap(bitmapSrc, (bitmapSrc.width * 1f / MASKS_SCALEDOWN).toInt(), (bitmapSrc.height * 1f / MASKS_SCALEDOWN).toInt(), true)

        fun createEyeShadowMask(): Bitmap {

            val tmpCanvas = Canvas(tmpBitmap)
            tmpCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

            val shadowPaint = Paint()
            shadowPaint.color = Color.WHITE
            shadowPaint.isAntiAlias = true
            shadowPaint.isFilterBitmap = true

            val matrix = Matrix()
            matrix.postScale(1f / MASKS_SCALEDOWN, 1f / MASKS_SCALEDOWN)

            tmpCanvas.concat(matrix)

            fun drawEyeShadow(eyeTopContour: List<PointF>, browBottomContour: List<PointF>) {
                // union yields an ordered set, so a point that appears in both contours is kept
                // once, at its first position.
                val path = (eyeTopContour).union(browBottomContour)
                if (path.isEmpty()) return
                // The path starts at the first point, joins every point in order, then closes back
                // to the start.
                val p = Path()
                p.moveTo(path.first().x, path.first().y)
                for (pp in path) {
                    p.lineTo(pp.x, pp.y)
                }
                p.close()
                tmpCanvas.drawPath(p, shadowPaint)
            }

            faces.forEach {
                // Missing contours become empty lists, and a pair that is empty in both lists
                // draws nothing.
                val contoursL = it.getContour(Contour.LEFT_EYE)?.positions?.take(9)
                            ?: emptyList()

                val contoursR = it.getContour(Contour.RIGHT_EYE)?.positions?.take(9)
                        ?: emptyList()

                // Only the left brow list is reversed, which sets the order in which its points
                // follow the left eye points in the outline.
                val contoursL_brow = it.getContour(Contour.LEFT_EYEBROW_BOTTOM)?.positions?.toList()?.asReversed()
                        ?: emptyList()

                val contoursR_brow = it.getContour(Contour.RIGHT_EYEBROW_BOTTOM)?.positions?.toList()
                        ?: emptyList()

                val startPosition = it.landmarks?.firstOrNull { it.type == Landmark.LEFT_EYE }?.position
                val centralDist = startPosition?.let { startP ->
                    val endP = it.landmarks?.firstOrNull { it.type == Landmark.RIGHT_EYE }?.position
                    endP?.let { sqrt(((startP.x - endP.x) * (startP.x - endP.x) + (startP.y - endP.y) * (startP.y - endP.y)).toDouble()) }
                }


                drawEyeShadow(contoursL, contoursL_brow)
                drawEyeShadow(contoursR, contoursR_brow)
            }

            return tmpBitmap
        }


        val mask = createEyeShadowMask()


        if (blurForce > 0) {
            try {
                // The blur amount scales with the mask's minSize, so a force of 0.05 and a minSize
                // of 400 pass 20.
                val new = BlurBuilder.blur(context, mask, blurForce * mask.minSize)
                // Frees the unblurred mask unless blur returned that same bitmap.
                mask.recycleSafeNotEq(new)
                return new.increaseAlpha(3)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
        return mask
    }

    /**
     * Stands in for every early exit, so callers always get a bitmap rather than null from these
     * checks.
     */
    private fun emptyBitmap() = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)


    /**
     * Copies the bitmap and draws the original over the copy count times with source-over
     * blending. Pixel alpha a becomes 1-(1-a)^(count+1), so 0.5 with count 3 gives 0.9375. A null
     * receiver yields null.
     */
    private fun Bitmap?.increaseAlpha(count: Int = 0): Bitmap? {
        val mutableBitmap = this?.copy(Bitmap.Config.ARGB_8888, true)
        if (this != null && mutableBitmap != null) {

            val paint = Paint()
            paint.isAntiAlias = true
            paint.isFilterBitmap = true
            paint.isDither = true

            val canvas = Canvas(mutableBitmap)
            var x = 0
            while (x < count) {
                canvas.drawBitmap(this, 0f, 0f, paint)
                x++
            }
        }
        // The source is freed once the copy exists, so callers must not reuse the receiver.
        this.recycleSafeNotEq(mutableBitmap)
        return mutableBitmap
    }

    /**
     * Only the eye-shadow blur uses blurForceLips.
     */
    fun createMask(bitmapSrc: Bitmap?, faces: List<Face>?,
                   context: Context?,
                   hslSearchColor: Int = Color.parseColor("#FF0000"),
                   hslSearchSensitivity: Float = 0.05f,
                   blurForceColor: Float = 0.01f,
                   blurForceLips: Float = 0.05f
    ): Bitmap? {
        if (context == null) return emptyBitmap()
        if (bitmapSrc == null) return emptyBitmap()
        if (bitmapSrc.isRecycled) return emptyBitmap()
        val faces = faces?.filterNotNull() ?: emptyList()

        val eyeShadowMask = LightSpotViewFragment.recreateSkinSelection(bitmapSrc, faces, context, false, true)
        // The black-to-alpha result replaces the raw selection, which is recycled unless the two
        // are the same bitmap.
        val eyeShadowMaskAlpha = eyeShadowMask?.blackToAlpha()?.apply { eyeShadowMask.recycleSafeNotEq(this) }

        //keep the skin mask only inside the blurred eye shadow area
        eyeShadowMaskAlpha.blendPorterDufMode(createEyeShadowBlured(bitmapSrc, faces, context, blurForceLips), PorterDuff.Mode.DST_IN)

        return eyeShadowMaskAlpha
    }


    fun init(bitmapSrc: Bitmap?, faces: List<Face>?, context: Context, bgBitmap: Bitmap? = null) {

        // Null or recycled sources leave the filter's texture unchanged.
        if (bitmapSrc == null) return
        if (bitmapSrc.isRecycled) return

        val newBitmapTex = createMask(bitmapSrc, faces, context)
        // The combined mask goes into texture slot 0 of the filter.
        filter.setBitmap(0, newBitmapTex)

    }

    /**
     * Sets how strongly the filter output is mixed in.
     */
    fun update(percentage: Float) {
        filter.setMix(percentage)
    }

}
