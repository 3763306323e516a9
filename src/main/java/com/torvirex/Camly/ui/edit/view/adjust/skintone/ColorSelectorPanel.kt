/*
 * A skin-tone color picker that offers two modes: a row of preset swatches and a gradient line the
 * user drags across. Both modes lead to setSelectedColor, which stores the color, highlights any
 * matching swatch, shows it in the current-color view and calls listener. While the user drags on
 * the line, a floating pin shows the sampled color above the finger and hides when the gesture
 * ends. The pin is added to the edit activity's centerView shortly after attach and removed on
 * detach, so touch handling tolerates it being null.
 */
package com.torvirex.Camly.ui.edit.view.adjust.skintone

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
import com.torvirex.Camly.ui.edit.view.adjust.colorLight.ImageColorSelected
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.clamp
import com.torvirex.Camly.utils.Utils
import com.google.android.material.circularreveal.CircularRevealLinearLayout

class ColorSelectorPanel @JvmOverloads constructor(
    context: Context?,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes), View.OnClickListener {

    val layoutInflater = LayoutInflater.from(context)

    /**
     * Starts at the first preset, and the init block selects that preset again; listener is still
     * null then, so no callback fires during construction.
     */
    var colorSelected = Color.parseColor("#eed6be")
        private set

    val colors = arrayOf(
        "#eed6be", "#f3d2a9", "#e2bd91", "#e9c49a", "#e2c29c", "#cd9775", "#be997f"
    ).map { Color.parseColor(it) }

    /**
     * One swatch per preset, and each click goes through setSelectedColor; selection is matched by
     * color value, so equal presets would highlight together.
     */
    private val colorViews = colors.map { color ->
        val view = layoutInflater.inflate(
            R.layout.view_edit_lights_sun_color_light_color_panel_item,
            null
        ) as ImageColorSelected
        view.color = color
        view.setOnClickListener {
            setSelectedColor(color)
        }
        view
    }

    var listener: ((Int) -> Unit)? = null

    // Picks the color under the touch point of the color line and moves the pin above it
    private val colorTouchListener = OnTouchListener { v: View?, event: MotionEvent ->
        val imageView = v as ImageView
        val bitmap = (imageView.drawable as BitmapDrawable).bitmap
        // Keeps the pin inside the padded content area; this value only positions the pin, not the
        // sample.
        val clampedX = clamp(event.x, imageView.paddingLeft.toFloat(), (imageView.width - imageView.paddingRight).toFloat())
        val newX = (event.x - imageView.paddingLeft) / (imageView.width - imageView.paddingLeft - imageView.paddingRight)

        val scaledX = clamp(newX * bitmap.width, 0f, (bitmap.width - 1).toFloat()).toInt()
        // Samples the middle row, so only the horizontal position decides the color.
        val newY = bitmap.height / 2
        val pixelColor: Int = bitmap.getPixel(scaledX, newY)
        // Runs on every touch event, so listener is called continuously while dragging.
        setSelectedColor(pixelColor)
        colorPin?.visibility = VISIBLE
        val params = colorPin?.layoutParams as? LayoutParams
        val location = IntArray(2)
        v.getLocationInWindow(location)
        // Uses window coordinates from the line view's location and centers the pin on the clamped
        // touch x.
        params?.leftMargin = clampedX.toInt() + location[0] - (colorPin?.width ?: 0) / 2
        // Places the pin above the line's top edge, corrected for the status bar height and a 45dp
        // gap.
        params?.topMargin = location[1] - statusbarHeight - (colorPin?.height ?: 0) + imageView.paddingTop - this@ColorSelectorPanel.dpToPx(45)
        colorPin?.setImageDrawable(ColorDrawable(pixelColor))
        colorPin?.invalidate()
        colorPin?.parent?.requestLayout()
        // The pin is still updated for the final event, then hidden once the gesture ends.
        if (event.action == MotionEvent.ACTION_CANCEL || event.action == MotionEvent.ACTION_OUTSIDE || event.action == MotionEvent.ACTION_UP) {
            colorPin?.visibility = GONE
        }
        // Consuming the down event keeps move and up events coming to this listener.
        true
    }

    /**
     * Assigned at the end of init and read only during touches, which happen after construction.
     */
    val statusbarHeight: Int

    init {

        layoutInflater.inflate(R.layout.view_edit_lights_sun_skintone_color_panel, this)


        colorViews.forEach {
            findViewById<CircularRevealLinearLayout>(com.torvirex.camlycore.R.id.colorsListPanel)
                .addView(it, dpToPx(50), dpToPx(50))
        }

        findViewById<AppCompatImageView>(com.torvirex.camlycore.R.id.panelSwitcherToLine).setOnClickListener { switchToLinePanel() }
        findViewById<AppCompatImageView>(com.torvirex.camlycore.R.id.panelSwitcherToCircles).setOnClickListener { switchToCirclesPanel() }

        // Goes through the swatch's click handler, so the current-color view shows the first
        // preset.
        colorViews.first().performClick()

        findViewById<AppCompatImageView>(com.torvirex.camlycore.R.id.lineColorView).setOnTouchListener(colorTouchListener)

        statusbarHeight = Utils.getStatusBarHeight(context)
    }

    /**
     * The pin is anchored top-left so that the margins set while dragging position it; if the
     * context is not an EditActivity, the pin is created but never attached.
     */
    private fun createPinView() {
        colorPin = ImageView(context).apply {
            setBackgroundResource(R.drawable.edit_tool_masks_text_settings_bar2)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            visibility = View.GONE
        }

        val params = LayoutParams(dpToPx(20), dpToPx(26)).apply {
            gravity = Gravity.TOP or Gravity.LEFT
        }

        (Utils.getEditActivity(context) as? EditActivity)?.centerView?.addView(colorPin, params)
    }

    internal var colorPin: ImageView? = null


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Until this runs, colorPin is null and drags update only the color, not the pin.
        postDelayed({ createPinView() }, 500)
    }

    override fun onDetachedFromWindow() {
        (Utils.getEditActivity(context) as? EditActivity)?.centerView?.removeView(colorPin)
        super.onDetachedFromWindow()
    }

    internal fun setSelectedColor(color: Int) {
        colorSelected = color
        updateSelection()
        findViewById<AppCompatImageView>(com.torvirex.camlycore.R.id.curerntColorView).setImageDrawable(ColorDrawable(colorSelected))
        listener?.invoke(colorSelected)
    }

    /**
     * Matching swatches are selected and the rest cleared; a line color matching no preset clears
     * them all.
     */
    private fun updateSelection(color: Int = colorSelected) {
        colorViews.filter { it.color == color }.forEach { it.setSelected(true) }
        colorViews.filter { it.color != color }.forEach { it.setSelected(false) }
    }


    override fun onClick(v: View?) {

    }

    fun dpToPx(dp: Float): Int {
        // toInt truncates any fractional pixel.
        return Utils.dpToPx(dp, context).toInt()
    }

    fun dpToPx(dp: Int): Int {
        return dpToPx(dp.toFloat())
    }

    /**
     * The circle and line panels are shown one at a time; each switch hides the other.
     */
    fun switchToCirclesPanel() {
        findViewById<CircularRevealLinearLayout>(com.torvirex.camlycore.R.id.panelCircleColors).visibility = VISIBLE
        findViewById<CircularRevealLinearLayout>(com.torvirex.camlycore.R.id.panelLineColors).visibility = GONE
    }

    fun switchToLinePanel() {
        findViewById<CircularRevealLinearLayout>(com.torvirex.camlycore.R.id.panelCircleColors).visibility = GONE
        findViewById<CircularRevealLinearLayout>(com.torvirex.camlycore.R.id.panelLineColors).visibility = VISIBLE
    }
}
