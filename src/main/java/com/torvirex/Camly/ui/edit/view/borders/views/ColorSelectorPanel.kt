/*
 * A color picker panel with a fixed grid of swatches and a second panel holding a line image whose
 * pixels can be sampled by dragging. Either path goes through setSelectedColor, which stores the
 * color, marks the matching swatches, updates the current-color preview and calls listener. Each
 * panel remembers its own last color, and switching panels reapplies that color. While dragging on
 * the line, a floating pin added to the edit activity's center view shows the sampled color; the
 * pin exists only from 500 ms after attach until detach.
 */
package com.torvirex.Camly.ui.edit.view.borders.views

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
import com.torvirex.Camly.ui.edit.view.adjust.colorLight.ImageColorSelected
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.clamp
import com.torvirex.Camly.utils.Utils
import com.google.android.material.circularreveal.CircularRevealLinearLayout

@SuppressLint("ClickableViewAccessibility", "ViewConstructor")
open class ColorSelectorPanel @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes), View.OnClickListener {
    /**
     * updateSelection writes lastCircleColor when a picked color matches some swatch, and
     * lastLineColor otherwise.
     */
    var lastCircleColor: Int? = null
    var lastLineColor: Int? = null
    val layoutInflater: LayoutInflater = LayoutInflater.from(getContext())
    private lateinit var colorViews: List<ImageColorSelected>
    var colorSelected: Int = Color.parseColor("#FEFFFFFF")
        private set
    private var colorPin: ImageView? = null
    /**
     * Subtracted from window y coordinates when placing the pin.
     */
    val statusbarHeight: Int
    var listener: ((Int) -> Unit)? = null

    private fun createPinView() {
        colorPin = ImageView(context)
        colorPin?.apply {
            setBackgroundResource(R.drawable.edit_tool_masks_text_settings_bar2)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            visibility = GONE

            // The pin is 20 by 26 dp, and top-left gravity lets its margins act as absolute x and
            // y.
            val layoutParams = LayoutParams(dpToPx(20), dpToPx(26))
			layoutParams.gravity = Gravity.TOP or Gravity.LEFT

           (Utils.getEditActivity(context) as? EditActivity)?.centerView?.let {
				it.addView(colorPin, layoutParams)
			}
        }
    }

    // Picks the color under the finger from the line bitmap and shows a pin above it while dragging
    private val colorTouchListener = OnTouchListener { v, event ->
        val colorDrawable = (v as ImageView).drawable as BitmapDrawable
        val bitmap = colorDrawable.bitmap

        // posX is used only to place the pin, so the pin stays over the line when the finger moves
        // past its ends.
        val posX = clamp(event.x, v.paddingLeft.toFloat(), (v.width - paddingRight).toFloat())
        // This is a fraction of the content width: with padding 10 and width 220, x = 110 gives
        // 100 / 200 = 0.5.
        val position = (event.x - v.paddingLeft) / (v.width - v.paddingLeft - v.paddingRight)
        // The pixel x is clamped to the bitmap, so 0.5 on a 400 px bitmap reads column 200, and
        // the middle row is always sampled.
        val colorSelected = bitmap.getPixel(clamp(position * bitmap.width, 0f, (bitmap.width - 1).toFloat()).toInt(), bitmap.height / 2)
        setSelectedColor(colorSelected)
		
		colorPin?.visibility = View.VISIBLE
		val lp = colorPin?.layoutParams as? LayoutParams
		val pos = intArrayOf(0,0)
		v.getLocationInWindow(pos)
		// Centres the pin horizontally on the finger, in window coordinates.
		lp?.leftMargin = posX.toInt()+pos[0]- (colorPin?.width ?:0) /2
		// Lifts the pin above the line by its own height plus 45 dp.
		lp?.topMargin = pos[1]  - statusbarHeight - (colorPin?.height ?:0) + v.paddingTop - dpToPx(45)

		colorPin?.setImageDrawable(ColorDrawable(colorSelected))
		colorPin?.invalidate()
		// The new margins only take effect after the parent lays out again.
		colorPin?.parent?.requestLayout()
		if (event.action == MotionEvent.ACTION_CANCEL || event.action == MotionEvent.ACTION_OUTSIDE || event.action == MotionEvent.ACTION_UP)
			colorPin?.visibility = View.GONE
		
        // Returning true consumes ACTION_DOWN, so the later move and up events still arrive here.
        true
    }

    init {
        // One swatch is inflated per getColors entry, which subclasses may override, and a click
        // selects that swatch's color.
        colorViews = getColors().map { color ->
            return@map (layoutInflater.inflate(R.layout.view_edit_lights_sun_color_light_color_panel_item, null) as ImageColorSelected).apply {
                setColor(color)
                setOnClickListener { setSelectedColor(color) }
            }
        }

        layoutInflater.inflate(R.layout.view_edit_lights_border_color_panel, this)
        colorViews.forEach { item ->
            findViewById<CircularRevealLinearLayout>(com.torvirex.camlycore.R.id.colorsListPanel).addView(item, dpToPx(50), dpToPx(50))
        }
		findViewById<AppCompatImageView>(com.torvirex.camlycore.R.id.panelSwitcherToLine).setOnClickListener {  switchToLinePanel() }
		findViewById<AppCompatImageView>(com.torvirex.camlycore.R.id.panelSwitcherToCircles).setOnClickListener {  switchToCirclesPanel() }
        // Selects the first swatch and sets lastCircleColor; listener is still null during
        // construction, so nobody is notified.
        colorViews.first().performClick()

        findViewById<AppCompatImageView>(com.torvirex.camlycore.R.id.lineColorView).setOnTouchListener(colorTouchListener)
        lastLineColor = Color.parseColor("#FEFFFFFF")
    	statusbarHeight = Utils.getStatusBarHeight(context)
    }

    private fun setSelectedColor(color: Int) {
        colorSelected = color

        updateSelection(color)

        findViewById<AppCompatImageView>(com.torvirex.camlycore.R.id.curerntColorView).setImageDrawable(ColorDrawable(color))
        listener?.invoke(color)
    }

    private fun updateSelection(color: Int = colorSelected) {
        // Swatches are matched by exact color int, so duplicate colors are all marked selected.
        val selected = colorViews.filter { it.getColor() == color }
        selected.forEach { it.setSelected(true) }

        colorViews.filter { it.getColor() != color }.forEach { it.setSelected(false) }

        // A color with no matching swatch is treated as a line color.
        if (colorViews.filter { it.getColor() == color }.isNotEmpty())
            lastCircleColor = color
        else
            lastLineColor = color
    }

    /**
     * The pixel result is truncated toward zero by toInt.
     */
    fun dpToPx(dp: Float): Int {
        return Utils.dpToPx(dp, context).toInt()
    }
    fun dpToPx(dp: Int): Int {
        return dpToPx(dp.toFloat())
    }
    open fun getColors(): List<Int> {
        return arrayOf(
                "#FEFFFFFF", "#FEBFBFBF", "#FE747373", "#FE272727",
                "#FEEFA9A7", "#FED39D8A", "#FED19E7A", "#FEF7CF98",
                "#FEFFF3B1", "#FEFDF494", "#FEC1EA9D", "#FE9FE29E",
                "#FE91E0C6", "#FEA0CFEB", "#FEA0B4E6", "#FE7B9EDE",
                "#FED6B1E8", "#FECD93EA", "#FEE279F5", "#FEF4B8E0",
                "#FEEFA5DA", "#FEF887D7"
        ).map { Color.parseColor(it) }
    }

    override fun onClick(v: View?) {
    }
	
	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		
		// Until this delayed call runs, colorPin is null and drags show no pin.
		postDelayed({ this@ColorSelectorPanel.createPinView() }, 500)
	}
	override fun onDetachedFromWindow() {
		// Removes the pin from the activity's view, which this panel does not own.
		Utils.getEditActivity(context)?.centerView?.removeView(colorPin)
		super.onDetachedFromWindow()
	}
fun switchToCirclesPanel() {
		// Shows the swatch grid and reapplies lastCircleColor, which also calls listener.
		findViewById<CircularRevealLinearLayout>(com.torvirex.camlycore.R.id.panelCircleColors).visibility = View.VISIBLE
		findViewById<CircularRevealLinearLayout>(com.torvirex.camlycore.R.id.panelLineColors).visibility = View.GONE

		//setting selection
		lastCircleColor?.let {
			setSelectedColor(it)
		}
	}
	fun switchToLinePanel() {
		// Shows the line panel and reapplies lastLineColor.
		findViewById<CircularRevealLinearLayout>(com.torvirex.camlycore.R.id.panelCircleColors).visibility = View.GONE
		findViewById<CircularRevealLinearLayout>(com.torvirex.camlycore.R.id.panelLineColors).visibility = View.VISIBLE

		lastLineColor?.let {
			setSelectedColor(it)
		}
	}
}
