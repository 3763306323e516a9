/*
 * Shows a set of color swatches and a gradient strip, and reports the color the user picks through
 * listener. Swatch colors come from the default list or from the first attribute of the
 * ColorSelectorPanelBase styleable. The swatch views are inflated into the circles panel, and the
 * first one is clicked so there is always a selection. Swatch clicks and strip touches both go
 * through setSelectedColor, which stores the color, updates the highlighting and the preview, then
 * calls listener. A pin view is added to the edit activity's center view after attach, follows the
 * finger on the strip, and is removed on detach.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.util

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
import com.torvirex.camlycore.R as CoreR
import com.google.android.material.circularreveal.CircularRevealLinearLayout

open class ColorSelectorPanelBase : FrameLayout, View.OnClickListener {

    val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Starts as the first default color and is set again when initAttrs clicks the first swatch.
     */
    var colorSelected: Int = Color.parseColor("#eed6be")
        private set

    open var colors: List<Int> = listOf("#eed6be", "#f3d2a9", "#e2bd91", "#e9c49a", "#e2c29c", "#cd9775", "#be997f").map { Color.parseColor(it) }

    /**
     * Built on first access, which happens in initAttrs after colors may have been replaced from
     * attributes, so the swatches match the final list; later changes to colors do not rebuild
     * them.
     */
    private val colorViews by lazy {
        colors.map { color ->
            val colorItem = layoutInflater.inflate(R.layout.view_edit_lights_sun_color_light_color_panel_item, null) as ImageColorSelected
            colorItem.color = color
            colorItem.setOnClickListener { setSelectedColor(color) }
            colorItem
        }
    }

    var listener: ((color: Int) -> Unit)? = null

    override fun onClick(v: View?) {

    }

    constructor(context: Context) : super(context)
    /**
     * Only the constructors that receive attrs run initAttrs; the context-only constructor
     * inflates no layout.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) { initAttrs(attrs, null, null) }
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { initAttrs(attrs, defStyleAttr, null) }
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) { initAttrs(attrs, defStyleAttr, defStyleRes) }

    private fun initAttrs(attrs: AttributeSet, defStyleAttr: Int?, defStyleRes: Int?){
        this.context.obtainStyledAttributes(attrs, CoreR.styleable.ColorSelectorPanelBase, defStyleAttr?:0, defStyleRes?:0).apply {
            try{
                // The first styleable attribute holds the list of color strings. Without it the
                // default list stays.
                this.getTextArray(0)?.let { texts -> this@ColorSelectorPanelBase.colors = texts.map { Color.parseColor(it.toString()) } }
            }finally {
                recycle()
            }
        }

        layoutInflater.inflate(R.layout.view_edit_lights_sun_autoselfie_base_color_panel, this)

        colorViews.forEach { findViewById<CircularRevealLinearLayout>(CoreR.id.colorsListPanel).addView(it, dpToPx(50), dpToPx(50)) }

        findViewById<AppCompatImageView>(CoreR.id.panelSwitcherToLine).setOnClickListener { switchToLinePanel() }
        findViewById<AppCompatImageView>(CoreR.id.panelSwitcherToCircles).setOnClickListener { switchToCirclesPanel() }

        // Selects the first swatch through its click listener; colors must be non-empty, since
        // first() throws on an empty list.
        colorViews.first().performClick()

        // colorTouchListener is already set at this point because property initializers run before
        // any secondary constructor body.
        findViewById<AppCompatImageView>(CoreR.id.lineColorView).setOnTouchListener(colorTouchListener)
    }

    internal fun setSelectedColor(color: Int){
        this.colorSelected = color
        updateSelection(color)

        findViewById<AppCompatImageView>(CoreR.id.curerntColorView).setImageDrawable(ColorDrawable(color))

        listener?.invoke(color)
    }

    /**
     * Every swatch whose color equals the given one is highlighted, so duplicate colors in the
     * list are all highlighted, and the rest are cleared.
     */
    private fun updateSelection(color: Int = colorSelected) {
        colorViews.filter { it.color==color }.forEach { it.isSelected = true }
        colorViews.filter { it.color!=color }.forEach { it.isSelected = false }
    }

    fun dpToPx(dp: Float): Int = Utils.dpToPx(dp, context).toInt()
    fun dpToPx(dp: Int) = dpToPx(dp.toFloat())

    fun switchToCirclesPanel(){
        findViewById<CircularRevealLinearLayout>(CoreR.id.panelCircleColors).visibility = View.VISIBLE
        findViewById<CircularRevealLinearLayout>(CoreR.id.panelLineColors).visibility = View.GONE
    }

    fun switchToLinePanel(){
        findViewById<CircularRevealLinearLayout>(CoreR.id.panelCircleColors).visibility = View.GONE
        findViewById<CircularRevealLinearLayout>(CoreR.id.panelLineColors).visibility = View.VISIBLE
    }

    private var colorPin: ImageView? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The pin is created 500 ms after attach; until then colorPin is null and the touch
        // handler's pin updates do nothing.
        postDelayed({
            createPinView()
        }, 500L)
    }

    override fun onDetachedFromWindow() {
        (Utils.getEditActivity(context) as? EditActivity)?.centerView?.removeView(colorPin)
        super.onDetachedFromWindow()
    }

    private fun createPinView(){
        colorPin = ImageView(context).apply {
            setBackgroundResource(R.drawable.edit_tool_masks_text_settings_bar2)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            visibility = View.GONE
            val layoutParams = FrameLayout.LayoutParams(dpToPx(20), dpToPx(26))
            layoutParams.gravity = Gravity.TOP or Gravity.LEFT
            (Utils.getEditActivity(context) as? EditActivity)?.centerView?.addView(this, layoutParams)
        }
    }

    val statusbarHeight = Utils.getStatusBarHeight(context)

    private val colorTouchListener = object : OnTouchListener {

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            val image = v as ImageView
            // The strip must hold a BitmapDrawable, because any other drawable makes this cast
            // throw.
            val bitmap = (image.drawable as BitmapDrawable).bitmap
            val touchX = clamp(event.x, image.paddingLeft.toFloat(), (image.width - image.paddingRight).toFloat())
            // This is the touch position as a fraction of the content width and is not clamped.
            // With width 300, padding 10 on each side and x 150, it is 140 / 280 = 0.5, which
            // gives colorX 128 on a 256-pixel bitmap.
            val imageX = (event.x - image.paddingLeft) / (image.width - image.paddingLeft - image.paddingRight)

            // Sample the color from the middle row of the gradient bitmap
            val colorX = clamp(imageX * bitmap.width, 0f, (bitmap.width - 1).toFloat()).toInt()
            val colorY = bitmap.height / 2
            val pixel = bitmap.getPixel(colorX, colorY)

            setSelectedColor(pixel)

            // Place the pin above the touched point
            colorPin?.visibility = View.VISIBLE
            val pl = (colorPin?.layoutParams as? FrameLayout.LayoutParams)
            val location = IntArray(2)
            v.getLocationInWindow(location)
            // Centers the pin horizontally on the clamped touch point, using the strip's window x.
            pl?.leftMargin = touchX.toInt() + location[0] - (colorPin?.width?:0) / 2
            // Raises the pin so its bottom sits 45dp above the strip's content top, after taking
            // the status bar height off the window y.
            pl?.topMargin = location[1] - statusbarHeight - (colorPin?.height?:0) + image.paddingTop - dpToPx(45)
            colorPin?.setImageDrawable(ColorDrawable(pixel))
            colorPin?.invalidate()
            // Margins changed in place only take effect once the parent lays out again.
            colorPin?.parent?.requestLayout()

            // The final event still selects a color and moves the pin before the pin is hidden.
            if(event.action==MotionEvent.ACTION_CANCEL
                || event.action==MotionEvent.ACTION_OUTSIDE
                || event.action==MotionEvent.ACTION_UP) {
                colorPin?.visibility = View.GONE
            }

            // Returning true keeps the rest of the gesture's events coming to this listener.
            return true
        }
    }

}
