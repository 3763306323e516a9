/*
 * A view for the double-exposure editor that draws its layers in order: background, then stickers
 * through an offscreen bitmap cache sized to the canvas, then paint strokes and a grid over the
 * crop area. Touches go to the paint controller first and reach the sticker controller only when
 * paint does not consume them. When the image matrix changes, sticker matrices are rewritten so
 * they keep their on-screen placement.
 */
package com.torvirex.Camly.ui.edit.view.doubleExposure

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PorterDuff
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.appcompat.widget.AppCompatImageView

import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.invert
import com.torvirex.Camly.ui.edit.view.doubleExposure.controlers.BackgroundController
import com.torvirex.Camly.ui.edit.view.doubleExposure.controlers.PaintController
import com.torvirex.Camly.ui.edit.view.doubleExposure.controlers.StickerController
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.recycleSafe
import com.torvirex.Camly.utils.view.GreedViewPainter

class DoubleExposureImageView : AppCompatImageView {

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Created on first access; the blends flag is copied from the fragment constant at that
     * moment.
     */
    val stickerController by lazy {
        StickerController(this).apply {
            isBlendsFeatureEnable = DoubleExposureViewFragment.IS_BLENDS_FEATURE_ENABLE
        }
    }
    val paintController = PaintController(this)
    val backgroundController = BackgroundController(this)

    var stickersBitmapCache: Bitmap? = null
      /**
       * Setting the cache also rebuilds its canvas, and null clears the canvas, so the two never
       * refer to different bitmaps.
       */
      private set(value) {
          field = value
          stickersBitmapCacheCanvas = value?.let { Canvas(it) }
      }

    var stickersBitmapCacheCanvas: Canvas? = null
        private set

    val greedViewPainter by lazy { GreedViewPainter(context) }

    /**
     * Maps the drawable's intrinsic bounds through imageMatrix; a 1000x500 bitmap scaled 0.5 and
     * translated by (20,40) gives (20,40,520,290). With no drawable the result is an empty rect.
     */
    fun getBitmapRectAtScreen(): RectF {
        val dstFR = RectF(0f, 0f, drawable?.intrinsicWidth?.toFloat() ?: 0f, drawable?.intrinsicHeight?.toFloat() ?: 0f)
        imageMatrix?.mapRect(dstFR)
        return dstFR
    }

    /**
     * Takes the crop area in bitmap coordinates from the enclosing fragment's crop view and maps
     * it to screen; yields an empty rect when any link in that chain is null.
     */
    fun getCroppedAreaAtScreen(): RectF {
        val rectF = baseView?.cropPresenter?.photoCropView?.cropView?.getCropAreaAtBitmap()
        if (rectF != null) imageMatrix?.mapRect(rectF)
        return rectF ?: RectF(0f, 0f, 0f, 0f)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Frees the cache off-screen; the next onDraw allocates a new one.
        stickersBitmapCache?.recycleSafe()
        stickersBitmapCache = null
    }

    override fun onDraw(canvas: Canvas?) {
        canvas ?: return

        backgroundController?.onDraw(canvas)

        try {
            // Allocated at the canvas size, then reused for every later frame until that size
            // changes.
            if (stickersBitmapCache?.let { it.width != canvas.width || it.height != canvas.height } == true) {
                stickersBitmapCache?.recycleSafe()
                stickersBitmapCache = null
            }
            stickersBitmapCache = stickersBitmapCache ?: Bitmap.createBitmap(canvas.width, canvas.height, Bitmap.Config.ARGB_8888)

            stickersBitmapCacheCanvas?.apply {
                // Multiplying by transparent zeroes every pixel, erasing the previous frame's
                // stickers before they are redrawn.
                drawColor(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY)
                stickerController?.onDraw(this)
            }

            stickersBitmapCache?.let { canvas.drawBitmap(it, 0f, 0f, null) }

        } catch (e: Throwable) {
            // If allocating or drawing into the cache throws, stickers are drawn straight onto the
            // canvas instead.
            stickerController?.onDraw(canvas)
        }

        // Drawn after the stickers so strokes and grid sit on top of them.
        paintController?.onDraw(canvas)
        greedViewPainter.onDraw(canvas, getCroppedAreaAtScreen())
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val paintResult = paintController?.onTouchEvent(event) == true

        if (!paintResult) {
            stickerController?.onTouchEvent(event)
        }

        // Always true, so this view keeps receiving the rest of each gesture.
        return true
    }

    val invalidateRunnable = Runnable { postInvalidate() }
    val handlerForInvalidate = Handler(Looper.getMainLooper())

    fun postInvalidateSingle() {
        // Removes invalidateRunnable from handlerForInvalidate, then posts it through the view
        // with a 1 ms delay; the runnable calls postInvalidate.
        handlerForInvalidate?.removeCallbacks(invalidateRunnable)
        postDelayed(invalidateRunnable, 1)
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
    }

    /**
     * Walks up the parent chain to the first DoubleExposureViewFragment; lazy fixes the result at
     * first access, so reading it before the view is attached stores null permanently.
     */
    val baseView: DoubleExposureViewFragment? by lazy {
        val self: Any = this
        if (self is DoubleExposureViewFragment) {
            self
        } else {
            var parent = parent
            while (parent != null && parent !is DoubleExposureViewFragment) {
                parent = parent.parent
            }
            parent as DoubleExposureViewFragment?
        }
    }

    /**
     * When false, sticker matrices are left unchanged on image matrix changes.
     */
    var saveStickerPosition = true
    override fun setImageMatrix(matrix: Matrix?) {
        if (saveStickerPosition) {
            // Runs before super, while imageMatrix still holds the old value: each matrix is
            // post-multiplied by the old image matrix and then by the inverse of the new one, so a
            // point the old matrix put at screen (20,20) maps back to (20,20) under the new
            // matrix.
            stickerController.controllers
                ?.map { it.item }
                ?.filterNotNull()
                ?.forEach {
                    it.matrix = Matrix(it.matrix).apply {
                        postConcat(imageMatrix)
                        postConcat(matrix?.invert())
                    }
                    it.matrixBorder = Matrix(it.matrixBorder).apply {
                        postConcat(imageMatrix)
                        postConcat(matrix?.invert())
                    }
                }
        }

        super.setImageMatrix(matrix)
    }
}
