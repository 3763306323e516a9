/*
 * Provides a color-picking panel for the HSL adjustment screen with two modes: a row of preset
 * swatches and a gradient strip sampled by touch. Both paths lead into setSelectedColor, which
 * records the color, refreshes swatch selection, shows it in the current-color view and notifies
 * listener. updateSelection remembers the last color per mode, so switching panels restores it.
 * While the strip is touched, a small pin view hosted in the edit activity's center view previews
 * the sampled color; it is created 500 ms after attach and removed on detach.
 */
package com.torvirex.Camly.ui.edit.view.adjust.hsl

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

import androidx.appcompat.widget.AppCompatImageView

import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.EditActivity
import com.torvirex.Camly.ui.edit.view.adjust.colorLight.ImageColorSelected
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.clamp
import com.torvirex.Camly.utils.Utils
import com.google.android.material.circularreveal.CircularRevealLinearLayout

class ColorSelectorPanel : FrameLayout, View.OnClickListener {

    val layoutInflater = LayoutInflater.from(context)

    /**
     * Per-instance copies of the shared preset tables; colors becomes a List so it can be mapped
     * into swatch views.
     */
    val sensitivities = Companion.sensitivities.copyOf()
    val colors = Companion.colors.copyOf().asList()


    /**
     * Starts as the first preset, so the state matches the swatch clicked during init.
     */
    var colorSelected: Int = Color.parseColor("#FEFF0000")
        private set

    var lastCircleColor: Int? = null
    var lastLineColor: Int? = null

    /**
     * One swatch per preset color, built at construction; clicking a swatch selects its exact
     * color value.
     */
    private val colorViews = colors
        .map { color ->
            val v = layoutInflater.inflate(R.layout.view_edit_lights_sun_color_light_color_panel_item, null) as ImageColorSelected
            v.setColor(color)
            v.setOnClickListener {
                setSelectedColor(color)
            }
            v
        }

    var listener: ((Int) -> Unit)? = null

    private var colorPin: ImageView? = null

    val statusbarHeight: Int

    private val colorTouchListener = object : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            val iv = v as ImageView

            val bmp: Bitmap = (iv.drawable as BitmapDrawable).getBitmap()

            val clampedX = clamp(event.getX(), iv.paddingLeft.toFloat(), (iv.width - iv.paddingRight).toFloat())

            // The fraction uses the raw touch x, so it can fall outside 0..1; the clamp below
            // keeps the sampled column inside the bitmap. Example: width 300, padding 10 on each
            // side, x 160 gives 150/280 ≈ 0.54, so a 1000-pixel bitmap is sampled at column 535 on
            // its middle row.
            val fraction = ((event.getX() - iv.paddingLeft) / (iv.width - iv.paddingLeft.toFloat() - iv.paddingRight.toFloat()))

            val dstX: Int = clamp(fraction * bmp.getWidth(), 0f, (bmp.getWidth() - 1).toFloat()).toInt()
            val dstY: Int = bmp.getHeight() / 2
            val color: Int = bmp.getPixel(dstX, dstY)

            setSelectedColor(color)

            colorPin?.visibility = View.VISIBLE
            val params = colorPin?.layoutParams as? FrameLayout.LayoutParams

            val xy: IntArray = IntArray(2)
            v.getLocationInWindow(xy)

            params?.apply {
                // Centers the pin horizontally over the clamped touch point, converted to window
                // coordinates.
                leftMargin = (clampedX).toInt() + xy.get(0) - (colorPin?.width ?: 0) / 2
            }
            params?.apply {
                // Places the pin above the strip: the strip's window top minus the status bar and
                // the pin height, then raised a further 45 dp.
                topMargin = xy.get(1) - statusbarHeight - (colorPin?.height ?: 0) + iv.paddingTop - dpToPx(45f)
            }

            colorPin?.apply {
                setImageDrawable(ColorDrawable(color))
                invalidate()
                parent?.requestLayout()
            }

            // The pin stays visible during a drag and hides when the gesture ends; a color is
            // selected on every event, including the final one.
            if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_UP) {
                colorPin?.visibility = View.GONE
            }
            return true
        }
    }

    init {
        layoutInflater.inflate(R.layout.view_edit_lights_hsl_color_panel, this)

        for (cv in colorViews) {
            findViewById<CircularRevealLinearLayout>(com.torvirex.camlycore.R.id.colorsListPanel)
                .addView(cv, dpToPx(50), dpToPx(50))
        }
        findViewById<AppCompatImageView>(com.torvirex.camlycore.R.id.panelSwitcherToLine).setOnClickListener {
            switchToLinePanel()
        }
        findViewById<AppCompatImageView>(com.torvirex.camlycore.R.id.panelSwitcherToCircles).setOnClickListener {
            switchToCirclesPanel()
        }
        // Selects the first preset at startup; listener is still null at this point, so no one is
        // notified.
        colorViews.first().performClick()

        // pick a color from the gradient line
        findViewById<AppCompatImageView>(com.torvirex.camlycore.R.id.lineColorView).setOnTouchListener(colorTouchListener)
        lastLineColor = Color.parseColor("#FEFF0000")

        // Assigned last; it is read only when the strip is touched.
        statusbarHeight  = Utils.getStatusBarHeight(context);
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) :
            super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
            super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * The pin is added to the activity's center view rather than this panel so it can float above
     * it; if the context does not resolve to EditActivity, addView is skipped.
     */
    private fun createPinView() {
        colorPin = ImageView(context)

        colorPin?.apply {
            setBackgroundResource(R.drawable.edit_tool_masks_text_settings_bar2)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            visibility = View.GONE

            val params = FrameLayout.LayoutParams(dpToPx(20), dpToPx(26))
            params.gravity = Gravity.TOP or Gravity.LEFT
            ((Utils.getEditActivity(context) as? EditActivity)?.centerView)?.addView(this, params)
        }
    }

    fun dpToPx(dp:Float) = Utils.dpToPx(dp, context).toInt()
    fun dpToPx(dp:Int) = dpToPx(dp.toFloat())

    internal fun setSelectedColor(color: Int) {
        colorSelected = color;
        updateSelection(color)

        findViewById<AppCompatImageView>(com.torvirex.camlycore.R.id.curerntColorView).setImageDrawable(ColorDrawable(color))

        listener?.invoke(color)
    }

    /**
     * Any color equal to a preset is recorded as the circle color, whether it was tapped or
     * sampled from the strip; all other colors go to lastLineColor.
     */
    private fun updateSelection(color: Int = colorSelected) {
        colorViews
            .filter { i -> i.getColor() == color }
            .forEach {
                it.isSelected = true
            }
        colorViews
            .filter { i -> i.getColor() != color }
            .forEach {
                it.isSelected = false
            }

        if(colorViews.filter { i -> i.getColor() == color }.size > 0){
            lastCircleColor = color
        }else{
            lastLineColor = color
        }

    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Pin creation is deferred by 500 ms; until then colorPin is null and the touch handler's
        // safe calls skip the pin updates.
        postDelayed({
            createPinView()
        }, 500)

    }

    override fun onDetachedFromWindow() {
        (Utils.getEditActivity(context) as? EditActivity)?.centerView?.removeView(colorPin)
        super.onDetachedFromWindow()
    }

    override fun onClick(v: View?) {
    }

    /**
     * Re-selects the remembered color for this mode, so the listener receives it again.
     */
    public fun switchToCirclesPanel(){
        findViewById<CircularRevealLinearLayout>(com.torvirex.camlycore.R.id.panelCircleColors).visibility = View.VISIBLE
        findViewById<CircularRevealLinearLayout>(com.torvirex.camlycore.R.id.panelLineColors).visibility = View.GONE
        lastCircleColor?.let {
            setSelectedColor(it)
        }
    }
    public fun switchToLinePanel(){
        findViewById<CircularRevealLinearLayout>(com.torvirex.camlycore.R.id.panelCircleColors).visibility = View.GONE
        findViewById<CircularRevealLinearLayout>(com.torvirex.camlycore.R.id.panelLineColors).visibility = View.VISIBLE
        lastLineColor?.let {
            setSelectedColor(it)
        }
    }

    companion object {
        val sensitivities = arrayOf(0.15f, 0.15f, 0.12f, 0.25f, 0.15f, 0.2f, 0.25f)
        val colors = arrayOf("#FEFF0000", "#FEFFFF00", "#FE00FF00", "#FE00FFFF", "#FE0000FF", "#FEFF00FF")
            .map { Color.parseColor(it) }
            .toTypedArray()

        // colors are compared by RGB only; the sensitivity is taken one slot after the color's index
        fun getSensitivityByColor(color:Int): Float{
            return colors.indexOfFirst {
                ((it shr 16) and 0xFF == (color shr 16) and 0xFF) &&
                        ((it shr 8) and 0xFF == (color shr 8) and 0xFF) &&
                        ((it and 0xFF) == (color and 0xFF))
            }.let {
                if (it >= 0)
                    // Example: the fifth preset, at index 4, returns sensitivities[5], which is
                    // 0.2f. The sensitivity table has one more entry than colors, so index 5 still
                    // maps to 0.25f. A color that matches no preset falls back to 0.15f.
                    sensitivities[it + 1]
                else
                    0.15f
            }
        }
    }
}
