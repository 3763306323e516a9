/*
 * Provides a color picker with two panels: a row of fixed palette swatches, and a line image whose
 * pixels are sampled by dragging across it, with a floating pin that previews the sampled color.
 * Every choice goes through setSelectedColor, whether it comes from a swatch click, a touch on the
 * line or a panel switch. That method stores the color, marks the matching swatch, updates the
 * current color view and notifies listener. The last palette color and the last line color are
 * kept apart, so switching panels restores each one. The pin is created in the edit activity's
 * center view shortly after attach and removed on detach.
 */
package com.torvirex.Camly.ui.edit.view.doubleExposure.views

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView

import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.view.adjust.colorLight.ImageColorSelected
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.clamp
import com.torvirex.Camly.utils.Utils
import com.google.android.material.circularreveal.CircularRevealLinearLayout

open class ColorSelectorPanel : FrameLayout, View.OnClickListener {

    val layoutInflater = LayoutInflater.from(context)
    /**
     * Starts as the first palette entry; only setSelectedColor writes it.
     */
    var colorSelected = Color.parseColor("#FEFFFFFF")
        private set

    private var colorPin: ImageView? = null
    /**
     * Written by updateSelection and reapplied by switchToLinePanel and switchToCirclesPanel.
     */
    var lastLineColor: Int? = null
    var lastCircleColor: Int? = null

    // Picks the color under the touch from the line bitmap and shows a pin with it above the finger
    private val colorTouchListener = OnTouchListener { v, event ->
        val imageView = v as ImageView
        // The line view's drawable must be a BitmapDrawable, or this cast throws.
        val bitmap = (imageView.drawable as BitmapDrawable).bitmap
        val xInView =
            clamp(event.x, imageView.paddingLeft.toFloat(), (imageView.width - imageView.paddingRight).toFloat())
        // This is the fraction of the content width measured from the left padding, and it is not
        // clamped, so the bitmap index below is. Example: width 300, paddings 10 and x 160 give
        // 150 / 280 ≈ 0.536, which is column 53 of a 100-pixel-wide bitmap.
        val curValUnscaled =
            (event.x - imageView.paddingLeft) / (imageView.width - imageView.paddingLeft - imageView.paddingRight)
        val bitMapWidthScaled = bitmap.width
        val bitmapX =
            clamp(curValUnscaled * bitMapWidthScaled, 0f, (bitMapWidthScaled - 1).toFloat()).toInt()
        // Samples the middle row of the bitmap.
        val pixelC = bitmap.getPixel(bitmapX, bitmap.height / 2)
        // Runs on every touch event, so listener fires on each move, not just on release.
        setSelectedColor(pixelC)

        colorPin?.visibility = View.VISIBLE
        val lp = colorPin?.layoutParams as? FrameLayout.LayoutParams
        val loc = IntArray(2)
        v.getLocationInWindow(loc)
        // Centers the pin horizontally over the clamped touch point, using window coordinates.
        lp?.leftMargin = xInView.toInt() + loc[0] - (colorPin?.width ?: 0) / 2
        // Puts the pin's bottom 45dp above the top of the strip's content, taking the status bar
        // height off the window y.
        lp?.topMargin = loc[1] - statusbarHeight - (colorPin?.height
            ?: 0) + imageView.paddingTop - dpToPx(45)

        colorPin?.setImageDrawable(ColorDrawable(pixelC))
        colorPin?.invalidate()
        // The new margins only take effect after the parent lays out again.
        colorPin?.parent?.requestLayout()

        // On release or cancel the pin is hidden, but the color picked on that same event stays
        // selected.
        if (event.action == MotionEvent.ACTION_CANCEL
            || event.action == MotionEvent.ACTION_OUTSIDE
            || event.action == MotionEvent.ACTION_UP
        ) {
            colorPin?.visibility = View.GONE
        }
        // Returning true consumes the down event, so move events keep arriving.
        return@OnTouchListener true
    }

    val statusbarHeight = Utils.getStatusBarHeight(context)

    private fun createPinView() {
        colorPin = ImageView(context)
        colorPin?.setBackgroundResource(R.drawable.edit_tool_masks_text_settings_bar2)
        colorPin?.scaleType = ImageView.ScaleType.CENTER_INSIDE
        colorPin?.visibility = View.GONE
        // Top-left gravity makes the margins set in the touch listener act as offsets from the
        // center view's corner.
        val layoutParams = LayoutParams(dpToPx(20), dpToPx(26))
        layoutParams.gravity = Gravity.TOP or Gravity.LEFT
        val activity = Utils.getEditActivity(colorPin?.context)
        // If no edit activity or center view is found, the pin is never attached and stays off
        // screen.
        activity?.centerView?.addView(colorPin, layoutParams)
    }

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    )

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context, attrs, defStyleAttr, defStyleRes
    )

    /**
     * Because updateSelection runs first, the color is already filed into lastCircleColor or
     * lastLineColor before listener is called.
     */
    internal fun setSelectedColor(colorsSelected: Int) {
        colorSelected = colorsSelected
        updateSelection(colorsSelected)
        // curerntColorView must be in the inflated layout; init only triggers this path after
        // inflating it.
        findViewById<AppCompatImageView>(R.id.curerntColorView).setImageDrawable(
            ColorDrawable(
                colorsSelected
            )
        )
        listener?.invoke(colorsSelected)
    }

    var listener: ((color: Int) -> Unit)? = null

    /**
     * Built during construction, before the init block, so the open getColors runs before any
     * subclass constructor body. Each item selects its own color when clicked.
     */
    private val colorViews: List<ImageColorSelected> = getColors().map { color ->
        (layoutInflater.inflate(
            R.layout.view_edit_double_exposure_color_panel_item,
            null
        ) as ImageColorSelected).apply {
            setColor(color)
            setOnClickListener { _ ->
                setSelectedColor(color)
            }
        }
    }

    private fun updateSelection(color: Int = colorSelected) {
        // Compares whole ARGB ints, so a line color equal to a palette entry also selects that
        // swatch and is stored as lastCircleColor.
        colorViews.filter { it.color == color }.forEach { it.isSelected = true }
        colorViews.filter { it.color != color }.forEach { it.isSelected = false }

        // Palette colors are remembered for the circles panel, any other color for the line panel
        if (colorViews.any { it.color == color }) {
            lastCircleColor = color
        } else {
            lastLineColor = color
        }
    }

    init {
        layoutInflater.inflate(R.layout.view_edit_lights_double_exposure_color_panel, this)

        colorViews.forEach {
            findViewById<CircularRevealLinearLayout>(R.id.colorsListPanel).addView(
                it,
                dpToPx(50),
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        findViewById<AppCompatImageView>(R.id.panelSwitcherToLine).setOnClickListener {
            switchToLinePanel()
        }
        findViewById<AppCompatImageView>(R.id.panelSwitcherToCircles).setOnClickListener {
            switchToCirclesPanel()
        }

        // Selects the first palette color, which also sets lastCircleColor. listener is still null
        // here, so no callback fires. This throws if getColors returns an empty list.
        colorViews.first().performClick()
        findViewById<AppCompatImageView>(R.id.lineColorView)
            .setOnTouchListener(colorTouchListener)

        // Set after the click above, so the line panel starts with the same color as the palette.
        lastLineColor = Color.parseColor("#FEFFFFFF")
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Until this runs 500 ms after attach, colorPin is null and the touch listener's pin
        // updates do nothing.
        postDelayed({
            createPinView()
        }, 500)
    }

    override fun onDetachedFromWindow() {
        val activity = Utils.getEditActivity(context)
        // Takes the pin out of the activity's view so it does not remain there after this panel
        // leaves the window.
        activity?.centerView?.removeView(colorPin)
        super.onDetachedFromWindow()
    }

    /**
     * Subclasses can supply another palette, but it must hold at least one color because init
     * clicks the first one.
     */
    open fun getColors(): List<Int> {
        return listOf(
            "#FEFFFFFF",
            "#FEBFBFBF",
            "#FE747373",
            "#FE272727",
            "#FEEFA9A7",
            "#FED39D8A",
            "#FED19E7A",
            "#FEF7CF98",
            "#FEFFF3B1",
            "#FEFDF494",
            "#FEC1EA9D",
            "#FE9FE29E",
            "#FE91E0C6",
            "#FEA0CFEB",
            "#FEA0B4E6",
            "#FE7B9EDE",
            "#FED6B1E8",
            "#FECD93EA",
            "#FEE279F5",
            "#FEF4B8E0",
            "#FEEFA5DA",
            "#FEF887D7"
        ).map { Color.parseColor(it) }
    }

    override fun onClick(v: View?) {}

    /**
     * The converted pixel value is truncated toward zero.
     */
    fun dpToPx(dp: Float): Int = Utils.dpToPx(dp, context).toInt()
    fun dpToPx(dp: Int): Int = dpToPx(dp.toFloat())

    fun switchToCirclesPanel() {
        findViewById<CircularRevealLinearLayout>(R.id.panelCircleColors).visibility = View.VISIBLE
        findViewById<CircularRevealLinearLayout>(R.id.panelLineColors).visibility = View.GONE
        // Reapplying the remembered color also notifies listener.
        lastCircleColor?.let { setSelectedColor(it) }
    }

    fun switchToLinePanel() {
        findViewById<CircularRevealLinearLayout>(R.id.panelCircleColors).visibility = View.GONE
        findViewById<CircularRevealLinearLayout>(R.id.panelLineColors).visibility = View.VISIBLE
        // As with the circles panel, this fires listener with the restored line color.
        lastLineColor?.let { setSelectedColor(it) }
    }
}
