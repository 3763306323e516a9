/*
 * Runs the sticker panel of the border editor. It looks up the panel's buttons and the image view
 * inside a BorderViewFragment, sends their clicks to the shop, the gallery picker or the text
 * editor, and passes new stickers to the image view's sticker controller. initViews must run
 * first, because every other method reaches the views through nullable fields it fills, and each
 * does nothing while those fields are null. A click on any of the four buttons switches the
 * fragment to stickers mode. Gallery picks animate from the on-screen crop area and come back as
 * file URLs, which are added as white-tinted stickers.
 */
package com.torvirex.Camly.ui.edit.view.borders.controlers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import android.view.View

import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.view.borders.BorderImageView
import com.torvirex.Camly.ui.edit.view.borders.BorderViewFragment
import com.torvirex.Camly.ui.edit.view.design.stickers.StickersShopActivity
import com.torvirex.Camly.ui.edit.view.design.stickersView.ImageViewRotate
import com.torvirex.Camly.ui.edit.view.design.stickersView.TextControllerItem
import com.torvirex.Camly.ui.edit.view.design.stickersView.gestureController.Controller
import com.torvirex.Camly.ui.edit.view.design.stickersView.text.TextEditActivity
import com.torvirex.Camly.ui.edit.view.design.stickersView.text.TextModel
import com.torvirex.Camly.ui.picker.AnimationDataRect
import com.torvirex.Camly.ui.picker.IAnimationData
import com.torvirex.Camly.ui.picker.PickerActivity
import com.torvirex.Camly.ui.picker.ScaleType
import com.torvirex.Camly.ui.picker.getViewRectOnScreen
import com.torvirex.Camly.utils.Utils
import com.torvirex.Camly.utils.get_baseActivity
import com.torvirex.Camly.utils.get_editActivity

class StickerPresenter: View.OnClickListener, ImageViewRotate.OnImageBorderSelectedListener {

    private var context: Context? = null
    private var baseView: BorderViewFragment? = null

    private var shopView: View? = null
    private var gallery: View? = null
    private var textView: View? = null

    private var switcher_stickers: View? = null
    private var toolbar_subpanel_stickers: View? = null

    private var imageView: BorderImageView? = null
    /**
     * onClick checks this flag first, and while it is false every click is ignored.
     */
    var isClickable = true

    fun initViews(baseView: BorderViewFragment) {
        this.baseView = baseView
        context = baseView.context

        shopView = baseView.findViewById(R.id.shop)
        gallery = baseView.findViewById(R.id.gallery)
        textView = baseView.findViewById(R.id.text)

        switcher_stickers = baseView.findViewById(R.id.switcher_stickers)
        toolbar_subpanel_stickers = baseView.findViewById(R.id.toolbar_subpanel_stickers)

        imageView = baseView.findViewById(R.id.sizeView)

        shopView?.setOnClickListener(this)
        gallery?.setOnClickListener(this)
        textView?.setOnClickListener(this)

        switcher_stickers?.setOnClickListener(this)

        imageView?.stickerController?.setEnableListener(this)

        imageView?.invalidate()

    }

    /**
     * Collapses the sticker sub-panel and deselects the switcher button; showStickers below does
     * the reverse.
     */
    fun hideStickers() {
        imageView?.stickerController?.lastTouchOff()
        toolbar_subpanel_stickers?.visibility = View.GONE
        switcher_stickers?.isSelected = false
    }

    fun showStickers() {
        imageView?.stickerController?.lastTouchUpdate()
        toolbar_subpanel_stickers?.visibility = View.VISIBLE
        switcher_stickers?.isSelected = true
    }

    fun updateBgBitmap(bitmap: Bitmap) {
    }

    /**
     * JvmOverloads lets Java callers leave out data and rotation; the third argument handed to the
     * controller is always null here.
     */
    @JvmOverloads
    fun addSvgByName(svgName: String, color: Int, data: IAnimationData? = null, rotation: Int? = 0) {
        imageView?.stickerController?.addControllerAsynch(svgName, color, null, data, rotation)
    }

    override fun onClick(v: View) {
        if (!isClickable) return
        Utils.disableTemporary(v)

        // These are separate ifs rather than else-ifs, so a view matching several fields would run
        // several branches.
        if (switcher_stickers == v) {
            switchToStickers()
        }

        if (shopView == v) {
            StickersShopActivity.show(context)
            switchToStickers()
        }

        if (gallery == v) {
            val activity = context?.get_baseActivity()
            if (activity != null) {
                // Any null link in this chain leaves areaView null, and the rect supplier then
                // yields null.
                val areaView = baseView?.cropPresenter?.photoCropView?.cropView?.areaView

                // The crop area rect, moved into screen coordinates
                val animationData = object : AnimationDataRect({
                    // On each call this offsets areaView's actualRectCopy by the view's screen top
                    // and left, using 0 when the screen rect is missing. For example, the rect
                    // (10,20,110,120) inside a view at screen (0,200) becomes (10,220,110,320).
                    if (areaView!=null) {
                        areaView.actualRectCopy?.apply {
                            top += (areaView.getViewRectOnScreen()?.top ?: 0f)
                            bottom += (areaView.getViewRectOnScreen()?.top ?: 0f)
                            left += (areaView.getViewRectOnScreen()?.left ?: 0f)
                            right += (areaView.getViewRectOnScreen()?.left ?: 0f)
                        }
                    } else {
                        null
                    }
                }, ScaleType.CENTER_IN) {
                    override fun getTargetRect(bitmapRect: RectF?): RectF? {
                        // Starts from the CENTER_IN target rect that the base class computes for
                        // the bitmap.
                        val r = super.getTargetRect(bitmapRect)
                        if (r != null && bitmapRect != null) {
                            val w = r.width(); val h = r.height()
                            val bw = bitmapRect.width(); val bh = bitmapRect.height()
                            // If bh is 0, a becomes Infinity or NaN, both fail the range test
                            // below, and the rect is left unscaled.
                            val a = bw / bh

                            // Near-square images are scaled down to 80% around the center
                            if (a >= 0.85 && a <= 1.15) {
                                val matrix = Matrix().apply {
                                    postScale(0.8f, 0.8f, r.centerX(), r.centerY())
                                }
                                matrix.mapRect(r)
                            }
                        }

                        return r
                    }
                }

                PickerActivity.show(activity, animationData, { path, data, rotation ->
                    val fileAddress = if (!path.startsWith("file://")) "file://$path" else path
                    // A null rotation from the picker is treated as 0.
                    addSvgByName(fileAddress, Color.WHITE, animationData, rotation ?: 0)
                })

                switchToStickers()
            }
        }

        if (textView == v) {

            TextEditActivity.show(this.context, null)
            switchToStickers()
        }

    }

    fun onResume() {
        imageView?.stickerController?.onResume()
    }

    fun onCancel() {
    }

    fun setBitmap(bitmap: Bitmap) {
        // Kotlin's elvis binds tighter than <=, so this reads (size ?: 0) <= 0 and is true when
        // there are no controllers or no controller at all. In that case the edit history's last
        // preview URL is added as a white-tinted first controller.
        if (imageView?.stickerController?.controllers?.size ?: 0 <= 0) {
            imageView?.stickerController?.addControllerAsynch(context?.get_editActivity()?.history?.lastPreviewUrl ?: "", Color.WHITE, null)
        }
    }

    fun switchToStickers() {
        baseView?.switchToStickers()
    }

    /**
     * Does nothing unless both context and imageView are set. Otherwise it builds a Controller
     * bound to the view, adds it, centers it and redraws.
     */
    fun addTextSticker(model: TextModel) {
        context?.also { context ->
            imageView?.also { view ->
                val controller = Controller(context)
                controller.setView(view)
                controller.item = object: TextControllerItem(model, context, view) {
                    // Allows scaling for any factor and center.
                    override fun isScaleAllow(scaleFactor: Float, center: PointF): Boolean {
                        return true
                    }
                }
                imageView?.stickerController?.addController(controller)
                imageView?.stickerController?.moveControllerToCenter(controller)
                imageView?.invalidate()
            }
        }
    }

    fun editTextSticker(model: TextModel) {
        imageView?.stickerController?.editTextSticker(model)
    }

    override fun onImageBorderSelected(isSelected: Boolean) {

    }
}
