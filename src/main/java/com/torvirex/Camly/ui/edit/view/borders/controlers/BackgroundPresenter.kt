/*
 * Manages the editor's background fill. The switcher buttons open a color panel or a texture
 * panel, or start a photo picker. A chosen color or texture is painted straight into the image
 * view's existing background bitmap, which is then given to the blur presenter with blur reset to
 * zero. A picked photo is loaded at DEFAULT_BG_SIZE, rotated when needed and installed through the
 * fragment, and sticker matrices are then corrected against the new image matrix. initViews must
 * run first: the context and views start null, so most calls made before it do nothing.
 */
package com.torvirex.Camly.ui.edit.view.borders.controlers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Toast

import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.view.borders.BorderImageView
import com.torvirex.Camly.ui.edit.view.borders.BorderViewFragment
import com.torvirex.Camly.ui.edit.view.borders.views.ColorSelectorPanel
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.invert
import com.torvirex.Camly.ui.edit.view.design.instasize.TextureView
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.recycleSafe
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.post
import com.torvirex.Camly.ui.picker.AnimationDataRect
import com.torvirex.Camly.ui.picker.PickerActivity
import com.torvirex.Camly.ui.picker.ScaleType
import com.torvirex.Camly.ui.picker.getViewRectOnScreen
import com.torvirex.Camly.utils.BitmapUtils
import com.torvirex.Camly.utils.get_baseActivity
import com.torvirex.Camly.utils.get_editActivity
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.assist.ImageSize
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener

class BackgroundPresenter {
    private var baseView: BorderViewFragment? = null
    private var context: Context? = null
    private var imageView: BorderImageView? = null

    private var colorSelectorPanel: ColorSelectorPanel? = null
    private var textureSelectorPanel: View? = null

    /**
     * Starts as white with the other two fields null; each handler that sets one of the three
     * fields clears the other two.
     */
    var backgroundTypeColor: Int? = Color.WHITE
    var backgroundTypeTexture: TextureView? = null
    var backgroundTypePicture: String? = null

    private var backgroundPresenterTextureLoader: BackgroundPresenterTextureLoader? = null

    private var switcherColorsView: View? = null
    private var switcherTextureView: View? = null
    private var switcherTexturePhotoView: View? = null

    /**
     * showColors and showTextures only select their own switcher and show their own panel, so this
     * reset is what clears a previous selection.
     */
    fun hideBackgrounds() {
        switcherColorsView?.isSelected = false
        switcherTextureView?.isSelected = false
        switcherTexturePhotoView?.isSelected = false

        colorSelectorPanel?.visibility = View.GONE
        textureSelectorPanel?.visibility = View.GONE
    }

    fun initViews(baseView: BorderViewFragment) {
        this.baseView = baseView
        context = baseView.context
        imageView = baseView.findViewById<BorderImageView>(R.id.sizeView)

        switcherColorsView = baseView.findViewById(R.id.switcher_colors)
        switcherTextureView = baseView.findViewById(R.id.switcher_texture)
        switcherTexturePhotoView = baseView.findViewById(R.id.switcher_texture_photo)

        switcherColorsView?.setOnClickListener {
            switchToColors()
        }
        switcherTextureView?.setOnClickListener {
            switchToTexture()
        }
        switcherTexturePhotoView?.setOnClickListener {
            startLoadPhotoTexture()
        }

        colorSelectorPanel = baseView.findViewById<ColorSelectorPanel>(R.id.colorEditorLayout)
        textureSelectorPanel = baseView.findViewById(R.id.toolbar_subpanel_color_layer)

        colorSelectorPanel?.listener = { onBackgroundColorChanged(it) }
    }

    fun onBackgroundColorChanged(color: Int) {
        backgroundTypeColor = color
        backgroundTypeTexture = null
        backgroundTypePicture = null

        // Paints over the current bitmap in place, so its size is kept; with no bgBitmap nothing
        // is painted, yet the view is invalidated and the blur presenter is given null.
        imageView?.backgroundController?.bgBitmap?.let { bmpTmp ->
            Canvas(bmpTmp).also { canvas ->
                canvas.drawColor(color)
            }
        }

        imageView?.invalidate()

        // The repainted bitmap becomes the blur source and the blur percent returns to 0, so a new
        // fill never shows an old blur level.
        baseView?.blurPresenter?.updateBgBitmap(imageView?.backgroundController?.bgBitmap)
        baseView?.blurPresenter?.blurPercentScroller?.setPercent(0.0)
    }

    fun onCancel() {
        // Recycles the bitmap but leaves the reference in backgroundController.
        imageView?.backgroundController?.bgBitmap?.let {
            it.recycleSafe()
        }
    }

    fun onTextureClick(view: TextureView) {
        backgroundTypeColor = null
        backgroundTypeTexture = view
        backgroundTypePicture = null

        // The texture is built at the bitmap's width, e.g. 1080 for a 1080-wide bitmap.
        // DEFAULT_BG_SIZE is only used when there is no bitmap, and then nothing is drawn.
        val size = imageView?.backgroundController?.bgBitmap?.width ?: BorderViewFragment.DEFAULT_BG_SIZE
        // The bounds cover the whole bitmap, so the drawable fills the bitmap's width and height,
        // including on a non-square bitmap.
        view.getDrawableTexture(size).also { dr ->
            imageView?.backgroundController?.bgBitmap?.let { bmpTmp ->
                dr.setBounds(0, 0, bmpTmp.width, bmpTmp.height)
                dr.draw(Canvas(bmpTmp))
            }
        }

        imageView?.invalidate()

        baseView?.blurPresenter?.updateBgBitmap(imageView?.backgroundController?.bgBitmap)
        baseView?.blurPresenter?.blurPercentScroller?.setPercent(0.0)
    }

    fun showColors() {
        switcherColorsView?.isSelected = true
        colorSelectorPanel?.visibility = View.VISIBLE
        colorSelectorPanel?.bringToFront()
    }

    fun showTextures() {
        switcherTextureView?.isSelected = true
        textureSelectorPanel?.visibility = View.VISIBLE
        textureSelectorPanel?.bringToFront()
    }

    fun switchToColors() {
        baseView?.switchToColors()
    }

    fun switchToTexture() {
        // The texture loader is created once, on the first switch to textures, and its clicks are
        // routed back to onTextureClick.
        if(backgroundPresenterTextureLoader == null) {
            backgroundPresenterTextureLoader = BackgroundPresenterTextureLoader().also {
                it.initViews(baseView)
                it.onTextureClickListener = this::onTextureClick
            }
        }

        baseView?.switchToTextures()
    }

    private fun startLoadPhotoTexture() {
        context?.get_baseActivity()?.also { baseActivity ->
            val croppedAreaRect = baseView?.cropPresenter?.photoCropView?.getCropView()?.areaView

            // Start rect of the picker animation: the crop area in screen coordinates
            val animationData = AnimationDataRect({

                // Works on a copy, so shifting it leaves the crop area unchanged. Adding the
                // view's screen offset turns view-local into screen coordinates: a local top of
                // 100 in a view whose screen top is 200 gives 300. If the screen rect is null, the
                // copy is returned unshifted.
                croppedAreaRect
                        ?.getActualRectCopy()
                        ?.also { actualRectTmp ->
                            croppedAreaRect.getViewRectOnScreen()?.also { rectOnScreenTmp ->
                                actualRectTmp.top += rectOnScreenTmp.top
                                actualRectTmp.bottom += rectOnScreenTmp.top
                                actualRectTmp.left += rectOnScreenTmp.left
                                actualRectTmp.right += rectOnScreenTmp.left
                            }
                        }

            }, ScaleType.CENTER_CROP)

            PickerActivity.show(baseActivity, animationData) { uri, _, rotate ->
                val imageUri = if (!uri.startsWith("file://")) "file://$uri" else uri

                // Loads at a square DEFAULT_BG_SIZE target. showWater is called on start, and
                // hideWater on completion, failure and cancellation alike.
                ImageLoader
                        .getInstance()
                        .loadImage(imageUri, ImageSize(BorderViewFragment.DEFAULT_BG_SIZE, BorderViewFragment.DEFAULT_BG_SIZE), object : ImageLoadingListener {
                            override fun onLoadingStarted(imageUri: String?, view: View?) {
                                context?.get_editActivity()?.showWater()
                            }

                            override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {
                                context?.get_editActivity()?.hideWater()
                                Toast.makeText(context, R.string.edit_dialog_image_not_loaded_message, Toast.LENGTH_LONG).show()
                            }

                            override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                                context?.get_editActivity()?.hideWater()
                                loadedImage?.also { loadedImageTmp ->
                                    val rotatedImageTmp = when(rotate) {
                                        // A rotation of null, 0 or 360 keeps the loaded bitmap;
                                        // any other value produces a rotated bitmap from
                                        // BitmapUtils.
                                        null, 0, 360 -> loadedImageTmp
                                        else -> BitmapUtils.rotateBitmap(loadedImageTmp, rotate)
                                    }

                                    val displayAction = {
                                        backgroundTypeColor = null
                                        backgroundTypeTexture = null
                                        backgroundTypePicture = imageUri
                                        updateBitmapWithRecount(rotatedImageTmp)
                                    }

                                    // The type fields and the bitmap are not changed here; the
                                    // update is packed into an action handed to animationData.
                                    animationData.setDisplayAction(displayAction)
                                    animationData.onImageLoadedByBack()
                                }
                            }

                            override fun onLoadingCancelled(imageUri: String?, view: View?) {
                                context?.get_editActivity()?.hideWater()
                            }
                        })
            }
        }
    }

    /**
     * The new bitmap is shown first. The old one is recycled only if it is a different instance,
     * so setting the same bitmap again does not destroy it.
     */
    fun updateBgBitmap(bitmap: Bitmap) {
        imageView?.setImageBitmap(bitmap)

        imageView?.backgroundController?.bgBitmap?.also { oldBitmapTmp->
            if(oldBitmapTmp != bitmap) {
                oldBitmapTmp.recycleSafe()
            }
        }

        imageView?.backgroundController?.bgBitmap = bitmap
        imageView?.invalidate()
    }

    fun updateBitmapWithRecount(loadedImage: Bitmap?) {
        // Both the crop view and its area take the current proportion, falling back to 1f when
        // there is no crop presenter.
        var ctrProportionPresenter = baseView?.cropPresenter?.currentProportion ?: 1f
        baseView?.cropPresenter?.photoCropView?.getCropView()?.initialAspectRatio = ctrProportionPresenter
        baseView?.cropPresenter?.photoCropView?.getCropView()?.areaView?.initialAspectRatio = ctrProportionPresenter

        // The image matrix is copied before baseView.updateBgBitmap replaces the image, so it
        // holds the old placement; m2 is read only at the next pre-draw, after layout has applied
        // the new image.
        val start = Matrix(imageView?.getImageMatrix())
        baseView?.updateBgBitmap(loadedImage)
        imageView?.getViewTreeObserver()?.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // The listener removes itself, so the correction runs for a single pre-draw only.
                imageView?.getViewTreeObserver()?.removeOnPreDrawListener(this)

                val m2 = Matrix(imageView?.getImageMatrix())

                // Keep stickers in place after the image matrix has changed
                imageView?.stickerController?.let { stickerController ->
                    stickerController
                            .controllers
                            ?.map {
                                it.item
                            }
                            ?.filterNotNull()
                            ?.forEach { item ->
                                var _matrixNew = Matrix(item.matrix).also { matrix ->
                                    matrix.postConcat(start)
                                    matrix.postConcat(m2.invert())
                                }
                                item.matrix = _matrixNew

                                // The border matrix gets the same correction so it stays aligned
                                // with its item.
                                var _matrixBorderNew = Matrix(item.matrixBorder).also { matrix ->
                                    matrix.postConcat(start)
                                    matrix.postConcat(m2.invert())
                                }
                                item.matrixBorder = _matrixBorderNew
                            }
                }

                imageView?.invalidate()

                // switchToBgMove is deferred through post(1) rather than called during the
                // pre-draw; returning true lets the current frame draw.
                post(1) {
                    baseView?.switchToBgMove()
                }
                return true
            }
        })
    }

}
