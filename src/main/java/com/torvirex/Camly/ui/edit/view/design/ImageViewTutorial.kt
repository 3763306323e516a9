/*
 * Plays a tutorial over the view's drawable by stamping circles into a holes layer along a finger
 * pointer's path and painting that layer over the drawable. The holes layer is a mutable copy of a
 * front image and has its own Canvas. setFrontImage creates that layer. moveFingerPointTo and
 * onDraw stamp circles into it only while makeHoll is 1, and onDraw then paints the drawable, the
 * layer and the pointer in bitmap coordinates. The finger position is kept as 0..1 fractions of
 * the drawable's size, and the animatable properties call postInvalidate, so they can be driven
 * from any thread. Pressing the view shows only the front image, plus a sibling view, until
 * release.
 */
package com.torvirex.Camly.ui.edit.view.design

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.recycleSafe
import com.torvirex.Camly.utils.Utils
import kotlin.math.abs
import kotlin.math.max

class ImageViewTutorial : ImageView {

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Mutable ARGB_8888 layer drawn over the drawable; canvasHols draws into it and must be
     * recreated whenever this bitmap is replaced.
     */
    var bitmapHols: Bitmap? = null
    var canvasHols: Canvas? = null
    var bitmapFront: Bitmap? = null

    /**
     * Acts as a flag: circles are stamped only when it is exactly 1f, and any other value leaves
     * the holes layer untouched.
     */
    var makeHoll: Float = 0f
        set(value) {
            field = value
            postInvalidate()
        }

    /**
     * Exactly 1f has the same effect as showOrigFromUser: onDraw shows only the front image.
     */
    var showOrigFloat: Float = 0f
        set(value) {
            field = value
            postInvalidate()
        }

    var transparentHolsMask: Float = 0f
        set(value) {
            field = value
            postInvalidate()
        }

    var drawableFinger: Drawable? = resources.getDrawable(R.drawable.edit_design_tutorial_pointer)

    /**
     * Extra multiplier on the hole radius, applied only in moveFingerPointTo and not to the single
     * circle onDraw stamps.
     */
    var hollScale: Float = 1f

    /**
     * Fraction of the drawable's width, with -1 meaning no position yet. It has no redrawing
     * setter, so moveFingerPointTo sets it before Y, whose setter posts the redraw.
     */
    var fingerPointX01: Float = -1f
    var fingerPointY01: Float = -1f
        set(value) {
            field = value
            postInvalidate()
        }
    var fingerPointScale01: Float = 1f
        set(value) {
            field = value
            postInvalidate()
        }
    var fingerPointAlpha: Float = 1f
        set(value) {
            field = value
            postInvalidate()
        }

    fun setFingerPointWrapper(x: Float, y: Float){
        moveFingerPointTo(x, y)
    }

    // Punches holes along the path from the current finger point to the new one.
    fun moveFingerPointTo(xToIn: Float, yToIn: Float){
        if(makeHoll == 1f){
            val bitmapDrawable = drawable as? BitmapDrawable
            bitmapDrawable?.bitmap?.let{ bitmap ->
                val bitmapRect = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
                val viewRect = RectF(0f, 0f, this.width.toFloat(), this.height.toFloat())
                val matrix = Matrix()
                matrix.setRectToRect(bitmapRect, viewRect, Matrix.ScaleToFit.CENTER)


                var x = fingerPointX01 * bitmap.width.toFloat()
                var y = fingerPointY01 * bitmap.height.toFloat()

                var x2 = xToIn * bitmap.width.toFloat()
                var y2 = yToIn * bitmap.height.toFloat()

                // Radius in bitmap pixels that appears on screen as half the scaled pointer width:
                // intrinsic width 100, scale01 1 and a fit scale of 0.5 give 100/2/0.5 = 100
                // pixels.
                val fingerScale = fingerPointScale01 * (drawableFinger?.intrinsicWidth?:0) / 2 / Utils.getMatrixScaleX(matrix) * hollScale
                Log.e("TAGD2", "$x-$x2 $y-$y2  $fingerScale ")

                // Circles are spaced a sixth of the radius apart so neighbours overlap into a
                // solid stroke: a 300 pixel move with radius 60 gives 300/10 = 30 steps, 31
                // circles from start to end inclusive.
                var stepCount = (max(abs(x-x2), abs(y-y2)) / (fingerScale/6f)).toInt()
                for(i in 0..stepCount){
                    var step = (i * 1f) / stepCount
                    canvasHols?.drawCircle(Utils.range(step, x, x2), Utils.range(step, y, y2), fingerScale, paintHols)
                }
                canvasHols?.drawCircle(x2, y2, fingerScale, paintHols)
                // After the circles, the drawable's bitmap is drawn into the layer with paintBack,
                // the same pairing onDraw uses.
                canvasHols?.drawBitmap(bitmap, 0f, 0f, paintBack)
            }
        }

        // Stored after stamping so the next call starts its path from this point.
        fingerPointX01 = xToIn
        fingerPointY01 = yToIn
    }



    override fun onDraw(canvas: Canvas) = safe {
        val bitmapDrawable = drawable as? BitmapDrawable
        bitmapDrawable?.bitmap?.let{ bitmap ->
            canvas.save()

            val bitmapRect = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
            val viewRect = RectF(0f, 0f, this.width.toFloat(), this.height.toFloat())
            val matrix = Matrix()
            // Maps bitmap pixels onto the view, scaled to fit and centred; after concat every draw
            // uses bitmap coordinates, matching the 0..1 fractions multiplied by the bitmap size.
            matrix.setRectToRect(bitmapRect, viewRect, Matrix.ScaleToFit.CENTER)

            canvas.concat(matrix)

            // Either flag shows only the front image and reveals originalView; its visibility is
            // written only when it differs from the wanted value.
            if(showOrigFloat == 1f || showOrigFromUser){
                if(originalView?.visibility != View.VISIBLE) originalView?.visibility = View.VISIBLE
                canvas.drawBitmap(bitmapFront!!, 0f, 0f, null)
                canvas.restore()
            } else{
                if(originalView?.visibility != View.GONE) originalView?.visibility = View.GONE
                canvas.drawBitmap(bitmap, 0f, 0f, null)

                var x = fingerPointX01 * bitmap.width.toFloat()
                var y = fingerPointY01 * bitmap.height.toFloat()
                val fingerScale = fingerPointScale01 * (drawableFinger?.intrinsicWidth?:0) / 2 / Utils.getMatrixScaleX(matrix)

                Log.e("TAGD", "$x $y $fingerScale ")

                // Stamps at the current point on every frame while makeHoll is 1, so a pointer
                // that is not moving still marks the layer.
                if(makeHoll == 1f){
                    canvasHols?.drawCircle(x, y, fingerScale, paintHols)
                    canvasHols?.drawBitmap(bitmap, 0f, 0f, paintBack)
                }

                if(transparentHolsMask > 0){
                    // The front image is drawn over the layer, then MULTIPLY with white of this
                    // alpha scales the layer's alpha by alpha/255: transparentHolsMask 0.25 gives
                    // 191, about 75 percent opacity, and 1 gives 0, clearing it.
                    val alpha = (255 - 255 * transparentHolsMask).toInt()
                    val color = Color.argb(alpha, 255, 255, 255)
                    canvasHols?.drawBitmap(bitmapFront!!, 0f, 0f, null)
                    canvasHols?.drawColor(color, PorterDuff.Mode.MULTIPLY)
                    canvasHols?.drawBitmap(bitmap, 0f, 0f, paintBack)
                }

                canvas.drawBitmap(bitmapHols!!, 0f, 0f, null)



                (drawableFinger as? BitmapDrawable)?.bitmap?.let{ bitmapFinger ->
                    fingerPaint.alpha = (255 * fingerPointAlpha).toInt()
                    // The pointer bitmap is stretched into a square of side twice fingerScale
                    // centred on the finger point, faded by fingerPointAlpha.
                    canvas.drawBitmap(bitmapFinger, null, RectF(x - fingerScale, y - fingerScale, x + fingerScale, y + fingerScale), fingerPaint)

                }

                canvas.restore()
            }


        }
    }

    val fingerPaint = Paint().apply { isAntiAlias = true }

    /**
     * Looked up once in the parent on first use; null when there is no parent ViewGroup or no view
     * with that id.
     */
    val originalView by lazy { (parent as? ViewGroup)?.findViewById<View>(R.id.original_view) }

    var showOrigFromUser = false

    /**
     * Returns true for every event so the view keeps receiving the gesture through ACTION_UP, and
     * the original hides again on release.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when(event?.action){
            MotionEvent.ACTION_DOWN -> {
                showOrigFromUser = true
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_OUTSIDE -> {
                showOrigFromUser = false
            }
        }
        postInvalidate()
        return true
    }

    fun setBitmapHols(resId: Int) = safe {
        bitmapHols?.recycleSafe()
        // Replaces the holes layer with a mutable ARGB_8888 copy of the resource after recycling
        // the previous one; the Canvas is rebuilt because the old one targets the recycled bitmap.
        bitmapHols = (resources.getDrawable(resId) as? BitmapDrawable)?.bitmap?.copy(Bitmap.Config.ARGB_8888, true)

        canvasHols = bitmapHols?.let { Canvas(it) }
    }

    fun setFrontImage(resId: Int) = safe {
        bitmapFront = (resources.getDrawable(resId) as? BitmapDrawable)?.bitmap

        bitmapHols?.recycleSafe()
        // Resets the holes layer to a fresh copy of the front image, discarding any stamped holes.
        // onDraw needs both bitmapFront and bitmapHols, so this must run before the first draw.
        bitmapHols = bitmapFront?.copy(Bitmap.Config.ARGB_8888, true)
        canvasHols = bitmapHols?.let { Canvas(it) }
    }

}
