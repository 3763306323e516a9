/*
 * Draws a sticker through an editable mask. The sticker drawable is painted into a full-size mask
 * bitmap, and areas that are opaque in a smaller maskFast bitmap are erased from it with DST_OUT.
 * The result is drawn with the item matrix. Assigning mask rebuilds maskCanvas and a scaled
 * maskFast, and isMaskChanged decides whether draw rebuilds the mask content. Without a usable
 * mask, drawing falls back to PngItem.
 */
package com.torvirex.Camly.ui.edit.view.design.stickersView

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.view.View
import com.torvirex.Camly.ui.edit.view.doubleExposure.DoubleExposureViewFragment
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.recycleSafe
import com.nostra13.universalimageloader.core.ImageLoader

open class PngItemWithMask: PngItem {

    var mask: Bitmap? = null
        set(value) {
            if (field != value) {
                field = value
                value?.setHasAlpha(true)

                // A Canvas can only wrap a mutable bitmap, so any mask assigned here must be
                // mutable.
                maskCanvas = if(value != null) Canvas(value) else null

                this.maskFast?.recycleSafe()

                // The * 1f makes this a float ratio. For example, a ratio of 0.25 on an 800x600
                // mask gives a 200x150 maskFast.
                val percentFastSize = DoubleExposureViewFragment.DEFAULT_STICKER_FAST_MASK_SIZE * 1f / DoubleExposureViewFragment.DEFAULT_STICKER_SIZE
                this.maskFast = if (value != null) Bitmap.createBitmap(
                        (value.width * percentFastSize).toInt(),
                        (value.height * percentFastSize).toInt(),
                    Bitmap.Config.ARGB_8888) else null
            }
        }

    var maskCanvas: Canvas? = null
        private set

    var maskFast: Bitmap? = null
        set(value) {
            if (field != value) {
                field?.recycleSafe()
                field = value
                maskFastCanvas = if(value != null)  Canvas(value) else null
                // The mask setter assigns mask before it sets maskFast, so mask!! is non-null
                // here, and a null value skips this block. DST_OUT clears the white fill wherever
                // the scaled mask is opaque.
                maskFastCanvas?.let {
                    it.drawColor(Color.WHITE)
                    it.drawBitmap(mask!!, null, RectF(0f, 0f, value!!.width.toFloat(), value.height.toFloat()), Paint().apply {
                        isAntiAlias = true
                        isFilterBitmap = true
                        isDither = true
                        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
                    })
                }
            }
        }

    var maskFastCanvas: Canvas? = null
        private set

    val paint: Paint = Paint().apply { isAntiAlias = true; isFilterBitmap = true }
    val modeDstOut = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)

    /**
     * Set this to true after mask or maskFast content changes, so the next draw rebuilds mask from
     * the drawable.
     */
    var isMaskChanged = true

    constructor(name: String, context: Context, imageViewRotate: View) : super(name, context, imageViewRotate)

    constructor(name: String, context:Context, imageViewRotate: View, rotation: Int?) : super(
        name,
        context, imageViewRotate, rotation
    )

    constructor(name: String,
                context:Context,
                imageViewRotate: View,
                rotation: Int?,
                pngItemSize: PointF?) : super(
        name,
        context,
        imageViewRotate,
        rotation,
        pngItemSize
    )

    constructor(name: String,
                context:Context,
                imageViewRotate: View,
                rotation: Int?,
                pngItemSize: PointF?,
                xfermodeString: String?) : super(
        name,
        context,
        imageViewRotate,
        rotation,
        pngItemSize,
        xfermodeString
    )

    constructor(name: String,
                context:Context,
                imageViewRotate: View,
                rotation: Int?,
                pngItemSize: PointF?,
            xfermodeString: String?,
                maskUrl: String?) : super(
        name,
        context,
        imageViewRotate,
        rotation,
        pngItemSize,
        xfermodeString
    ) {
        // Loads synchronously and copies the result as a mutable ARGB_8888 bitmap that a Canvas
        // can wrap. If the loader returns null, mask stays null.
        this.mask = maskUrl?.let { ImageLoader.getInstance().loadImageSync(it)?.copy(Bitmap.Config.ARGB_8888, true) }
    }


    fun createMask() {
        // An existing mask that has not been recycled is kept. Only a missing or recycled mask is
        // replaced.
        val sizeIsCorrect = mask != null && !mask!!.isRecycled
        if (sizeIsCorrect) return

        mask?.recycleSafe()

        drawable?.let { drawable ->
            mask = (drawable as? BitmapDrawable)?.bitmap?.let { bitmap ->
                Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            }
            // These intrinsic sizes are used when the drawable is not a BitmapDrawable.
            val dw = drawable.intrinsicWidth
            val dh = drawable.intrinsicHeight
            if (mask == null || mask!!.isRecycled) mask = Bitmap.createBitmap(dw, dh, Bitmap.Config.ARGB_8888)

            maskCanvas?.drawColor(Color.WHITE)
            // MULTIPLY with a transparent color leaves zero alpha, so this clears maskFast and
            // nothing is erased yet.
            maskFastCanvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY)
            isMaskChanged = true
        }
    }

    override fun draw(canvas: Canvas) {
        if (mask == null || mask!!.isRecycled) return super.draw(canvas)

        val rect = Rect(0, 0, mask?.width ?: 0, mask?.height ?: 0)

        if (isMaskChanged) {

            (drawable as? BitmapDrawable)?.paint?.xfermode = null
            val oldBounds = Rect(drawable.bounds)
            drawable.bounds = rect
            // Paints over the mask's existing content with the drawable's xfermode cleared, so the
            // sticker draws normally.
            drawable.draw(maskCanvas!!)

            maskCanvas?.let {
                val maskFast = maskFast!!
                val paint = paint.apply { alpha = 255; xfermode = modeDstOut }
                // The small maskFast is stretched to full size, and its opaque pixels erase the
                // matching mask pixels.
                it.drawBitmap(maskFast, null, rect, paint)
            }
            drawable.bounds = oldBounds

            isMaskChanged = false
        }
        canvas.save()
        canvas.concat(matrix)

        // When alpha is null, the shared paint keeps the alpha it last had, which is 255 after a
        // rebuild.
        if (alpha != null) {
            paint.alpha = (255 * alpha!!).toInt()
        }
        // valueOf throws for any name that is not a PorterDuff.Mode constant.
        paint.xfermode =
                if (xfermodeString != null) PorterDuffXfermode(PorterDuff.Mode.valueOf(xfermodeString!!)) else null

        canvas.drawBitmap(mask!!, rect, RectF(0f, 0f, imageRect.width(), imageRect.height()), paint)

        canvas.restore()
    }

    override fun recycleDrawable() {
        super.recycleDrawable()
        // mask is recycled but not set to null, so later draw calls fall back to super.draw.
        this.mask?.recycle()
    }


}
