/*
 * Draws a face-mesh picture with up to three layers warped by the same mesh over what the parent
 * class draws. The order is a pre-filtered base at full opacity, then a filtered layer at
 * forceFiltered opacity, then a blurred layer at forceBlured opacity. applyToBitmapFast composes
 * the same stack off-screen into a new bitmap. Layers are set from outside and skipped while null
 * or recycled. The parent's meshPresenter must be present whenever a layer is. A debug counter can
 * cover the picture with a stored mask drawn on white.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.text.TextPaint
import android.util.AttributeSet
import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.utils.GlobalStorage
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.ImageViewMesh
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.MeshPresenter
import com.torvirex.Camly.utils.Utils

open class AutoSelfieImageViewMesh(context: Context, attrs: AttributeSet) : ImageViewMesh(context, attrs) {
    var bitmapPreFiltered: Bitmap? = null
    var bitmapBlured: Bitmap? = null
    var bitmapFiltered: Bitmap? = null
    /**
     * Debug switch read modulo 4: 0 adds nothing, and 1 to 3 each pick a stored mask.
     */
    var isBlurMaskVisible = 0

    val textPaint by lazy {
        TextPaint().apply {
            color = Color.GREEN
            textSize = Utils.dpToPx(25f, context)
        }
    }

    /**
     * Lazy, so bitmapBlured is copied at the first read only. A later bitmapBlured is never seen,
     * and a null at the first read stays null.
     */
    val bitmapBluredAlpah by lazy { bitmapBlured?.copy(Bitmap.Config.ALPHA_8, false) }

    /**
     * Opacities in 0..1, turned into Paint alpha by multiplying by 255 and truncating: 0.4 gives
     * 102.
     */
    var forceFiltered = 1f
    var forceBlured = 1f

    /**
     * Shared by the filtered and blurred draws. Each sets its alpha just before use, since the
     * Paint still carries the previous layer's value.
     */
    val paintAlpha = Paint().apply {
        isAntiAlias = true
        isFilterBitmap = true
    }

    fun applyToBitmapFast(): Bitmap? {
        // The base is an unwarped copy of the pre-filtered layer, so the straight picture shows
        // wherever the warped draws leave gaps.
        val resultBitmap = bitmapPreFiltered?.copy(Bitmap.Config.ARGB_8888, true)

        val DEFAULT_PAINT_FLAGS = Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG
        val resultCanvas = Canvas(resultBitmap)
        bitmapPreFiltered
                ?.takeIf { !it.isRecycled }
                ?.let {
                    // All layers use the same modified mesh points, so they line up with each
                    // other. The !! throws if meshPresenter is unset.
                    resultCanvas.drawBitmapMesh(
                            it, MeshPresenter.WIDTH, MeshPresenter.HEIGHT, meshPresenter!!.getModifiedMeshPoints(),
                            0, null, 0, Paint(DEFAULT_PAINT_FLAGS))
                }
        bitmapFiltered
                ?.takeIf { !it.isRecycled }
                ?.let {
                    paintAlpha.alpha = (forceFiltered * 255).toInt()
                    resultCanvas.drawBitmapMesh(
                            it, MeshPresenter.WIDTH, MeshPresenter.HEIGHT, meshPresenter!!.getModifiedMeshPoints(),
                            0, null, 0, paintAlpha)
                }
        bitmapBlured
                ?.takeIf { !it.isRecycled }
                ?.let {
                    paintAlpha.alpha = (forceBlured * 255).toInt()
                    resultCanvas.drawBitmapMesh(
                            it, MeshPresenter.WIDTH, MeshPresenter.HEIGHT, meshPresenter!!.getModifiedMeshPoints(),
                            0, null, 0, paintAlpha)
                }

        return resultBitmap
    }

    override fun drawBitmapMeshed(canvas: Canvas, bitmap: Bitmap?) {
        super.drawBitmapMeshed(canvas, bitmap)

        // While the original is shown, only the parent's drawing stays.
        if (isShowOriginal) return

        bitmapPreFiltered
                ?.takeIf { !it.isRecycled }
                ?.let {
                    canvas.drawBitmapMesh(
                            it, MeshPresenter.WIDTH, MeshPresenter.HEIGHT,
                            meshPresenter!!.getModifiedMeshPoints(), 0, null, 0,
                            Paint().apply {
                                isAntiAlias = true
                                isFilterBitmap = true
                            })
                }

        bitmapFiltered
                ?.takeIf { !it.isRecycled }
                ?.let {
                    paintAlpha.alpha = (forceFiltered * 255).toInt()
                    canvas.drawBitmapMesh(
                            it, MeshPresenter.WIDTH, MeshPresenter.HEIGHT,
                            meshPresenter!!.getModifiedMeshPoints(), 0, null, 0,
                            paintAlpha)
                }

        bitmapBlured
                ?.takeIf { !it.isRecycled }
                ?.let {
                    paintAlpha.alpha = (forceBlured * 255).toInt()
                    canvas.drawBitmapMesh(
                            it, MeshPresenter.WIDTH, MeshPresenter.HEIGHT,
                            meshPresenter!!.getModifiedMeshPoints(), 0, null, 0,
                            paintAlpha)

                    // Debug overlay: shows one of the stored masks, chosen by isBlurMaskVisible % 4
                    if (isBlurMaskVisible % 4 != 0) {
                        // Starts from the alpha copy, and each let replaces it when the remainder
                        // matches, so 2 ends on bgMaskByWand. A negative counter gives a negative
                        // remainder that matches none, so the alpha copy itself is drawn.
                        bitmapBluredAlpah
                                .let { if (isBlurMaskVisible % 4 == 1) GlobalStorage["bgMaskGrabCut"] as Bitmap? else it }
                                .let { if (isBlurMaskVisible % 4 == 2) GlobalStorage["bgMaskByWand"] as Bitmap? else it }
                                .let { if (isBlurMaskVisible % 4 == 3) GlobalStorage["bgMaskOrig"] as Bitmap? else it }
                                ?.takeIf { !it.isRecycled }
                                ?.let {
                                    // The white fill hides the layers underneath so that the mask
                                    // reads alone.
                                    canvas.drawColor(Color.WHITE)
                                    canvas.drawBitmapMesh(
                                            it, MeshPresenter.WIDTH, MeshPresenter.HEIGHT,
                                            meshPresenter!!.getModifiedMeshPoints(), 0, null, 0,
                                            Paint().apply {
                                                isAntiAlias = true
                                                isFilterBitmap = true
                                                // Zeroes RGB and keeps alpha, so the mask shows
                                                // black where opaque and white where transparent.
                                                colorFilter = ColorMatrixColorFilter(floatArrayOf(
                                                        0f, 0f, 0f, 0f, 0f,
                                                        0f, 0f, 0f, 0f, 0f,
                                                        0f, 0f, 0f, 0f, 0f,
                                                        0f, 0f, 0f, 1f, 0f))
                                            })

                                    canvas.save()
                                    // The identity matrix drops the canvas transform, so the label
                                    // sits at a fixed spot whatever the zoom. The restore below
                                    // brings the transform back.
                                    canvas.matrix = Matrix()
                                    // A missing lastNetType entry prints as null before the mask
                                    // name.
                                    canvas.drawText("" + GlobalStorage["lastNetType"] + " " + when (isBlurMaskVisible % 4) {
                                        1 -> "GrabCut"
                                        2 -> "Wand"
                                        3 -> "Net"
                                        else -> ""
                                    }, 100f, 100f, textPaint)
                                    canvas.restore()
                                }
                    }
                }
    }
}
