/*
 * A color picker panel with a row of preset swatches and a gradient line image. Tapping a swatch
 * selects its fixed color, and touching the line samples the bitmap pixel under the finger. Both
 * routes end in setSelectedColor, which stores the color, marks any matching swatch as selected,
 * fills the preview view and notifies listener. About 500 ms after the panel is attached, it
 * creates a floating pin in the edit activity's centerView so the pin can draw outside the panel,
 * and it removes the pin on detach.
 */
package com.torvirex.Camly.ui.edit.view.adjust.colorLight

import android.annotation.SuppressLint
import android.content.Context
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

import androidx.appcompat.widget.AppCompatImageView

import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.EditActivity
import com.torvirex.Camly.utils.Utils
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.clamp
import com.google.android.material.circularreveal.CircularRevealLinearLayout

@SuppressLint("ClickableViewAccessibility")
class ColorSelectorPanel : FrameLayout, View.OnClickListener {
    private var colorPin: ImageView? = null
    val layoutInflater = LayoutInflater.from(context)
    /**
     * Receives every selected color, including one per move event while dragging on the line. The
     * constructors select white before any caller can assign this, so that first selection is
     * never reported.
     */
    var listener: ((Int) -> Unit)? = null
    var colorSelected = Color.WHITE
        private set
    /**
     * List order sets the swatch order, and the first entry becomes the initial selection.
     */
    val colors = listOf("#FFFFFF", "#FF4D4D", "#5DADE0", "#97398F", "#FFCD00", "#81D381", "#F58021").map { Color.parseColor(it) }
    private val colorViews = colors.map { colorValue ->
        (layoutInflater.inflate(R.layout.view_edit_lights_sun_color_light_color_panel_item, null) as ImageColorSelected).apply {
            color = colorValue
            setOnClickListener { setSelectedColor(colorValue) }
        }
    }

    // Picks the color under the touch point on the gradient line and shows it in a pin above the finger
    private val colorTouchListener = View.OnTouchListener { v, event ->
        val colorView = v as ImageView
        // The cast assumes the line image holds a BitmapDrawable, and any other drawable throws.
        val drawable = colorView.drawable as BitmapDrawable
        val bitmap = drawable.bitmap
        // This clamped x only positions the pin, so the pin stays over the line when the finger
        // drags past either end.
        val x =
            clamp(
                event.x,
                colorView.paddingLeft.toFloat(),
                (colorView.width - colorView.paddingRight).toFloat()
            )
        // Percent uses the raw event.x and can fall outside 0 to 1, and the pixel index below is
        // clamped instead. For example, with width 300 and padding 10 on each side the span is
        // 280, so x 150 gives 0.5, which maps to pixel 100 of a 200-px bitmap, while x -20 gives
        // -0.107, which clamps to pixel 0.
        val percent = (event.x - colorView.paddingLeft) / (colorView.width - colorView.paddingLeft - colorView.paddingRight)
        // Samples the middle row, so only horizontal position matters.
        val color = bitmap.getPixel(
            clamp(percent * bitmap.width, 0f, (bitmap.width - 1).toFloat()).toInt(),
            bitmap.height / 2
        )
        setSelectedColor(color)

        // The pin is shown on every event, and the check at the end hides it again on UP, CANCEL
        // or OUTSIDE after it has been repositioned.
        colorPin?.visibility = View.VISIBLE
        val param = colorPin?.layoutParams as? FrameLayout.LayoutParams

        val cords = IntArray(2)
        v.getLocationInWindow(cords)

        // The view-local x plus the view's window x gives a window x, and subtracting half the pin
        // width centres the pin on the finger. The pin width reads 0 before its first layout.
        param?.leftMargin = x.toInt() + cords[0] - (colorPin?.width ?: 0) / 2
        // Moves the pin up by its own height plus 45 dp so it sits above the finger. The status
        // bar height is removed from the window y.
        param?.topMargin = cords[1] - statusbarHeight - (colorPin?.height
            ?: 0) + colorView.paddingTop - dpToPx(45)

        colorPin?.setImageDrawable(ColorDrawable(color))
        colorPin?.invalidate()
        // Requests a layout on the parent so the changed margins take effect.
        colorPin?.parent?.requestLayout()

        if (event.action == MotionEvent.ACTION_CANCEL
            || event.action == MotionEvent.ACTION_OUTSIDE
            || event.action == MotionEvent.ACTION_UP) {
            colorPin?.visibility = View.GONE
        }
        // Returning true consumes the gesture, so MOVE and UP events keep arriving.
        true
    }

    /**
     * The conversion truncates the fraction toward zero.
     */
    fun dpToPx(value: Float) : Int {
        return Utils.dpToPx(value, context).toInt()
    }
    fun dpToPx(value: Int) : Int {
        return dpToPx(value.toFloat())
    }

    /**
     * Computed once, when the panel is constructed.
     */
    val statusbarHeight = Utils.getStatusBarHeight(context)

    /**
     * All four constructors have the same body, so any change must be made in each of them.
     */
    constructor(context: Context) : super(context) {
        layoutInflater.inflate(R.layout.view_edit_lights_sun_color_light_color_panel, this)
        colorViews.forEach {
            findViewById<CircularRevealLinearLayout>(R.id.colorsListPanel).addView(it, dpToPx(50), dpToPx(50))
        }
        findViewById<AppCompatImageView>(R.id.panelSwitcherToLine).setOnClickListener {
            switchToLinePanel()
        }
        findViewById<AppCompatImageView>(R.id.panelSwitcherToCircles).setOnClickListener {
            switchToCirclesPanel()
        }
        // Selects white through the click handler, which runs while listener is still null.
        colorViews.first().performClick()
        findViewById<AppCompatImageView>(R.id.lineColorView).setOnTouchListener(colorTouchListener)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        layoutInflater.inflate(R.layout.view_edit_lights_sun_color_light_color_panel, this)
        colorViews.forEach {
            findViewById<CircularRevealLinearLayout>(R.id.colorsListPanel).addView(it, dpToPx(50), dpToPx(50))
        }
        findViewById<AppCompatImageView>(R.id.panelSwitcherToLine).setOnClickListener {
            switchToLinePanel()
        }
        findViewById<AppCompatImageView>(R.id.panelSwitcherToCircles).setOnClickListener {
            switchToCirclesPanel()
        }
        colorViews.first().performClick()
        findViewById<AppCompatImageView>(R.id.lineColorView).setOnTouchListener(colorTouchListener)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        layoutInflater.inflate(R.layout.view_edit_lights_sun_color_light_color_panel, this)
        colorViews.forEach {
            findViewById<CircularRevealLinearLayout>(R.id.colorsListPanel).addView(it, dpToPx(50), dpToPx(50))
        }
        findViewById<AppCompatImageView>(R.id.panelSwitcherToLine).setOnClickListener {
            switchToLinePanel()
        }
        findViewById<AppCompatImageView>(R.id.panelSwitcherToCircles).setOnClickListener {
            switchToCirclesPanel()
        }
        colorViews.first().performClick()
        findViewById<AppCompatImageView>(R.id.lineColorView).setOnTouchListener(colorTouchListener)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        layoutInflater.inflate(R.layout.view_edit_lights_sun_color_light_color_panel, this)
        colorViews.forEach {
            findViewById<CircularRevealLinearLayout>(R.id.colorsListPanel).addView(it, dpToPx(50), dpToPx(50))
        }
        findViewById<AppCompatImageView>(R.id.panelSwitcherToLine).setOnClickListener {
            switchToLinePanel()
        }
        findViewById<AppCompatImageView>(R.id.panelSwitcherToCircles).setOnClickListener {
            switchToCirclesPanel()
        }
        colorViews.first().performClick()
        findViewById<AppCompatImageView>(R.id.lineColorView).setOnTouchListener(colorTouchListener)
    }

    /**
     * A disabled panel passes no touches to any child.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (!isEnabled)
            return false

        return super.dispatchTouchEvent(ev)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Until this runs, colorPin is null and the touch listener's pin updates do nothing
        // through the safe calls.
        postDelayed({
            createPinView()
        }, 500)
    }

    override fun onDetachedFromWindow() {
        (Utils.getEditActivity(context) as? EditActivity)?.centerView?.removeView(colorPin)
        super.onDetachedFromWindow()
    }

    /**
     * The touch listener calls this on every touch event, so it must stay cheap.
     */
    internal fun setSelectedColor(color: Int) {
        colorSelected = color
        updateSelection(color)
        findViewById<AppCompatImageView>(R.id.curerntColorView).setImageDrawable(ColorDrawable(color))
        listener?.invoke(color)
    }

    /**
     * Swatches whose color equals the argument are selected and all others are deselected. A color
     * sampled from the line that matches no preset leaves every swatch unselected.
     */
    private fun updateSelection(color:Int = colorSelected) {
        colorViews
            .filter { it.color == color }
            .forEach { it.isSelected = true }
        colorViews
            .filter { it.color != color }
            .forEach { it.isSelected = false }
    }

    /**
     * Only swaps which panel is visible, and the current selection is unchanged.
     */
    fun switchToCirclesPanel() {
        findViewById<CircularRevealLinearLayout>(R.id.panelCircleColors).visibility = View.VISIBLE
        findViewById<CircularRevealLinearLayout>(R.id.panelLineColors).visibility = View.GONE
    }
    fun switchToLinePanel() {
        findViewById<CircularRevealLinearLayout>(R.id.panelCircleColors).visibility = View.GONE
        findViewById<CircularRevealLinearLayout>(R.id.panelLineColors).visibility = View.VISIBLE
    }

    private fun createPinView() {
        colorPin = ImageView(context).also {
            it.setBackgroundResource(R.drawable.edit_tool_masks_text_settings_bar2)
            it.scaleType = ImageView.ScaleType.CENTER_INSIDE
            it.visibility = View.GONE
        }
        // Top-left gravity makes the margins set by the touch listener act as absolute offsets
        // inside centerView.
        val param = FrameLayout.LayoutParams(dpToPx(20), dpToPx(26))
        param.gravity = Gravity.TOP or Gravity.LEFT
        (Utils.getEditActivity(context) as? EditActivity)?.centerView?.addView(colorPin, param)
    }

    override fun onClick(v: View) {
    }
}
