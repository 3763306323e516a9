/*
 * A full-screen editor panel for the double-exposure tool, built on a FrameLayout. show() attaches
 * it to the activity's center view, builds a white square background and passes the loaded photo
 * to the sticker presenter. init() inflates the layout and creates one presenter per tool panel,
 * and the switchTo* methods hide the other panels and show the chosen tool's. Background changes
 * go through updateBgBitmap, which turns off sticker position saving for one redraw. Apply runs
 * DoubleExposureApply once the subscription banner allows it, while cancel or back detaches the
 * view and resets the presenters and the shared SvgHash map.
 */
package com.torvirex.Camly.ui.edit.view.doubleExposure

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout

import com.torvirex.Camly.BaseApplication
import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.EditActivity
import com.torvirex.Camly.ui.edit.view.design.safe
import com.torvirex.Camly.ui.edit.view.design.stickers.SvgHash
import com.torvirex.Camly.ui.edit.view.design.stickersView.OnAddStiker
import com.torvirex.Camly.ui.edit.view.design.stickersView.text.TextModel
import com.torvirex.Camly.ui.edit.view.doubleExposure.controlers.AlphaPresenter
import com.torvirex.Camly.ui.edit.view.doubleExposure.controlers.BackgroundPresenter
import com.torvirex.Camly.ui.edit.view.doubleExposure.controlers.BlendPresenter
import com.torvirex.Camly.ui.edit.view.doubleExposure.controlers.CropPresenter
import com.torvirex.Camly.ui.edit.view.doubleExposure.controlers.HeaderPresenter
import com.torvirex.Camly.ui.edit.view.doubleExposure.controlers.PaintPresenter
import com.torvirex.Camly.ui.edit.view.doubleExposure.controlers.StickerPresenter
import com.torvirex.Camly.ui.edit.view.doubleExposure.controlers.StickerRecyclePresenter
import com.torvirex.Camly.ui.edit.view.doubleExposure.controlers.UndoRedoPresenter
import com.torvirex.Camly.ui.edit.view.filter.applay.IBitmapLoadListener
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.SubscriptionBanner
import com.torvirex.Camly.utils.Utils
import com.torvirex.Camly.utils.view.Ressumed
import kotlin.math.min

class DoubleExposureViewFragment : FrameLayout, View.OnClickListener, Ressumed, IBitmapLoadListener, OnAddStiker {
    /**
     * Set by setActivity or show; onCancel dereferences it with !!, so show must run before any
     * cancel.
     */
    private var activity: EditActivity? = null
    var backgroundPresenter: BackgroundPresenter? = null
    var paintPresenter: PaintPresenter? = null
    var imageView: DoubleExposureImageView? = null
    var stickerPresenter: StickerPresenter? = null
    var blendPresenter: BlendPresenter? = null
    var alphaPresenter: AlphaPresenter? = null
    var cropPresenter: CropPresenter? = null
    var stickerRecyclePresenter: StickerRecyclePresenter? = null
    private var cancelView: View? = null
    private var applayView: View? = null
    var subscriptionBanner: SubscriptionBanner? = null
    var doubleExposureApply: DoubleExposureApply? = null
    /**
     * Cleared by onCancel so that clicks queued after the view is detached are ignored; no method
     * here sets it back to true.
     */
    private var isClickable_ = true

    /**
     * Built on first access; its views are bound in show(), not in init().
     */
    val headersPresenter by lazy { HeaderPresenter(this) }
    val undoRedoPresenter by lazy { UndoRedoPresenter() }

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    private fun close() {
        onCancel()
    }

    private fun init() {
        // Inflates into this view, so this must run before every findViewById below.
        LayoutInflater.from(context).inflate(R.layout.view_edit_lights_double_exposure, this)

        subscriptionBanner = SubscriptionBanner()
        subscriptionBanner?.show(findViewById(R.id.size_center))

        // bringToFront moves the layers list to the end of the child order, so it draws above its
        // siblings and gets touches first.
        findViewById<View>(R.id.layersRecyclerViewLayout).bringToFront()

        doubleExposureApply = DoubleExposureApply(this)

        this.backgroundPresenter = BackgroundPresenter().apply { initViews(this@DoubleExposureViewFragment) }
        this.stickerPresenter = StickerPresenter().apply { initViews(this@DoubleExposureViewFragment) }
        this.cropPresenter = CropPresenter().apply { initViews(this@DoubleExposureViewFragment) }
        this.stickerRecyclePresenter = StickerRecyclePresenter().apply { initViews(this@DoubleExposureViewFragment) }

        this.imageView = findViewById(R.id.sizeView)

        // Gives the image view's sticker controller a back-reference to this panel.
        imageView?.stickerController?.baseView = this

        // When the flag is false, these three presenters stay null and every ?. call on them in
        // the switchTo* methods and updateBgBitmap does nothing.
        if (IS_BLENDS_FEATURE_ENABLE) {
            this.blendPresenter = BlendPresenter().apply { initViews(this@DoubleExposureViewFragment) }
            this.alphaPresenter = AlphaPresenter().apply { initViews(this@DoubleExposureViewFragment) }
            this.paintPresenter = PaintPresenter().apply { initViews(this@DoubleExposureViewFragment) }
        }

        cancelView = findViewById(R.id.tool_cancel)
        applayView = findViewById(R.id.tool_applay)
        // Throws if the inflated layout lacks either id.
        applayView!!.setOnClickListener(this)
        cancelView!!.setOnClickListener(this)
    }

    override fun addSvgByName(svgName: String, color: Int) {
        stickerPresenter?.addSvgByName(svgName, color)
    }

    override fun addTextSticker(model: TextModel) {
        stickerPresenter?.addTextSticker(model)
    }

    /**
     * Back key-down closes the panel and consumes the event. Every other key event returns false
     * without calling super, so it is not passed on to child views. show() requests focus so that
     * this view receives the key events.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_BACK) {
            close()
            return true
        }
        return false
    }

    override fun editTextSticker(model: TextModel) {
        stickerPresenter?.editTextSticker(model)
    }

    fun onApplay() {
        // Only an explicit false stops the apply; a null banner gives null, which is not false, so
        // the apply goes ahead.
        if (subscriptionBanner?.checkForApply(applayView) == false) return
        doubleExposureApply?.onApply()
    }

    override fun onBitmapLoadedComplete() {
        // A null activity gives setBitmap(null), which changes nothing.
        setBitmap(activity?.bitmap)
    }
    fun onCancel() {
        // Clicks are disabled before teardown. The back/share buttons hidden by show are restored,
        // and the global SvgHash cache is cleared before the presenters reset.
        isClickable_ = false
        if (parent is ViewGroup) {
            (parent as ViewGroup).removeView(this)
        }
        subscriptionBanner?.hide()
        // Throws if neither setActivity nor show was called first.
        activity!!.setBackAndShareVisibility(View.VISIBLE)
        SvgHash.getInstance().map.clear()
        stickerPresenter?.onCancel()
        backgroundPresenter?.onCancel()
        headersPresenter.onCancel()
    }

    override fun onClick(v: View) {
        // Both checks run in turn; a single view matches at most one of them.
        if (!isClickable_) return;

        if (applayView == v) {
            onApplay()
        }

        if (cancelView == v) {
            close()
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // During a layout pass caused by a size change, sticker positions are not saved, and the
        // earlier flag is restored afterwards. If imageView is null, the restored value falls back
        // to false.
        if (changed) {
            val previousState = imageView?.saveStickerPosition
            imageView?.saveStickerPosition = false
            super.onLayout(changed, l, t, r, b)
            imageView?.saveStickerPosition = previousState ?: false
        } else {
            super.onLayout(changed, l, t, r, b)
        }
    }

    override fun onResume() {
        stickerPresenter?.onResume()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Consumes every touch so that it never reaches the views behind this panel in the center
        // view.
        return true
    }

    fun setActivity(activity: EditActivity) {
        this.activity = activity
    }

    fun setBitmap(bitmap: Bitmap?) {
        // A null bitmap leaves everything as it was. Otherwise a new DEFAULT_BG_SIZE square
        // becomes the background, and the loaded bitmap itself goes only to the sticker presenter.
        if (bitmap != null) {
            val originBitmap: Bitmap? = Bitmap.createBitmap(DEFAULT_BG_SIZE,
                    DEFAULT_BG_SIZE,
                    Bitmap.Config.ARGB_8888
            )

            if (originBitmap != null) {
                val canvas = Canvas(originBitmap)
                val bounds = Rect(0, 0, DEFAULT_BG_SIZE, DEFAULT_BG_SIZE)
                val paint = Paint()
                // Paint fills by default, so this rectangle paints the whole bitmap white.
                paint.color = Color.WHITE
                canvas.drawRect(bounds, paint)
            }

            updateBgBitmap(originBitmap)

            stickerPresenter?.setBitmap(bitmap)
        }
    }

    /**
     * The flag holds tempValue while function runs synchronously and through the layout that
     * follows. A one-shot pre-draw listener then restores the old value just before the next
     * frame. If imageView is null, the backup defaults to true.
     */
    fun setSaveStickerPositionForSingleRedraw(tempValue: Boolean, function: () -> Unit) {
        val saveStickerPositionBackup = imageView?.saveStickerPosition ?: true
        imageView?.saveStickerPosition = tempValue
        function()
        val viewTreeObserver = imageView?.viewTreeObserver
        viewTreeObserver?.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // The listener removes itself so that the restore happens only once.
                imageView?.viewTreeObserver?.removeOnPreDrawListener(this)
                imageView?.saveStickerPosition = saveStickerPositionBackup
                // Returning true lets the pending frame draw.
                return true
            }
        })
    }

    /**
     * The bitmap is set before the view joins the hierarchy. Focus is requested so that
     * dispatchKeyEvent sees the back key. The header and undo/redo presenters are bound last,
     * after attachment.
     */
    fun show(activity: EditActivity) {
        setActivity(activity)
        setBitmap(activity.bitmap)
        activity.centerView.addView(this)
        activity.setBackAndShareVisibility(View.GONE)

        isFocusable = true
        isFocusableInTouchMode = true
        requestFocus()

        headersPresenter.initViews(this)
        undoRedoPresenter.initViews(this)
    }

    fun showAddImageDialog() {
        safe {
            val dialog = Dialog(context)

            val contentView: View =
                LayoutInflater.from(dialog.context)
                    .inflate(R.layout.double_exposure_dialog,
                        null,
                        false
                    )

            // This button opens the PNG sticker chooser and then dismisses the dialog.
            contentView.findViewById<View>(R.id.ac_frame_button)
                .setOnClickListener {
                    stickerPresenter?.showPngStickerChoicer()
                    safe { dialog.dismiss() }
                }

            // A transparent window background leaves only the content layout's own drawing
            // visible.
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.setContentView(contentView)
            dialog.show()
        }
    }

    /**
     * Each switchTo* method hides the other tool panels before showing its own, so the show call
     * is never undone by a later hide in the same method.
     */
    fun switchToAlpha() {
        paintPresenter?.hidePaint()
        alphaPresenter?.showAlpha()
        blendPresenter?.hideBlends()
        backgroundPresenter?.hideBackgrounds()
        stickerPresenter?.hideStickers()
        cropPresenter?.hideCrop()
        stickerRecyclePresenter?.showStickersRecycler()
    }

    fun switchToBgMove() {
        paintPresenter?.hidePaint()
        alphaPresenter?.hideAlpha()
        blendPresenter?.hideBlends()
        cropPresenter?.showBgMove()
        backgroundPresenter?.hideBackgrounds()
        stickerPresenter?.hideStickers()
        stickerRecyclePresenter?.hideStickersRecycler()
    }

    fun switchToBlend() {
        paintPresenter?.hidePaint()
        alphaPresenter?.hideAlpha()
        blendPresenter?.showBlends()
        backgroundPresenter?.hideBackgrounds()
        stickerPresenter?.hideStickers()
        cropPresenter?.hideCrop()
        stickerRecyclePresenter?.showStickersRecycler()
    }

    /**
     * Blur shows no panel of its own; it hides every tool panel and keeps only the sticker list
     * visible.
     */
    fun switchToBlur() {
        paintPresenter?.hidePaint()
        alphaPresenter?.hideAlpha()
        blendPresenter?.hideBlends()
        backgroundPresenter?.hideBackgrounds()
        stickerPresenter?.hideStickers()
        cropPresenter?.hideCrop()
        stickerRecyclePresenter?.showStickersRecycler()
    }

    /**
     * The backgrounds are hidden first, and then only the colors part is shown again through the
     * same presenter.
     */
    fun switchToColors() {
        paintPresenter?.hidePaint()
        alphaPresenter?.hideAlpha()
        blendPresenter?.hideBlends()
        cropPresenter?.hideCrop()
        backgroundPresenter?.hideBackgrounds()
        stickerPresenter?.hideStickers()
        backgroundPresenter?.showColors()
        stickerRecyclePresenter?.showStickersRecycler()
    }

    /**
     * Crop and background move are the only modes that also hide the sticker list.
     */
    fun switchToCrop() {
        paintPresenter?.hidePaint()
        alphaPresenter?.hideAlpha()
        blendPresenter?.hideBlends()
        cropPresenter?.showCrop()
        backgroundPresenter?.hideBackgrounds()
        stickerPresenter?.hideStickers()
        stickerRecyclePresenter?.hideStickersRecycler()
    }

    /**
     * Paint is shown last, after the other panels are hidden.
     */
    fun switchToPaint() {
        alphaPresenter?.hideAlpha()
        blendPresenter?.hideBlends()
        backgroundPresenter?.hideBackgrounds()
        stickerPresenter?.hideStickers()
        cropPresenter?.hideCrop()
        stickerRecyclePresenter?.showStickersRecycler()
        paintPresenter?.showPaint()
    }

    fun switchToStickers() {
        paintPresenter?.hidePaint()
        alphaPresenter?.hideAlpha()
        blendPresenter?.hideBlends()
        cropPresenter?.hideCrop()
        backgroundPresenter?.hideBackgrounds()
        stickerPresenter?.showStickers()
        stickerRecyclePresenter?.showStickersRecycler()
    }

    fun switchToTextures() {
        paintPresenter?.hidePaint()
        alphaPresenter?.hideAlpha()
        blendPresenter?.hideBlends()
        backgroundPresenter?.hideBackgrounds()
        stickerPresenter?.hideStickers()
        cropPresenter?.hideCrop()
        // Same hide-then-show pattern as switchToColors, but for textures.
        backgroundPresenter?.showTextures()
        stickerRecyclePresenter?.showStickersRecycler()
    }

    fun updateBgBitmap(bitmap: Bitmap?) {
        // Recycled bitmaps are skipped because drawing one throws.
        if (bitmap != null && !bitmap.isRecycled) {
            // The redraw triggered by the new background does not save sticker positions.
            setSaveStickerPositionForSingleRedraw(false) {
                stickerPresenter?.updateBgBitmap(bitmap)
                backgroundPresenter?.updateBgBitmap(bitmap)
                cropPresenter?.updateBgBitmap(bitmap)
                blendPresenter?.updateBgBitmap(bitmap)
            }
        }
    }

    companion object {
        /**
         * Each size is capped by the device's maximum image size. For example, with a maximum of
         * 800 the background is 800, the sticker size 600 and the mask size 300. These values are
         * computed once, on first use of the companion.
         */
        val DEFAULT_BG_SIZE = min(1000, Utils.getImageMaxSize(BaseApplication.getInstance()))
        val DEFAULT_STICKER_SIZE = min(600, Utils.getImageMaxSize(BaseApplication.getInstance()))
        val DEFAULT_STICKER_FAST_MASK_SIZE = min(300, Utils.getImageMaxSize(BaseApplication.getInstance()))
        /**
         * Mutable, but read only in init(), so a change affects only panels constructed
         * afterwards.
         */
        var IS_BLENDS_FEATURE_ENABLE = true
    }
}
