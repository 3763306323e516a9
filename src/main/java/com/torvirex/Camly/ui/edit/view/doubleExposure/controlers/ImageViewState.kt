/*
 * Snapshots and restores the editing state of a DoubleExposureImageView: image matrix, bitmap
 * size, sticker controller states, background choice (color, texture, picture and its rotation),
 * crop state, crop area and a blur value. setFrom reads these from a view into this object, and
 * setTo writes them back, rebuilding the background bitmap when the saved size differs from the
 * shown one. copy gives a snapshot with its own list, pair, matrix and rect, while the texture and
 * the ControllerState elements stay shared. equals and hashCode let two snapshots be compared.
 * blurForce is only copied and compared here, never taken from or applied to a view.
 */
package com.torvirex.Camly.ui.edit.view.doubleExposure.controlers

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable

import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.recycleSafeNotEq
import com.torvirex.Camly.ui.edit.view.doubleExposure.DoubleExposureImageView
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.recycleSafe
import com.torvirex.Camly.utils.BitmapUtils
import com.nostra13.universalimageloader.core.ImageLoader

import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable

import org.telegram.ui.Components.Crop.CropView

class ImageViewState {
    /**
     * Starts as an empty list but becomes null in setFrom when the view has no sticker controller;
     * setTo then skips restoring controllers.
     */
    private var controllerMatrices: MutableList<ControllerState>? = mutableListOf()
    private var imageMatrix: Matrix? = null
    private var bitmapSize: Pair<Int, Int>? = null

    private var backgroundTypeColor: Int? = null
    private var backgroundTypeTexture : com.torvirex.Camly.ui.edit.view.design.instasize.TextureView? = null
    private var backgroundTypePicture: String? = null
    private var backgroundTypePictureRotation: Int? = null

    private var photoCropViewState : CropView.CropState? = null
    private var photoCropAreaViewState : RectF? = null

    private var blurForce: Double = 0.0

    /**
     * toMutableList creates a new list but keeps the same ControllerState objects, so changing an
     * element in place affects both snapshots.
     */
    fun copy() = ImageViewState().also {
        it.bitmapSize = bitmapSize?.let {
            Pair(it.first, it.second)
        }
        it.imageMatrix = Matrix(imageMatrix)
        it.controllerMatrices = controllerMatrices?.toMutableList()

        it.backgroundTypeColor = backgroundTypeColor

        it.backgroundTypeTexture = backgroundTypeTexture

        it.backgroundTypePicture = backgroundTypePicture

        it.backgroundTypePictureRotation = backgroundTypePictureRotation


        it.photoCropAreaViewState = photoCropAreaViewState?.let { RectF(it) }
        it.photoCropViewState = photoCropViewState?.copy()

        it.blurForce = blurForce
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ImageViewState

        // Controller states are compared with equalEach rather than List equality, so nullable
        // lists on either side go through that helper.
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

    override fun hashCode(): Int {
        var result = controllerMatrices.hashCode()
        result = 31 * result + (imageMatrix?.hashCode() ?: 0)
        result = 31 * result + (bitmapSize?.hashCode() ?: 0)
        result = 31 * result + (backgroundTypeColor?.hashCode() ?: 0)
        result = 31 * result + (backgroundTypeTexture?.hashCode() ?: 0)
        result = 31 * result + (backgroundTypePicture?.hashCode() ?: 0)
        result = 31 * result + (backgroundTypePictureRotation?.hashCode() ?: 0)
        result = 31 * result + (photoCropViewState?.hashCode() ?: 0)
        result = 31 * result + (photoCropAreaViewState?.hashCode() ?: 0)
        result = 31 * result + (photoCropAreaViewState?.hashCode() ?: 0)
        result = 31 * result + blurForce.hashCode()
        return result
    }

    /**
     * Returns this for chaining, or null without touching any field when imageView is null.
     */
    fun setFrom(imageView: DoubleExposureImageView?): ImageViewState? {
        return imageView?.run {
            val matrix = imageMatrix
            // The shown drawable may be either drawable type, so both are tried before giving up
            // on a bitmap.
            var currentBitmap = (drawable as? BitmapDrawable)?.bitmap
            if (currentBitmap == null) {
                currentBitmap = (drawable as? FastBitmapDrawable)?.bitmap
            }
            if (currentBitmap?.isRecycled == true) {
                currentBitmap = null
            }
            // With no usable bitmap the size falls back to 1000x1000, so setTo will later create a
            // blank 1000x1000 background for this state.
            val sz = if (currentBitmap != null) {
                Pair(currentBitmap.width,currentBitmap.height)
            } else Pair(1000,1000)
            bitmapSize = sz

            // The view's matrix is copied rather than referenced, so later pans or zooms on the
            // view do not change the snapshot.
            this@ImageViewState.imageMatrix = matrix?.copy()

            controllerMatrices = stickerController?.controllers?.toControllerStateList()

            backgroundTypeColor = baseView?.backgroundPresenter?.backgroundTypeColor
            backgroundTypeTexture = baseView?.backgroundPresenter?.backgroundTypeTexture
            backgroundTypePicture = baseView?.backgroundPresenter?.backgroundTypePicture
            backgroundTypePictureRotation = baseView?.backgroundPresenter?.backgroundTypePictureRotation

            photoCropViewState = baseView?.cropPresenter?.photoCropView?.cropView?.state?.copy()
            photoCropAreaViewState =  baseView?.cropPresenter?.photoCropView?.cropView?.areaView?.actualRectCopy

            this@ImageViewState
        }
    }

    /**
     * Restores in a fixed order: sticker controllers, matrix, background bitmap, background type,
     * presenter fields, crop and a final sticker refresh.
     */
    fun setTo(imageView: DoubleExposureImageView?) {
        imageView?.run {
            controllerMatrices?.let {
                // Pushes the saved states into the view's existing controllers instead of
                // replacing the controller list.
                it.updateStates(this.stickerController?.controllers)
            }
            // Copies the saved matrix values into the view's image matrix, which only happens when
            // that matrix is non-null.
            imageMatrix?.set(this@ImageViewState.imageMatrix)

            var currentBitmap = (drawable as? BitmapDrawable)?.bitmap
            if (currentBitmap == null) {
                currentBitmap = (drawable as? FastBitmapDrawable)?.bitmap
            }
            if (currentBitmap?.isRecycled == true) {
                currentBitmap = null
            }

            val sz = if (currentBitmap != null) {
                Pair(currentBitmap.width,currentBitmap.height)
            } else null

            // Replaces the bitmap when the saved size differs or nothing usable is shown; for
            // example, saved 1080x1350 against a shown 1000x1000 gives a new blank 1080x1350
            // ARGB_8888 bitmap.
            if (bitmapSize != sz || currentBitmap == null || currentBitmap.isRecycled) {
                currentBitmap?.recycleSafe()
                //set first blank bitmap
                baseView?.backgroundPresenter?.updateBgBitmap(
                    Bitmap.createBitmap(
                    bitmapSize?.first ?: 0, bitmapSize?.second ?: 0, Bitmap.Config.ARGB_8888
                ))
                // Shows whatever bitmap the background controller holds after the presenter
                // received the blank one.
                setImageBitmap(this.backgroundController?.bgBitmap)
            }

            if ((baseView?.backgroundPresenter?.backgroundTypeColor != this@ImageViewState.backgroundTypeColor) && this@ImageViewState.backgroundTypeColor!=null) this@ImageViewState.backgroundTypeColor?.let {
                baseView?.backgroundPresenter?.onBackgroundColorChangedWithoutHistory(it)
            }


            // Same rule as the color: only a non-null texture that differs from the presenter's
            // current one is applied.
            if ((baseView?.backgroundPresenter?.backgroundTypeTexture != this@ImageViewState.backgroundTypeTexture)  && this@ImageViewState.backgroundTypeTexture != null) this@ImageViewState.backgroundTypeTexture?.let {
                baseView?.backgroundPresenter?.onTextureClickWithoutHistory(it)
            }

            if ((baseView?.backgroundPresenter?.backgroundTypePicture != this@ImageViewState.backgroundTypePicture)  && this@ImageViewState.backgroundTypePicture  != null ) {
                // loadImageSync blocks the calling thread until the picture is loaded, or returns
                // null on failure.
                val bitmap = ImageLoader.getInstance().loadImageSync(this@ImageViewState.backgroundTypePicture)
                val rotation = backgroundTypePictureRotation
                // Rotation is skipped for null, 0 and 360; for example, 90 yields a rotated copy,
                // and the unrotated original is passed to recycleSafeNotEq.
                val rotatedBitmap = if (bitmap != null && rotation!=null && rotation!=0 && rotation!=360) {
                    BitmapUtils.rotateBitmap(bitmap, rotation)?.also {
                        bitmap.recycleSafeNotEq(it)
                    }
                } else bitmap
                // The picture is drawn over the whole background bitmap, so it is stretched to
                // that size whatever its aspect ratio.
                if (rotatedBitmap != null) backgroundController?.let {
                    it.bgBitmap?.let { bgBitmap->
                        it.bgBitmapCanvas?.let { canvas->
                            canvas.drawBitmap(rotatedBitmap, null,
                                RectF(
                                    0f, 0f,
                                    bgBitmap.width.toFloat(), bgBitmap.height.toFloat() ),
                                Paint().also {
                                    // Anti-aliasing and bitmap filtering smooth the picture when
                                    // it is scaled onto the background.
                                    it.isAntiAlias = true
                                    it.isFilterBitmap = true
                                }
                            )
                        }
                    }
                }
                // Passes the drawn picture to recycleSafeNotEq together with the background
                // bitmap, which keeps the background from being recycled if both are the same
                // object.
                rotatedBitmap.recycleSafeNotEq(backgroundController?.bgBitmap)
            }

            // Set again so the view shows the background bitmap after the picture may have been
            // drawn into it.
            setImageBitmap(backgroundController?.bgBitmap)


            // The presenter fields are overwritten only after the comparisons above, so the next
            // setTo compares against this state.
            baseView?.backgroundPresenter?.backgroundTypeColor = this@ImageViewState.backgroundTypeColor
            baseView?.backgroundPresenter?.backgroundTypeTexture = this@ImageViewState.backgroundTypeTexture
            baseView?.backgroundPresenter?.backgroundTypePicture = this@ImageViewState.backgroundTypePicture
            baseView?.backgroundPresenter?.backgroundTypePictureRotation = this@ImageViewState.backgroundTypePictureRotation

            // The area rect is set before the crop state, and the matrix is rebuilt and both views
            // redrawn only after both are in place.
            baseView?.cropPresenter?.photoCropView?.cropView?.areaView?.setActualRect(this@ImageViewState.photoCropAreaViewState)
            baseView?.cropPresenter?.photoCropView?.cropView?.state?.setFrom(photoCropViewState)
            baseView?.cropPresenter?.photoCropView?.cropView?.updateMatrix()
            baseView?.cropPresenter?.photoCropView?.cropView?.invalidate()
            baseView?.cropPresenter?.photoCropView?.invalidate()

            // Tells the sticker controller that its current item may have changed after the
            // restore.
            stickerController?.onCurrentItemChanged()

        }
    }
}
