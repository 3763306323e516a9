/*
 * Hosts the border-editing screen as a FrameLayout that inflates its own layout and builds five
 * presenters (background, sticker, crop, blur, sticker recycler) bound to this view, plus a header
 * presenter created on first use. show() attaches it to the activity's center view, gives it a
 * plain white background bitmap and takes focus so the back key reaches it. Every background
 * change goes through updateBgBitmap, which passes the same bitmap to four presenters while
 * sticker position saving is switched off for one frame. The switchTo methods pick an editing mode
 * by hiding the other presenters and showing one. Cancelling detaches the view, restores the
 * activity's buttons, clears the SvgHash map and tells presenters to cancel.
 */
package com.torvirex.Camly.ui.edit.view.borders

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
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
import com.torvirex.Camly.ui.edit.view.borders.controlers.BackgroundPresenter
import com.torvirex.Camly.ui.edit.view.borders.controlers.BlurPresenter
import com.torvirex.Camly.ui.edit.view.borders.controlers.CropPresenter
import com.torvirex.Camly.ui.edit.view.borders.controlers.HeaderPresenter
import com.torvirex.Camly.ui.edit.view.borders.controlers.StickerPresenter
import com.torvirex.Camly.ui.edit.view.borders.controlers.StickerRecyclePresenter
import com.torvirex.Camly.ui.edit.view.design.stickersView.OnAddStiker
import com.torvirex.Camly.ui.edit.view.design.stickersView.text.TextModel
import com.torvirex.Camly.ui.edit.view.filter.applay.IBitmapLoadListener
import com.torvirex.Camly.utils.Utils
import com.torvirex.Camly.utils.view.Ressumed
import com.torvirex.Camly.ui.edit.view.design.stickers.SvgHash

/**
 * Acts as the click, resume, bitmap-load and sticker-add callback for its children; the sticker
 * callbacks only forward to stickerPresenter.
 */
class BorderViewFragment : FrameLayout, View.OnClickListener, Ressumed, IBitmapLoadListener, OnAddStiker {

    /**
     * Each constructor runs init, so the layout and presenters exist whether the view is created
     * from code or from XML.
     */
    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    private var activity: EditActivity? = null

    var borderApply: BorderApply? = null
    var imageView: BorderImageView? = null
    var backgroundPresenter: BackgroundPresenter? = null
    var stickerPresenter: StickerPresenter? = null
    var cropPresenter: CropPresenter? = null
    var blurPresenter: BlurPresenter? = null
    var stickerRecyclePresenter: StickerRecyclePresenter? = null
    private var applayView: View? = null
    private var cancelView: View? = null

    private var isClickable_ = true

    /**
     * The layout is inflated before any presenter's initViews or findViewById runs, because those
     * look up child views that exist only after inflation.
     */
    private fun init() {

        LayoutInflater.from(context).inflate(R.layout.view_edit_lights_border, this)
        borderApply = BorderApply(this)

        run{
            backgroundPresenter = BackgroundPresenter().also {
                it.initViews(this)
            }
            stickerPresenter = StickerPresenter().also {
                it.initViews(this)
            }
            cropPresenter = CropPresenter().also {
                it.initViews(this)
            }
            blurPresenter = BlurPresenter().also {
                it.initViews(this)
            }
            stickerRecyclePresenter = StickerRecyclePresenter().also {
                it.initViews(this)
            }
        }

        run {
            // imageView's stickerController is given this view as its baseView.
            imageView = findViewById(R.id.sizeView)
            imageView?.let {
                it.stickerController?.baseView = this
            }
        }

        run {

            cancelView = findViewById(R.id.tool_cancel)
            applayView = findViewById(R.id.tool_applay)

            // The layout must contain tool_applay and tool_cancel, or these `!!` calls throw a
            // NullPointerException.
            applayView!!.setOnClickListener(this)
            cancelView!!.setOnClickListener(this)
        }

    }

    fun setActivity(activity: EditActivity) {
        this.activity = activity
    }


    /**
     * setActivity must come first, since onCancel later uses the activity with `!!`. Focus is
     * requested so that dispatchKeyEvent receives the back key, and the header presenter is
     * created and bound at the end.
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
    }


    /**
     * A back key press (ACTION_DOWN) is consumed and closes the editor; any other key event
     * returns false here.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_BACK) {
            close()
            return true
        }
        return false
    }

    private fun close() {
        onCancel()
    }

    /**
     * Created lazily, so show() or onCancel() builds it on first access.
     */
    val headersPresenter by lazy {
        HeaderPresenter(this)
    }


    override fun onResume() {
        stickerPresenter?.onResume()
    }

    /**
     * Returns true so that touches its children leave unhandled are consumed here and don't pass
     * to views below it in the center view.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return true
    }

    override fun onClick(v: View) {

        // onCancel sets isClickable_ to false, so clicks after closing are ignored.
        if (!isClickable_)
            return

        if (applayView == v) {
            onApplay()
        }

        if (cancelView == v) {
            close()
        }

    }


    fun onApplay() {
        borderApply?.onApply()
    }

    /**
     * Removes itself from its parent, restores the back and share controls, clears the cached SVG
     * map and then lets each presenter undo its work. It requires an activity set through show or
     * setActivity.
     */
    fun onCancel() {
        isClickable_ = false
        if (this.parent is ViewGroup) {
            (this.parent as ViewGroup).removeView(this)
        }
        activity!!.setBackAndShareVisibility(View.VISIBLE)
        SvgHash.getInstance().map.clear()

        run {
            stickerPresenter?.onCancel()
            backgroundPresenter?.onCancel()
            headersPresenter.onCancel()
        }

    }

    /**
     * When the bounds change, sticker position saving is switched off only for the layout pass and
     * then restored; if imageView is null the restore writes false.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (changed) {
            val previousValue = imageView?.saveStickerPosition
            imageView?.saveStickerPosition = false
            super.onLayout(changed, left, top, right, bottom)
            imageView?.saveStickerPosition = previousValue ?: false
        } else {
            super.onLayout(changed, left, top, right, bottom)
        }
    }

    /**
     * A null bitmap does nothing. Otherwise the sticker presenter gets the photo, and the
     * background is reset to a white DEFAULT_BG_SIZE by DEFAULT_BG_SIZE square.
     */
    fun setBitmap(bitmap: Bitmap?) {
        bitmap?.let {

            stickerPresenter?.setBitmap(it)

            // plain white square used as the initial background
            val w = DEFAULT_BG_SIZE
            val b = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888)?.also {
                val canvas = Canvas(it)
                val rText = Rect(0, 0, w, w)
                val paint = Paint()
                paint.color = Color.WHITE
                canvas.drawRect(rText, paint)
            }

            updateBgBitmap(b)

        }
    }

    /**
     * saveStickerPosition holds tempValue while the function runs and until the next frame is
     * about to be drawn. The listener removes itself on its first call, so the restore happens
     * once, and it returns true so that frame is still drawn. For example, true becomes false for
     * the update and is true again at the next pre-draw. Without an imageView the previous value
     * defaults to true.
     */
    fun setSaveStickerPositionForSingleRedraw(tempValue: Boolean, function: () -> Unit) {
        val previousValue = imageView?.saveStickerPosition ?: true
        imageView?.saveStickerPosition = tempValue
        function.invoke()
        // restore the previous value once the next frame is about to be drawn
        imageView?.viewTreeObserver?.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                imageView?.viewTreeObserver?.removeOnPreDrawListener(this)
                imageView?.saveStickerPosition = previousValue
                return true
            }
        })
    }

    /**
     * A null or already recycled bitmap is ignored. Otherwise all four presenters get the same
     * bitmap inside one suppressed redraw.
     */
    fun updateBgBitmap(b: Bitmap?) {
        b?.let { bit ->

            if (bit.isRecycled)
                return

            setSaveStickerPositionForSingleRedraw(false) {
                stickerPresenter?.updateBgBitmap(bit)
                backgroundPresenter?.updateBgBitmap(bit)
                blurPresenter?.updateBgBitmap(bit)
                cropPresenter?.updateBgBitmap(bit)
            }

        }
    }

    override fun addSvgByName(svgName: String, color: Int) {
        stickerPresenter?.addSvgByName(svgName, color)
    }

    override fun addTextSticker(model: TextModel) {
        stickerPresenter?.addTextSticker(model)
    }

    override fun editTextSticker(model: TextModel) {
        stickerPresenter?.editTextSticker(model)
    }

    /**
     * Reloads from the activity's current bitmap; with no activity set, setBitmap gets null and
     * does nothing.
     */
    override fun onBitmapLoadedComplete() {
        setBitmap(activity?.bitmap)
    }

    companion object {
        /**
         * Computed once, when the companion object is first initialized, from the application's
         * maximum image size.
         */
        val DEFAULT_BG_SIZE = Utils.getImageMaxSize(BaseApplication.getInstance())
    }


    /**
     * Blur mode still shows the sticker recycler, unlike crop and background-move mode.
     */
    fun switchToBlur() {
        backgroundPresenter?.hideBackgrounds()
        stickerPresenter?.hideStickers()
        cropPresenter?.hideCrop()
        blurPresenter?.showBlur()
        stickerRecyclePresenter?.showStickersRecycler()
    }

    fun switchToCrop() {
        cropPresenter?.showCrop()
        backgroundPresenter?.hideBackgrounds()
        stickerPresenter?.hideStickers()
        blurPresenter?.hideBlur()
        stickerRecyclePresenter?.hideStickersRecycler()
    }

    fun switchToBgMove() {
        cropPresenter?.showBgMove()
        backgroundPresenter?.hideBackgrounds()
        stickerPresenter?.hideStickers()
        blurPresenter?.hideBlur()
        stickerRecyclePresenter?.hideStickersRecycler()
    }

    fun switchToStickers() {
        cropPresenter?.hideCrop()
        backgroundPresenter?.hideBackgrounds()
        stickerPresenter?.showStickers()
        blurPresenter?.hideBlur()
        stickerRecyclePresenter?.showStickersRecycler()
    }

    /**
     * hideBackgrounds runs before showTextures on the same presenter, so only the texture panel
     * stays visible.
     */
    fun switchToTextures() {
        backgroundPresenter?.hideBackgrounds()
        stickerPresenter?.hideStickers()
        cropPresenter?.hideCrop()
        backgroundPresenter?.showTextures()
        blurPresenter?.hideBlur()
        stickerRecyclePresenter?.showStickersRecycler()
    }

    /**
     * As with textures, all backgrounds are hidden first and then only the color panel is shown.
     */
    fun switchToColors() {
        cropPresenter?.hideCrop()
        backgroundPresenter?.hideBackgrounds()
        stickerPresenter?.hideStickers()
        backgroundPresenter?.showColors()
        blurPresenter?.hideBlur()
        stickerRecyclePresenter?.showStickersRecycler()
    }

}
