/*
 * Draws its bitmap either warped by a 100 by 100 bitmap mesh or unwarped, and shows a sibling
 * original view while it is unwarped. Setting progress rebuilds the mesh from meshFrom and meshTo
 * and schedules a redraw. onDraw scales the bitmap into the view, then draws the mesh unless
 * showOrigFloat equals 1 or the user is pressing the view. Touches only toggle the pressing flag.
 * meshFrom and meshTo must be filled before progress is set, because the mesh is computed only
 * then.
 */
package com.torvirex.Camly.ui.edit.view.design

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.torvirex.Camly.R
import com.torvirex.Camly.utils.Utils

class ImageViewMesh2 : ImageView {

    val originalView: View? by lazy {
        (parent as? ViewGroup)?.findViewById(R.id.original_view)
    }

    /**
     * Each assignment recomputes every mesh entry from meshFrom and meshTo through Utils.range,
     * then posts an invalidate.
     */
    var progress: Float = 0f
        set(value) {
            field = value
            updateMesh(progress)
            postInvalidate()
        }

    /**
     * Exactly 1f selects the unwarped bitmap and shows the original view; any other value allows
     * the mesh.
     */
    var showOrigFloat: Float = 0f
        set(value) {
            field = value
            postInvalidate()
        }

    /**
     * True from a down until an up, cancel or outside event; while true, the unwarped bitmap is
     * drawn.
     */
    var showOrigFromUser = false

    var mesh: FloatArray? = null
    var drawableFinger: Drawable? = resources.getDrawable(R.drawable.edit_design_tutorial_pointer)

    // x and y for each vertex of a 100x100 mesh: (100 + 1) * (100 + 1) points
    var meshFrom = FloatArray(101 * 101 * 2)
    var meshTo = FloatArray(101 * 101 * 2)

    /**
     * Allocates the mesh on first use. Entry i becomes Utils.range(progress, meshFrom[i],
     * meshTo[i]), so both source arrays need the same length as mesh.
     */
    private fun updateMesh(progress: Float) {
        if (mesh == null) {
            mesh = FloatArray(101 * 101 * 2)
        }
        mesh?.forEachIndexed { index, _ ->
            mesh?.set(
                index,
                Utils.range(
                    progress.toDouble(), meshFrom[index].toDouble(), meshTo[index].toDouble()
                )
            )
        }
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    )

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        safe {
            val bm: Bitmap = (drawable as? BitmapDrawable)?.bitmap ?: return@safe
            canvas.save()
            val map = Matrix()
            val bitmapRect = RectF(0f, 0f, bm.width.toFloat(), bm.height.toFloat())
            val viewRect = RectF(0f, 0f, width.toFloat(), height.toFloat())
            // CENTER keeps the aspect ratio and centres the bitmap. For example, a 200 by 100
            // bitmap in a 400 by 400 view is scaled by 2 to 400 by 200 and shifted down by 100.
            // Mesh points are therefore given in bitmap pixels.
            map.setRectToRect(bitmapRect, viewRect, Matrix.ScaleToFit.CENTER)
            canvas.concat(map)

            if(showOrigFloat == 1f || showOrigFromUser) {
                if (originalView?.visibility != View.VISIBLE) {
                    originalView?.visibility = View.VISIBLE
                }
            }

            // With no mesh yet, drawing falls to the plain bitmap branch and the original view's
            // visibility is left unchanged.
            if(showOrigFloat != 1f && !showOrigFromUser && mesh != null) {
                if (originalView?.visibility != View.GONE) {
                    originalView?.visibility = View.GONE
                }
                // A mesh width and height of 100 needs (100 + 1) * (100 + 1) * 2 = 20402 floats.
                canvas.drawBitmapMesh(
                    bm,
                    100,
                    100,
                    mesh!!,
                    0,
                    null,
                    0,
                    null,
                )
                canvas.restore()
            } else {
                canvas.drawBitmap(bm, 0f, 0f, null)
                canvas.restore()
            }
        }
    }

    /**
     * Returns true for every gesture, so the up or cancel that clears showOrigFromUser also
     * arrives here.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when(event?.action) {
            MotionEvent.ACTION_DOWN -> showOrigFromUser = true
            MotionEvent.ACTION_UP -> showOrigFromUser = false
            MotionEvent.ACTION_CANCEL -> showOrigFromUser = false
            MotionEvent.ACTION_OUTSIDE -> showOrigFromUser = false
        }
        this.postInvalidate()
        return true
    }

}
