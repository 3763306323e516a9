/*
 * Draws a dashed circle centred in the view to preview a brush size. It paints a wider translucent
 * dark stroke first as a shadow, then a thinner white stroke over it. The size comes from
 * screenBrashRadius, and setting that field does not itself redraw the view.
 */
package com.torvirex.Camly.ui.edit.view.retouch.inpaint

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.torvirex.Camly.utils.Utils

class BrushSizeView : View {
    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    val lineColor: Int by lazy {
        Color.WHITE
    }
    val shadowColor: Int by lazy {
        // Black with alpha 0x44, about 27% opacity.
        Color.parseColor("#44000000")
    }
    val lineWidth: Float by lazy {
        Utils.dpToPx(1f, context)
    }
    val shadowWidth: Float by lazy {
        Utils.dpToPx(2f, context)
    }

    /**
     * onDraw treats this as a diameter and draws with half of it as the radius, so 40 px gives a
     * circle of radius 20 px.
     */
    var screenBrashRadius: Float = 0f

    val paint: Paint by lazy {
        Paint().apply {
            style = Paint.Style.STROKE
            isAntiAlias = true
            this.strokeCap = Paint.Cap.ROUND
            // Dashes are 8 dp on and 5 dp off, converted to pixels for this display.
            pathEffect = DashPathEffect(floatArrayOf(Utils.dpToPx(8f, context), Utils.dpToPx(5f, context)), 0f)
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // The shadow is drawn first and is wider (2 dp against 1 dp), so it shows as a dark edge
        // around the white line. The single shared paint is reconfigured between the two draws.
        paint.strokeWidth = shadowWidth
        paint.color = shadowColor
        canvas?.drawCircle(width * 1f / 2, height * 1f / 2, screenBrashRadius / 2, paint)

        paint.strokeWidth = lineWidth
        paint.color = lineColor
        canvas?.drawCircle(width * 1f / 2, height * 1f / 2, screenBrashRadius / 2, paint)
    }
}
