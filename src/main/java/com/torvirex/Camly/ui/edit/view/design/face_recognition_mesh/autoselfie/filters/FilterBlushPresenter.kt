/*
 * Builds a blush mask for a GPU skin-tone filter and hands it to that filter. createMask takes a
 * skin selection from LightSpotViewFragment and converts it with blackToAlpha. It then blends the
 * result in DST_IN mode with soft ovals from createBlushBlured. createBlushBlured draws those
 * ovals at face landmarks on a smaller canvas, then blurs them and builds up their opacity. init
 * passes the finished mask to the filter as bitmap 0, and update and the color setter adjust the
 * filter afterwards.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.filters

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF

import com.torvirex.Camly.ui.edit.view.adjust.lightSpot.LightSpotViewFragment
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.minSize
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.blackToAlpha
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.blendPorterDufMode
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.recycleSafeNotEq
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.BlurBuilder
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.util.GPUImageSkintone_WithMask
import com.google.android.gms.vision.face.Face
import com.google.android.gms.vision.face.Landmark
import java.lang.Math.toDegrees
import kotlin.math.sqrt

class FilterBlushPresenter {

    val filter = GPUImageSkintone_WithMask()

    /**
     * The ovals are drawn at 1/MASKS_SCALEDOWN of the source size; with 2, a 1001x800 source gives
     * a 500x400 canvas after integer truncation.
     */
    val MASKS_SCALEDOWN = 2

    /**
     * Each assignment, null included, goes straight to the filter; the initial value does not,
     * because a Kotlin property initializer skips the setter.
     */
    var color: Int? = 0xFFFFFFFF.toInt()
        set(value) {
            field = value
            filter.setColor(value)
        }

    /**
     * Returned in place of a mask when the context or source is missing or the source is recycled.
     */
    private fun emptyBitmap(): Bitmap {
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    }

    private fun createBlushBlured(bitmapSrc: Bitmap?, faces: List<Face?>?, context: Context?, blurForce: Float = 0.1F): Bitmap {
        if (context == null || bitmapSrc == null) return emptyBitmap()
        if (bitmapSrc.isRecycled) return emptyBitmap()

        val faces = faces?.filterNotNull() ?: emptyList()

        var bitmap = Bitmap.createScaledBitmap(bitmapSrc, (bitmapSrc.width * 1F / MASKS_SCALEDOWN).toInt(),
                (bitmapSrc.height * 1F / MASKS_SCALEDOWN).toInt(), true)
        val canvas = Canvas(bitmap)

        // The scaled bitmap still holds the photo, so it is cleared to transparent, leaving only
        // the white ovals drawn below.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        val paint = Paint()
        paint.color = Color.WHITE
        paint.isAntiAlias = true
        paint.isFilterBitmap = true
        val matrix = Matrix()
        // The matrix lets landmark positions in full-size source coordinates be used directly;
        // with a factor of 0.5, a landmark at (400, 300) lands at (200, 150).
        val resize = 1f / MASKS_SCALEDOWN
        matrix.postScale(resize, resize)
        canvas.concat(matrix)

        faces.forEach { face ->

            val firstROnos = face.landmarks?.firstOrNull { it.type == 4 }
            val rightNos = face.landmarks?.firstOrNull { it.type == 10 }

            // Distance between the two landmarks, or null when either is missing
            fun dlinaTrubki(firstROnos: Landmark?, rightNos: Landmark?): Double? {
                val first = firstROnos?.position ?: return null
                val right = rightNos?.position ?: return null
                return sqrt(((first.x - right.x) *
                        (first.x - right.x) +
                        (first.y - right.y) *
                        (first.y - right.y)).toDouble())
            }
            // Oval size is a fifth of the distance between the two landmarks. For example, 100 px
            // apart gives ww = 20, so each oval is 40 wide and 80 tall. If either landmark is
            // missing, ww is 0 and nothing visible is drawn.
            val ww = (dlinaTrubki(firstROnos, rightNos)?.toFloat() ?: 0F) / 5F

            // Draws a vertical oval centred on the landmark, rotated with the face
            fun computeRect(pointTrg: Landmark?, width: Float, length: Float) {
                val pnt = pointTrg?.position ?: return
                canvas.save()
                // The canvas is rotated about the landmark by face.eulerZ run through toDegrees.
                // save and restore keep the rotation from carrying over to the next oval.
                canvas.rotate(toDegrees(face.eulerZ.toDouble()).toFloat(), pnt.x, pnt.y)
                canvas.drawOval(RectF(pnt.x - width, pnt.y - (length*2), pnt.x + width, pnt.y + (length*2)), paint)
                canvas.restore()
            }

            val trg7 = face.landmarks?.firstOrNull { it.type == 7 }
            computeRect(trg7, ww, ww)
            val trg1 = face.landmarks?.firstOrNull { it.type == 1 }
            computeRect(trg1, ww, ww)
        }

        // A zero or negative blur force returns the hard-edged ovals unblurred.
        if (blurForce <= 0) { return bitmap }

        try {
            // The blur radius is bitmap.minSize times blurForce; a minSize of 400 with the 0.05
            // passed from createMask gives 20.
            val newBitmap = BlurBuilder.blur(context, bitmap, bitmap.minSize * blurForce)
            bitmap.recycleSafeNotEq(newBitmap)
            bitmap = newBitmap.increaseAlpha(3)
        } catch (e: Throwable) { e.printStackTrace() }
        return bitmap
    }

    /**
     * Draws the bitmap count times over a mutable copy of itself, so semi-transparent blurred
     * edges gain opacity; with count 3 there are four layers, the copy included. With count 0 it
     * only copies. The original is passed to recycleSafeNotEq and the copy is returned.
     */
    private fun Bitmap.increaseAlpha(count: Int = 0): Bitmap {
        val bmOverlay = copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(bmOverlay)
        val paint = Paint().apply {
            isAntiAlias = true
            isFilterBitmap = true
            isDither = true
        }
        for (i in 1..count)
            canvas.drawBitmap(this, 0F, 0F, paint)
        this.recycleSafeNotEq(bmOverlay)
        return bmOverlay
    }

    fun createMask(bitmapSrc: Bitmap?, faces: List<Face?>?, context: Context?, hslSearchColor: Int = Color.parseColor("#FF0000"),
                   hslSearchSensitivity: Float = 0.05f, blurForceColor: Float = 0.01F, blurForceLips: Float = 0.05F): Bitmap? {
        if (context == null || bitmapSrc == null) return emptyBitmap()
        if (bitmapSrc.isRecycled) return emptyBitmap()

        val faces = faces?.filterNotNull() ?: emptyList()

        // If recreateSkinSelection or blackToAlpha yields null, skinMask is null. A non-null
        // converted bitmap replaces the selection, which goes to recycleSafeNotEq.
        val skinMask = LightSpotViewFragment.recreateSkinSelection(bitmapSrc, faces, context, invertMask = false, dualSelect = true)?.let {
            val alphaMask = it.blackToAlpha()
            if (alphaMask != null) {
                it.recycleSafeNotEq(alphaMask)
            }
            alphaMask
        }

        // Only blurForceLips goes to createBlushBlured, and the blend is done by
        // blendPorterDufMode with DST_IN.
        skinMask.blendPorterDufMode(createBlushBlured(bitmapSrc, faces, context, blurForceLips), PorterDuff.Mode.DST_IN)

        return skinMask
    }

    fun init(bitmapSrc: Bitmap?, faces: List<Face?>?, context: Context, bgBitmap: Bitmap? = null) {

        // A missing or recycled source returns before createMask, so setBitmap is not called and
        // the filter's current mask is left as it is.
        if (bitmapSrc == null || bitmapSrc.isRecycled) return

        val maskBitmap = createMask(bitmapSrc, faces, context)
        // The mask goes in as bitmap 0 and can be null when the skin selection yields nothing.
        filter.setBitmap(0, maskBitmap)
    }

    fun update(percentage: Float) {
        // percentage is passed to the filter unchanged as its mix amount.
        filter.setMix(percentage)
    }

}
