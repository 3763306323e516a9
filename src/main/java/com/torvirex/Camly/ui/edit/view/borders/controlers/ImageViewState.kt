/*
 * Captures and restores the editable state of a BorderImageView: its controllers' states, image
 * matrix, bitmap size, background color, texture or picture, crop state and crop rect, and blur
 * percent. setFrom reads these from the view and its presenters into the fields, and setTo pushes
 * them back. copy makes a separate snapshot, so a state captured now can be applied later. equals
 * and hashCode compare two snapshots field by field. setTo works in a fixed order: controllers and
 * matrix first, then the backing bitmap, then background, blur and crop.
 */
package com.torvirex.Camly.ui.edit.view.borders.controlers

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable

import com.torvirex.Camly.ui.edit.view.borders.BorderImageView
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.recycleSafeNotEq
import com.torvirex.Camly.ui.edit.view.design.instasize.TextureView
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.recycleSafe
import com.torvirex.Camly.utils.BitmapUtils
import com.nostra13.universalimageloader.core.ImageLoader

import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable

import org.telegram.ui.Components.Crop.CropView

internal class ImageViewState {
    /**
     * Starts as an empty list but becomes null when the view has no sticker controller, and setTo
     * then leaves the controllers untouched.
     */
    private var controllerMatrices: MutableList<ControllerState>? = mutableListOf()
    private var imageMatrix: Matrix? = null
    /**
     * Width and height of the view's bitmap at capture time; setTo compares it with the current
     * bitmap to decide whether to allocate a new blank one.
     */
    private var bitmapSize: Pair<Int, Int>? = null
    /**
     * A null value in these background fields never triggers a change call in setTo, but it is
     * still written back to the presenter at the end of setTo.
     */
    private var backgroundTypeColor: Int? = null
    private var backgroundTypeTexture: TextureView? = null
    private var backgroundTypePicture: String? = null
    private var backgroundTypePictureRotation: Int? = null
    private var photoCropViewState: CropView.CropState? = null
    private var photoCropAreaViewState: RectF? = null
    /**
     * Blur percent read from the blur scroller, 0.0 when there is no scroller.
     */
    private var blurForce: Double = 0.0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ImageViewState

        // Controller states are compared through equalEach rather than through the list's own
        // equals.
        if (!controllerMatrices.equalEach(other.controllerMatrices)) return false
        if (imageMatrix != other.imageMatrix) return false
        if (bitmapSize != other.bitmapSize) return false
        if (backgroundTypeColor != other.backgroundTypeColor) return false
        if (backgroundTypeTexture != other.backgroundTypeTexture) return false
        if (backgroundTypePicture != other.backgroundTypePicture) return false
        if (backgroundTypePictureRotation != other.backgroundTypePictureRotation) return false
        if (photoCropViewState != other.photoCropViewState) return false
        if (photoCropAreaViewState != other.photoCropAreaViewState) return false
        if (blurForce != other.blurForce) return false

        return true
    }

    /**
     * Combines the fields with the usual multiply-by-31 scheme; nulls count as 0 and the Int
     * fields serve as their own hash.
     */
    override fun hashCode(): Int {
        var result = controllerMatrices?.hashCode() ?: 0
        result = 31 * result + (imageMatrix?.hashCode() ?: 0)
        result = 31 * result + (bitmapSize?.hashCode() ?: 0)
        result = 31 * result + (backgroundTypeColor ?: 0)
        result = 31 * result + (backgroundTypeTexture?.hashCode() ?: 0)
        result = 31 * result + (backgroundTypePicture?.hashCode() ?: 0)
        result = 31 * result + (backgroundTypePictureRotation ?: 0)
        result = 31 * result + (photoCropViewState?.hashCode() ?: 0)
        result = 31 * result + (photoCropAreaViewState?.hashCode() ?: 0)
        result = 31 * result + (photoCropAreaViewState?.hashCode() ?: 0)
        result = 31 * result + blurForce.hashCode()
        return result
    }

    /**
     * Returns this so the call can be chained, or returns null without touching any field when
     * imageView is null.
     */
    fun setFrom(imageView: BorderImageView?): ImageViewState? {
        imageView?.let {
            // Accepts either drawable type and ignores a recycled bitmap, so reading its width and
            // height below is valid.
            val b = imageView.drawable?.let {
                ((it as? BitmapDrawable)?.bitmap ?: (it as? FastBitmapDrawable)?.bitmap)
                    ?.takeIf { !it.isRecycled }
            }
            // Without a usable bitmap the size falls back to 1000 by 1000, which later makes setTo
            // allocate a blank 1000x1000 bitmap.
            bitmapSize = b?.let { Pair(it.width, it.height) } ?: Pair(1000, 1000)
            // Copied so that later changes to the view's matrix do not alter the snapshot.
            imageMatrix = imageView.imageMatrix?.let { Matrix(it) }
            controllerMatrices =
                imageView.stickerController?.controllers?.toControllerStateList()
            backgroundTypeColor = imageView.baseView?.backgroundPresenter?.backgroundTypeColor
            backgroundTypeTexture =
                imageView.baseView?.backgroundPresenter?.backgroundTypeTexture
            backgroundTypePicture =
                imageView.baseView?.backgroundPresenter?.backgroundTypePicture
            backgroundTypePictureRotation =
                imageView.baseView?.backgroundPresenter?.backgroundTypePictureRotation
            // The crop state and crop rect are stored as copies for the same reason.
            photoCropViewState =
                imageView.baseView?.cropPresenter?.photoCropView?.cropView?.state?.copy()
            photoCropAreaViewState =
                imageView.baseView?.cropPresenter?.photoCropView?.cropView?.areaView?.getActualRectCopy()
            blurForce =
                imageView.baseView?.blurPresenter?.blurPercentScroller?.percent ?: 0.0
            return this
        } ?: run {
            return null
        }
    }

    /**
     * Does nothing when imageView is null.
     */
    fun setTo(imageView: BorderImageView?) {
        imageView?.let {
            // States are applied to the view's existing controllers through updateStates; the
            // controllers themselves are not replaced.
            controllerMatrices?.apply {
                updateStates(imageView.stickerController?.controllers)
            }
            // Matrix.set with a null source resets the view's matrix to identity.
            imageView.imageMatrix?.set(imageMatrix)
            val bitmap = imageView.drawable?.let {
                ((it as? BitmapDrawable)?.bitmap ?: (it as? FastBitmapDrawable)?.bitmap)
                    ?.takeIf { !it.isRecycled }
            }
            val b = bitmap?.let {
                Pair(it.width, it.height)
            }
            // Example: a stored 1000x1000 and a current 800x600 bitmap differ, so the 800x600
            // bitmap is recycled and a blank 1000x1000 ARGB_8888 bitmap is handed to the
            // background presenter. An equal size keeps the current bitmap.
            if (bitmapSize != b || bitmap == null || bitmap.isRecycled) {
                bitmap?.let {
                    it.recycleSafe()
                }
                imageView.baseView?.backgroundPresenter?.let {
                    it.updateBgBitmap(
                        Bitmap.createBitmap(
                            bitmapSize?.first ?: 0,
                            bitmapSize?.second ?: 0,
                            Bitmap.Config.ARGB_8888
                        )
                    )
                }
                // Reads the bitmap back from backgroundController, so the view shows whatever
                // updateBgBitmap installed there.
                imageView.setImageBitmap(imageView.backgroundController?.bgBitmap)
            }

            // Set when the background itself was replaced, so the blur gets reapplied
            var isNeedReset = false

            // A stored null color never counts as a change, so it cannot clear the current color
            // at this step.
            val backgroundChanged =
                imageView.baseView?.backgroundPresenter?.backgroundTypeColor != backgroundTypeColor
                        && backgroundTypeColor != null
            if (backgroundChanged) {
                isNeedReset = true
                imageView.baseView?.backgroundPresenter?.onBackgroundColorChangedWithoutHistory(
                    backgroundTypeColor!!
                )
            }

            val backgroundTextureChanged =
                imageView.baseView?.backgroundPresenter?.backgroundTypeTexture != backgroundTypeTexture
                        && backgroundTypeTexture != null
            if (backgroundTextureChanged) {
                isNeedReset = true
                imageView.baseView?.backgroundPresenter?.onTextureClickWithoutHistory(backgroundTypeTexture!!)
            }

            val pictureChanged =
                imageView.baseView?.backgroundPresenter?.backgroundTypePicture != backgroundTypePicture
                        && backgroundTypePicture != null
            if (pictureChanged) {
                isNeedReset = true
                // Loaded synchronously on the calling thread; a failed load gives null, and then
                // nothing is drawn.
                var bgBitmapCanvas: Bitmap? =
                    ImageLoader.getInstance().loadImageSync(backgroundTypePicture)
                // 0 and 360 are both treated as no rotation.
                if (bgBitmapCanvas != null && backgroundTypePictureRotation != null && backgroundTypePictureRotation != 0 && backgroundTypePictureRotation != 360) {
                    bgBitmapCanvas = BitmapUtils.rotateBitmap(
                        bgBitmapCanvas,
                        backgroundTypePictureRotation!!
                    )
                        ?.apply {
                            // Hands the unrotated source to recycleSafeNotEq together with the
                            // rotated result that replaces it.
                            bgBitmapCanvas.recycleSafeNotEq(this)
                        }
                }
                val bgBitmap = imageView.backgroundController?.bgBitmap
                if (bgBitmapCanvas != null) bgBitmap?.let { bitmap ->
                    Canvas(bitmap).apply {
                        // A null source rect and a destination covering the whole background
                        // bitmap stretch the picture to fill it without keeping its aspect ratio;
                        // a 400x300 picture on a 1000x1000 bitmap is scaled by 2.5 horizontally
                        // and about 3.33 vertically.
                        drawBitmap(
                            bgBitmapCanvas,
                            null,
                            RectF(0F, 0F, bitmap.width.toFloat(), bitmap.height.toFloat()),
                            Paint().apply {
                                isAntiAlias = true
                                isFilterBitmap = true
                                isDither = true
                            })
                    }
                }
                bgBitmapCanvas.recycleSafeNotEq(bgBitmap)
                // The blur presenter is handed the repainted bitmap only on this picture path.
                imageView.baseView?.blurPresenter?.updateBgBitmap(imageView.backgroundController?.bgBitmap)
            }

            // When no background was replaced and the percent already matches, the scroller is
            // left alone.
            if (blurForce != imageView.baseView?.blurPresenter?.blurPercentScroller?.percent
                || isNeedReset
            ) {
                imageView.baseView?.blurPresenter?.blurPercentScroller?.percent = blurForce
            }

            // Set again because the background steps above may have repainted or replaced
            // bgBitmap.
            imageView.setImageBitmap(imageView.backgroundController?.bgBitmap)
            // Stored values, null included, are written back unconditionally, so the presenter
            // ends up matching the snapshot even where a null skipped the change calls above.
            imageView.baseView?.backgroundPresenter?.backgroundTypeColor = backgroundTypeColor
            imageView.baseView?.backgroundPresenter?.backgroundTypeTexture = backgroundTypeTexture
            imageView.baseView?.backgroundPresenter?.backgroundTypePicture = backgroundTypePicture
            imageView.baseView?.backgroundPresenter?.backgroundTypePictureRotation =
                backgroundTypePictureRotation
            // The area rect is restored before the crop state, and updateMatrix and the
            // invalidations run only after both are restored.
            imageView.baseView?.cropPresenter?.photoCropView?.cropView?.areaView?.setActualRect(
                photoCropAreaViewState
            )
            imageView.baseView?.cropPresenter?.photoCropView?.cropView?.state?.setFrom(
                photoCropViewState
            )
            imageView.baseView?.cropPresenter?.photoCropView?.cropView?.updateMatrix()
            imageView.baseView?.cropPresenter?.photoCropView?.cropView?.invalidate()
            imageView.baseView?.cropPresenter?.photoCropView?.invalidate()
        }
    }

    /**
     * The new snapshot shares no Matrix, RectF or crop state object with the source, but its
     * controller list is a new list holding the same ControllerState elements.
     */
    fun copy(): ImageViewState {
        return ImageViewState()
            .apply {
                this@ImageViewState.also { source ->
                    this.bitmapSize = source.bitmapSize?.let { it.first to it.second }
                    // A null matrix is copied as identity, so a copy of a state with a null
                    // matrix does not equal its source. A null crop rect stays null.
                    this.imageMatrix = Matrix(source.imageMatrix)
                    // This is a new list with the same elements, so any in-place change to a
                    // ControllerState would show in both snapshots.
                    this.controllerMatrices = source.controllerMatrices?.toMutableList()
                    this.backgroundTypeColor = source.backgroundTypeColor
                    this.backgroundTypeTexture = source.backgroundTypeTexture
                    this.backgroundTypePicture = source.backgroundTypePicture
                    this.backgroundTypePictureRotation = source.backgroundTypePictureRotation
                    this.photoCropAreaViewState = source.photoCropAreaViewState?.let { RectF(it) }
                    this.photoCropViewState = source.photoCropViewState?.copy()
                    this.blurForce = source.blurForce
                }
            }
    }
}
