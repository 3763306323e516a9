/*
 * Runs the sticker tools of the double-exposure editor. initViews must run first: it binds the
 * shop, gallery, text and switcher buttons to this click handler and caches the
 * DoubleExposureImageView, whose stickerController holds the sticker items. A click opens the
 * sticker shop, the text editor or the image picker, and some of these then ask the fragment to
 * switch to sticker mode. Picked images and text models come back through addSvgByName,
 * addTextSticker and editTextSticker, which hand them to the controller. Every view reference is
 * nullable, so controller calls made before initViews do nothing.
 */
package com.torvirex.Camly.ui.edit.view.doubleExposure.controlers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import android.view.View

import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.view.design.stickers.StickersShopActivity
import com.torvirex.Camly.ui.edit.view.design.stickersView.ImageViewRotate
import com.torvirex.Camly.ui.edit.view.design.stickersView.TextControllerItem
import com.torvirex.Camly.ui.edit.view.design.stickersView.gestureController.Controller
import com.torvirex.Camly.ui.edit.view.design.stickersView.text.TextEditActivity
import com.torvirex.Camly.ui.edit.view.design.stickersView.text.TextModel
import com.torvirex.Camly.ui.edit.view.doubleExposure.DoubleExposureImageView
import com.torvirex.Camly.ui.edit.view.doubleExposure.DoubleExposureViewFragment
import com.torvirex.Camly.ui.picker.AnimationDataRect
import com.torvirex.Camly.ui.picker.IAnimationData
import com.torvirex.Camly.ui.picker.PickerActivity
import com.torvirex.Camly.ui.picker.ScaleType
import com.torvirex.Camly.ui.picker.getViewRectOnScreen
import com.torvirex.Camly.utils.Utils
import com.torvirex.Camly.utils.get_baseActivity
import com.torvirex.Camly.utils.get_editActivity

class StickerPresenter : View.OnClickListener, ImageViewRotate.OnImageBorderSelectedListener {
    private var context: Context? = null

    private var imageView: DoubleExposureImageView? = null
    private var shopView: View? = null
    private var gallery: View? = null
    private var textView: View? = null
    private var switcher_stickers: View? = null
    private var toolbar_subpanel_stickers: View? = null

    private var baseView: DoubleExposureViewFragment? = null

    /**
     * When false, onClick returns at once, so no button reacts and no temporary disable is
     * applied.
     */
    var isClickable = true

    fun initViews(baseView: DoubleExposureViewFragment) {
        this.baseView = baseView

        context = baseView.context

        shopView = baseView.findViewById<View?>(R.id.shop)
        gallery = baseView.findViewById<View?>(R.id.gallery)
        textView = baseView.findViewById<View?>(R.id.text)

        switcher_stickers = baseView.findViewById<View?>(R.id.switcher_stickers)
        toolbar_subpanel_stickers = baseView.findViewById<View?>(R.id.toolbar_subpanel_stickers)

        imageView = baseView.findViewById<DoubleExposureImageView?>(R.id.sizeView)

        shopView?.setOnClickListener(this)
        gallery?.setOnClickListener(this)
        textView?.setOnClickListener(this)
        switcher_stickers?.setOnClickListener(this)

        imageView?.stickerController?.setEnableListener(this)

        imageView?.postInvalidateSingle()

        // Runs whenever the current item changes. The switcher hides once the controller holds two
        // or more items, e.g. size 2 gives GONE, while 1, 0 or a null list (counted as 0) gives
        // VISIBLE.
        imageView?.stickerController?.addOnCurrentItemChangedListeners {
            switcher_stickers?.visibility = if ((imageView?.stickerController?.controllers?.size ?: 0) >= 2) View.GONE else View.VISIBLE
        }
    }

    fun setBitmap(bitmap: Bitmap) {
        // The bitmap argument is not used. The controller is seeded only when it has no
        // controllers yet, using the edit history's last preview URL, or "" if that is
        // unavailable.
        if (imageView?.stickerController?.controllers.isNullOrEmpty()) {
            imageView?.stickerController?.addControllerAsynch(context?.get_editActivity()?.history?.lastPreviewUrl ?: "", Color.WHITE, null)
        }
    }

    fun updateBgBitmap(bitmap: Bitmap) {
    }

    override fun onClick(v: View) {
        if (!isClickable) return
        Utils.disableTemporary(v)

        // Each button is matched by reference; only the gallery opens the image picker.
        if (switcher_stickers == v) {
            switchToStickers()
        }

        if (shopView == v) {
            StickersShopActivity.show(context)
            switchToStickers()
        }

        if (gallery == v) {
            showPngStickerChoicer()
        }

        if (textView == v) {
            TextEditActivity.show(context, null)
            switchToStickers()
        }
    }

    fun showPngStickerChoicer() {
        context?.get_baseActivity()?.let { activity ->
            val areaView = baseView?.cropPresenter?.photoCropView?.cropView?.areaView
            // Source rect for the picker animation: the crop area's rect shifted into screen
            // coordinates by the area view's on-screen offset. For example, a rect at left 10, top
            // 20 inside a view placed at screen (0, 100) becomes left 10, top 120.
            val data = object : AnimationDataRect({
                areaView?.actualRectCopy?.apply {
                    areaView.getViewRectOnScreen()?.let {
                        top += it.top
                        bottom += it.top

                        left += it.left
                        right += it.left
                    }
                }
            }, ScaleType.CENTER_IN) {
                override fun getTargetRect(bitmapRect: RectF?): RectF? {
                    val rect = super.getTargetRect(bitmapRect)
                    if (rect != null && bitmapRect != null) {
                        // Nearly square images are shrunk a bit inside the target area
                        val ratio = (bitmapRect.width() / bitmapRect.height()).toDouble()

                        // A 400x380 bitmap gives a ratio of about 1.05, so the target rect is
                        // scaled to 80% around its centre; a 400x300 bitmap (1.33) keeps the full
                        // rect. A zero height gives Infinity or NaN, which falls outside the
                        // range, so no shrink happens.
                        if (ratio in 0.85..1.15) {
                            Matrix().apply {
                                postScale(0.8f, 0.8f, rect.centerX(), rect.centerY())
                            }.mapRect(rect)
                        }

                    }
                    return rect
                }
            }
            PickerActivity.show(activity, data) { url, _, rotation ->
                addSvgByName(
                    if (url.startsWith("file://")) url else "file://$url",
                    Color.WHITE,
                    data,
                    rotation ?: 0
                )
            }
        }
    }

    /**
     * Used for picked image files as well as named stickers; everything is forwarded unchanged to
     * the asynchronous add.
     */
    fun addSvgByName(svgName: String, color: Int, data: IAnimationData? = null, rotation: Int? = 0) {
        imageView?.stickerController?.addControllerAsynch(svgName, color, null, data, rotation)
    }

    fun addTextSticker(model: TextModel) {
        context?.let { context ->
            imageView?.let { imageView ->
                val item = Controller(context).also {
                    it.setView(imageView)
                    // Text items override isScaleAllow to always return true, so every pinch scale
                    // factor is accepted for them.
                    it.item = object : TextControllerItem(model, context, imageView) {
                        override fun isScaleAllow(scaleFactor: Float, center: PointF): Boolean {
                            return true
                        }
                    }
                }
                // The item is added first and then centred, and a single redraw is posted so the
                // new text appears right away.
                imageView.stickerController?.addController(item, false)
                imageView.stickerController?.moveControllerToCenter(item)
                imageView.postInvalidateSingle()
            }
        }
    }

    fun editTextSticker(model: TextModel) {
        imageView?.stickerController?.editTextSticker(model)
    }


    override fun onImageBorderSelected(isSelected: Boolean) {

    }

    fun onCancel() {
    }


    /**
     * Mirrors hideStickers: the touch state is updated, the subpanel is shown and the switcher is
     * marked selected.
     */
    fun showStickers() {
        imageView?.stickerController?.lastTouchUpdate()
        toolbar_subpanel_stickers?.visibility = View.VISIBLE
        switcher_stickers?.isSelected = true
    }

    fun hideStickers() {
        imageView?.stickerController?.lastTouchOff()
        toolbar_subpanel_stickers?.visibility = View.GONE
        switcher_stickers?.isSelected = false
    }

    /**
     * onClick calls this after opening the shop or the text editor, so sticker mode is already
     * active when the user returns.
     */
    fun switchToStickers() {
        baseView?.switchToStickers()
    }

    fun onResume() {
        imageView?.stickerController?.onResume()
    }

}
