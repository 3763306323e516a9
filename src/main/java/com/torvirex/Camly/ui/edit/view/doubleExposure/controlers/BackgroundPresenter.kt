/*
 * Manages the double-exposure background, which is a solid color, a texture drawn into the
 * background bitmap, or a photo picked from the gallery. initViews has to run first, because it
 * finds the views and connects the switchers and the color panel to this presenter. Color and
 * texture changes each have a "WithoutHistory" variant that sets its own state field and clears
 * the others, while the public wrappers also add an undo/redo step. A photo pick opens
 * PickerActivity and loads the file through Universal Image Loader at about DEFAULT_BG_SIZE. It
 * then rotates the image and passes it to updateBitmapWithRecount, which swaps the bitmap and
 * moves the stickers once the next layout is done.
 */
package com.torvirex.Camly.ui.edit.view.doubleExposure.controlers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Toast
import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.invert
import com.torvirex.Camly.ui.edit.view.design.instasize.TextureView
import com.torvirex.Camly.ui.edit.view.doubleExposure.DoubleExposureImageView
import com.torvirex.Camly.ui.edit.view.doubleExposure.DoubleExposureViewFragment
import com.torvirex.Camly.ui.edit.view.doubleExposure.views.ColorSelectorPanel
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
import org.telegram.ui.Components.Crop.CropAreaView

class BackgroundPresenter {
    private var context: Context? = null
    private var baseView: DoubleExposureViewFragment? = null
    private var imageView: DoubleExposureImageView? = null
    private var switcherColorsView: View? = null
    private var switcherTextureView: View? = null
    private var switcherTexturePhotoView: View? = null
    private var colorSelectorPanel: ColorSelectorPanel? = null
    /**
     * Created on the first switchToTexture call and reused after that.
     */
    private var backgroundPresenterTextureLoader: BackgroundPresenterTextureLoader? = null
    private var textureSelectorPanel: View? = null

    /**
     * Each change path below sets one of these four fields and clears the other three, so only the
     * latest background kind is kept; the starting state is white.
     */
    var backgroundTypeColor: Int? = Color.WHITE
    var backgroundTypeTexture: TextureView? = null
    var backgroundTypePicture: String? = null
    /**
     * Holds the picker's orientation in degrees, and stays null unless the background is a
     * picture.
     */
    var backgroundTypePictureRotation: Int? = null

    /**
     * Every reference starts as null and is used through safe calls, so calls made before this one
     * do nothing.
     */
    fun initViews(baseView: DoubleExposureViewFragment) {
        this@BackgroundPresenter.baseView = baseView
        this@BackgroundPresenter.context = baseView.context

        imageView = baseView.findViewById(R.id.sizeView)

        switcherColorsView = baseView.findViewById(R.id.switcher_colors)
        switcherTextureView = baseView.findViewById(R.id.switcher_texture)
        switcherTexturePhotoView = baseView.findViewById(R.id.switcher_texture_photo)
        switcherColorsView?.setOnClickListener { switchToColors() }
        switcherTextureView?.setOnClickListener { switchToTexture() }
        switcherTexturePhotoView?.setOnClickListener { startLoadPhotoTexture() }
        colorSelectorPanel = baseView.findViewById(R.id.colorEditorLayout)
        textureSelectorPanel = baseView.findViewById(R.id.toolbar_subpanel_color_layer)

        colorSelectorPanel?.listener = { onBackgroundColorChanged(it) }
    }

    /**
     * The undo step is added after the texture has been drawn, so it records the new background.
     */
    fun onTextureClick(view: TextureView) {
        onTextureClickWithoutHistory(view)
        baseView?.imageView?.stickerController?.stickerControllerUndoRedoHelper?.addUndoRedoAction_bgImageChanged()
    }

    fun onTextureClickWithoutHistory(view: TextureView) {
        this@BackgroundPresenter.backgroundTypeColor = null
        this@BackgroundPresenter.backgroundTypeTexture = view
        this@BackgroundPresenter.backgroundTypePicture = null
        this@BackgroundPresenter.backgroundTypePictureRotation = null

        // The texture is built at the width of the existing background bitmap, or at
        // DEFAULT_BG_SIZE if there is none. With no bitmap, nothing is drawn and only the state
        // fields change.
        val w = imageView?.backgroundController?.bgBitmap?.width ?: DoubleExposureViewFragment.DEFAULT_BG_SIZE
        val drawable = view.getDrawableTexture(w)
        imageView?.backgroundController?.bgBitmap?.let { bgBitmap ->
            drawable.setBounds(0, 0, bgBitmap.width, bgBitmap.height)
            // Paints over the existing bitmap's pixels in place through its canvas instead of
            // creating a new bitmap.
            drawable.draw(imageView?.backgroundController?.bgBitmapCanvas)
        }

        imageView?.postInvalidateSingle()
    }

    fun switchToColors() {
        baseView?.switchToColors()
    }

    fun showColors() {
        switcherColorsView?.isSelected = true
        colorSelectorPanel?.visibility = View.VISIBLE
        colorSelectorPanel?.bringToFront()
    }

    fun switchToTexture() {
        // The listener sends picks to onTextureClick, so each texture choice made in the loader
        // goes into undo history.
        if (backgroundPresenterTextureLoader == null) {
            val presenter = BackgroundPresenterTextureLoader()
            presenter.initViews(baseView)
            presenter.onTextureClickListener = {
                onTextureClick(it)
            }
            backgroundPresenterTextureLoader = presenter
        }

        baseView?.switchToTextures()
    }

    fun showTextures() {
        switcherTextureView?.isSelected = true
        textureSelectorPanel?.visibility = View.VISIBLE
        textureSelectorPanel?.bringToFront()
    }

    fun onBackgroundColorChanged(color: Int) {
        onBackgroundColorChangedWithoutHistory(color)
        baseView?.imageView?.stickerController?.stickerControllerUndoRedoHelper?.addUndoRedoAction_bgImageChanged()
    }

    /**
     * Unlike a texture, a color is not drawn into bgBitmap here; the method only stores it and
     * asks for a redraw.
     */
    fun onBackgroundColorChangedWithoutHistory(color: Int) {
        this.backgroundTypeColor = color
        this.backgroundTypeTexture = null
        this.backgroundTypePicture = null
        this.backgroundTypePictureRotation = null

        imageView?.postInvalidateSingle()
    }

    /**
     * Clears all three switchers and hides both panels, while showColors and showTextures each
     * turn on one of them.
     */
    fun hideBackgrounds() {
        switcherColorsView?.isSelected = false
        switcherTexturePhotoView?.isSelected = false
        switcherTextureView?.isSelected = false
        colorSelectorPanel?.visibility = View.GONE
        textureSelectorPanel?.visibility = View.GONE
    }

    /**
     * Frees the background bitmap's pixel memory, but the controller still holds the reference.
     */
    fun onCancel() {
        imageView?.backgroundController?.apply {
            bgBitmap?.recycleSafe()
        }
    }

    private fun startLoadPhotoTexture() {
        context?.get_baseActivity()?.let { activity ->
            val areaView: CropAreaView? = baseView?.cropPresenter?.photoCropView?.cropView?.areaView
            // Crop area rectangle in screen coordinates, used for the picker transition
            val animationDataProvider: () -> RectF? = provider@{
                // Converts the crop rectangle from view-local to screen coordinates by adding the
                // view's on-screen offset. For example, a local top of 100 in a view whose top
                // sits at 300 on screen becomes 400. Because it is a lambda, it is evaluated only
                // when the picker asks for it.
                areaView?.actualRectCopy?.apply {
                    top += areaView?.getViewRectOnScreen()?.top ?: 0f
                    bottom += areaView?.getViewRectOnScreen()?.top ?: 0f
                    left += areaView?.getViewRectOnScreen()?.left ?: 0f
                    right += areaView?.getViewRectOnScreen()?.left ?: 0f
                }
            }
            val animationData = AnimationDataRect(animationDataProvider, ScaleType.CENTER_CROP)
            PickerActivity.show(activity, animationData) animated@{ file, scale, orientation ->
                val path = if (file.startsWith("file://")) file else "file://$file"
                // The target size asks the loader to decode at about a DEFAULT_BG_SIZE square
                // instead of the photo's full resolution.
                ImageLoader.getInstance().loadImage(path, ImageSize(DoubleExposureViewFragment.DEFAULT_BG_SIZE, DoubleExposureViewFragment.DEFAULT_BG_SIZE), object : ImageLoadingListener {
                    override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                        context?.get_editActivity()?.hideWater()
                        if (loadedImage != null) {

                            // Rotation
                            val rotatedImg = when(orientation) {
                                // null, 0 and 360 leave the bitmap unrotated, while any other
                                // value, such as 90, goes to BitmapUtils.rotateBitmap.
                                null,
                                0,
                                360 -> loadedImage
                                else -> BitmapUtils.rotateBitmap(loadedImage, orientation)
                            }

                            // The state change and the bitmap swap are stored as an action rather
                            // than run here, so the picker's closing animation controls when the
                            // new background shows up.
                            val displayAction: () -> Unit = action@{
                                backgroundTypeColor = null
                                backgroundTypeTexture = null
                                backgroundTypePicture = imageUri
                                backgroundTypePictureRotation = orientation
                                updateBitmapWithRecount(rotatedImg)
                            }
                            animationData.setDisplayAction(displayAction)

                            if (animationData == null) {
                                displayAction.invoke()
                            }
                            // Tells the animation that the image has loaded.
                            animationData.onImageLoadedByBack()
                        }
                    }

                    override fun onLoadingStarted(imageUri: String?, view: View?) {
                        context?.get_editActivity()?.showWater()
                    }

                    override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {
                        context?.get_editActivity()?.hideWater()
                        Toast.makeText(context, R.string.edit_dialog_image_not_loaded_message, Toast.LENGTH_LONG).show()
                    }

                    override fun onLoadingCancelled(imageUri: String?, view: View?) {
                        context?.get_editActivity()?.hideWater()
                    }

                })
                // Gives the picker callback a Unit result.
                Unit
            }
        }
    }

    fun updateBgBitmap(bitmap: Bitmap) {
        imageView?.setImageBitmap(bitmap)
        // The old bitmap is recycled only when a different bitmap comes in, so passing the current
        // bitmap again does not recycle the one being displayed.
        if (imageView?.backgroundController?.bgBitmap != bitmap) {
            imageView?.backgroundController?.bgBitmap?.recycleSafe()
        }
        imageView?.backgroundController?.bgBitmap = bitmap
        imageView?.postInvalidateSingle()
    }

    fun updateBitmapWithRecount(loadedImage: Bitmap?) {
        // Without a crop presenter the proportion falls back to 1 (square), and both the crop view
        // and its area view get it as their initial aspect ratio.
        val proportion = baseView?.cropPresenter?.currentProportion ?: 1f
        baseView?.cropPresenter?.photoCropView?.cropView?.initialAspectRatio = proportion
        baseView?.cropPresenter?.photoCropView?.cropView?.areaView?.initialAspectRatio = proportion
        // Copies the image matrix before the bitmap swap, because the relayout that follows will
        // change it.
        val imgMatrixStart = Matrix(imageView?.imageMatrix)
        baseView?.updateBgBitmap(loadedImage)

        // After relayout, keep the stickers at the same place relative to the new image matrix
        imageView?.viewTreeObserver?.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // The listener removes itself right away, so the correction runs on the first
                // pre-draw only.
                imageView?.viewTreeObserver?.removeOnPreDrawListener(this)
                val imgMatrixEnd = Matrix(imageView?.imageMatrix)
                imageView?.stickerController?.controllers
                        ?.map { controller -> controller.item }
                        ?.filterNotNull()
                        ?.forEach { item ->
                            item.matrix = Matrix(item.matrix).also { matrix ->
                                matrix.postConcat(imgMatrixStart)
                                // Each sticker matrix is post-multiplied by the old image matrix
                                // and then by the inverse of the new one. This carries the
                                // stickers from the old image mapping into the new one, and the
                                // border matrix gets the same treatment.
                                matrix.postConcat(imgMatrixEnd.invert())
                            }
                            item.matrixBorder = Matrix(item.matrixBorder).also { matrix ->
                                matrix.postConcat(imgMatrixStart)
                                matrix.postConcat(imgMatrixEnd.invert())
                            }
                        }
                imageView?.postInvalidateSingle()

                // The undo step is recorded after the stickers have moved, so it captures their
                // adjusted positions.
                baseView?.imageView?.stickerController?.stickerControllerUndoRedoHelper?.addUndoRedoAction_bgImageChanged()
                // Switching to background move mode is deferred through post instead of running
                // inside the pre-draw callback.
                post(1L) {
                    baseView?.switchToBgMove()
                }
                // Returning true lets the current frame go ahead and draw.
                return true
            }
        })
    }
}
