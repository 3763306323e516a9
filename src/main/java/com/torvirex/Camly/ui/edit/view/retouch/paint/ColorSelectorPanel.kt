/*
 * Lets the user pick a paint color either by touching a palette image or through a palette dialog.
 * Each pick is shown on the dialog button and reported to colorChangeListener. All four
 * constructors inflate the same layout, send button clicks to showColorDialog and send palette
 * touches to onPaletteImageTouch. selectedColor is shared by the dialog, setInitialColor and
 * touches. A floating pin, added to the edit activity's centerView half a second after attach and
 * removed on detach, previews the touched color above the finger.
 */
package com.torvirex.Camly.ui.edit.view.retouch.paint

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.view.design.stickersView.ColorPaletteDialog
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.clamp
import com.torvirex.Camly.utils.Utils
import com.torvirex.Camly.utils.get_editActivity

class ColorSelectorPanel : FrameLayout {


    constructor(context: Context) : super(context) {
        LayoutInflater.from(context)?.inflate(R.layout.view_edit_paint_color_panel, this)


        paletteImageView = findViewById(R.id.colorEditorLayout_palette)
        dialogButton = findViewById(R.id.colorEditorLayout_button)
        dialogButton?.setOnClickListener { showColorDialog() }

        paletteImageView?.setOnTouchListener { v, event -> onPaletteImageTouch(v, event) }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context)?.inflate(R.layout.view_edit_paint_color_panel, this)

        paletteImageView = findViewById(R.id.colorEditorLayout_palette)
        dialogButton = findViewById(R.id.colorEditorLayout_button)
        dialogButton?.setOnClickListener { showColorDialog() }

        paletteImageView?.setOnTouchListener { v, event -> onPaletteImageTouch(v, event) }
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context)?.inflate(R.layout.view_edit_paint_color_panel, this)

        paletteImageView = findViewById(R.id.colorEditorLayout_palette)
        dialogButton = findViewById(R.id.colorEditorLayout_button)
        dialogButton?.setOnClickListener { showColorDialog() }

        paletteImageView?.setOnTouchListener { v, event -> onPaletteImageTouch(v, event) }
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        LayoutInflater.from(context)?.inflate(R.layout.view_edit_paint_color_panel, this)

        paletteImageView = findViewById(R.id.colorEditorLayout_palette)
        dialogButton = findViewById(R.id.colorEditorLayout_button)
        dialogButton?.setOnClickListener { showColorDialog() }

        paletteImageView?.setOnTouchListener { v, event -> onPaletteImageTouch(v, event) }
    }


    private val statusbarHeight = Utils.getStatusBarHeight(context)
    private var selectedColor = Color.WHITE
    /**
     * Property initializers run before any secondary constructor body, so these null defaults do
     * not overwrite the views found there.
     */
    private var paletteImageView: ImageView? = null
    private var dialogButton: ImageView? = null
    private var colorPin: ImageView? = null

    var colorChangeListener: ((color: Int) -> Unit)? = null

    fun setInitialColor(color: Int?) {
        // A null color keeps the current selection, which is white if nothing was set.
        if (color == null) return
        selectedColor = color

        // The listener is not invoked here, so setting the initial color only updates the button.
        dialogButton?.setImageDrawable(ColorDrawable(color))
    }

    // ================= PIN VIEW ===========================

    private fun createPinView() {
        // The pin is attached to centerView, not to this panel, so its margins are computed from
        // window positions in onPaletteImageTouch.
        colorPin = ImageView(context)
        colorPin?.let {
            it.setBackgroundResource(R.drawable.edit_tool_masks_text_settings_bar2)
            it.scaleType = ImageView.ScaleType.CENTER_INSIDE
            // The pin stays invisible until the first palette touch.
            it.visibility = View.INVISIBLE

            val lp = FrameLayout.LayoutParams(dpToPx(20), dpToPx(26))
            // Top-left gravity makes the margins set during touches an absolute offset from
            // centerView's corner.
            lp.gravity = Gravity.TOP or Gravity.LEFT

            it.context?.get_editActivity()?.centerView?.addView(colorPin, lp)
        }
    }

    fun dpToPx(dp: Float): Int {
        return Utils.dpToPx(dp, context).toInt()
    }

    fun dpToPx(dp: Int): Int = dpToPx(dp.toFloat())

    fun showColorDialog() {
        object : ColorPaletteDialog(context) {
            override fun updateColor(color: Int) {
                selectedColor = color
                notifyColorChanged(selectedColor)
            }
        }.also {
            it.setColor(selectedColor)
            it.show()
        }


    }

    private fun notifyColorChanged(color: Int) {
        dialogButton?.setImageDrawable(ColorDrawable(color))

        colorChangeListener?.invoke(color)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Until this delay fires, colorPin is null, so touches still pick colors but move no pin.
        this.postDelayed({ createPinView() }, 500)
    }

    override fun onDetachedFromWindow() {
        context?.get_editActivity()?.centerView?.removeView(colorPin)
        super.onDetachedFromWindow()
    }

    // Picks the palette color under the touch and moves the pin above the touch point
    fun onPaletteImageTouch(v: View?, event: MotionEvent?): Boolean {
        var bitmap: Bitmap? = null
        val drawable = (v as? ImageView)?.drawable
        if (drawable is BitmapDrawable)
            bitmap = drawable.bitmap

        if (bitmap != null && event != null) {
            val imageView = v as ImageView
            val clampedX = event.x.clamp(imageView.paddingLeft.toFloat(), imageView.width - paddingRight.toFloat())
            // Maps the touch from the padded content width onto bitmap columns. With paddings of
            // 10, a width of 220, a bitmap 100 wide and x 110, this gives 100 / 200 * 100 = 50.
            val imageX = (event.x - imageView.paddingLeft) / (imageView.width - imageView.paddingLeft - imageView.paddingRight) * bitmap.width

            // Clamping to 0 through width - 1 makes touches in the padding pick the edge columns.
            // Only the middle row is sampled, so vertical position has no effect.
            selectedColor = bitmap.getPixel(imageX.clamp(0F, (bitmap.width - 1).toFloat()).toInt(), bitmap.height / 2)
            notifyColorChanged(selectedColor)

            val paletteRect = IntArray(2)
            paletteImageView?.getLocationInWindow(paletteRect)

            colorPin?.visibility = View.VISIBLE
            var lp = (colorPin?.layoutParams as? FrameLayout.LayoutParams)
            val rect = IntArray(2)
            imageView.getLocationInWindow(rect)
            // Centers the pin horizontally on the clamped touch point, measured in window
            // coordinates.
            lp?.let { it.leftMargin = clampedX.toInt() + rect[0] - (colorPin?.width ?: 0) / 2 }
            // Puts the pin's bottom 45dp above the image content's top, with the status bar height
            // subtracted from the window y.
            lp?.let { it.topMargin = rect[1] - statusbarHeight - (colorPin?.height ?: 0) + imageView.paddingTop - dpToPx(45) }
            colorPin?.setImageDrawable(ColorDrawable(selectedColor))
            colorPin?.layoutParams = lp
            colorPin?.invalidate()


            // Hides the pin when the gesture ends. The next touch makes it visible again.
            if (event.action == MotionEvent.ACTION_CANCEL || event.action == MotionEvent.ACTION_OUTSIDE || event.action == MotionEvent.ACTION_UP)
                colorPin?.visibility = View.GONE


        }

        // Returns true on every event, so the view keeps receiving the move events of the gesture.
        return true
    }


}
