/*
 * Paints user strokes over an image: finished strokes are kept in `bitmap`, and the stroke in
 * progress is drawn separately on top of it. For a `DrawablePathItem`, touch points are handled on
 * a background handler thread, which stamps new segments into the `bitmapLastItem` cache; other
 * items are drawn straight onto the view canvas. `onTouch` grows the current item, `onDraw` layers
 * both layers, and `onFingerUp` adds the item to `model` and copies it into `bitmap`. Undo and
 * redo redraw every model item into `bitmap`. Before the cache is cleared or committed, the UI
 * thread waits for queued background work to finish.
 */
package com.torvirex.Camly.ui.edit.view.retouch.paint

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import android.view.MotionEvent
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.recycleSafe
import java.util.concurrent.CountDownLatch

class DrawPresenter {

    private var currentDrawableItem:DrawableItem? = null
    var bitmap: Bitmap? = null
    private var bitmapLastItemCanvas: Canvas? = null
    private var bitmapLastItem: Bitmap? = null

    /**
     * Created and started only when the handler is first used, which happens when a cached stroke
     * first needs work done off the UI thread.
     */
    private val handlerThread: HandlerThread by lazy { HandlerThread("paint", Process.THREAD_PRIORITY_BACKGROUND) }
    private val handler: Handler by lazy {
        handlerThread.start()
        Handler(handlerThread.looper)
    }

    val model: PaintModel = PaintModel()
    var drawableItemFactory: ((startX: Float, startY: Float, width: Float, height: Float, event: MotionEvent)->DrawableItem?)? = { _, _, _, _, _ ->  PathItem() }




    private fun clearCurrentDrawableItem() {
        // Waits for the background thread first, so that a queued `drawTail` cannot write into the
        // cache after it has been erased.
        if (isUseCache()) awaitQueuedTouches()
        currentDrawableItem = null
        bitmapLastItem?.eraseColor(Color.TRANSPARENT)
    }

    private fun awaitQueuedTouches() {
        val latch = CountDownLatch(1)
        // `post` returns false once the looper has quit; the latch is then skipped, so the call
        // cannot block forever.
        if (handler.post { latch.countDown() }) latch.await()
    }

    fun initBitmap(bitmapIn: Bitmap?) {
        try {
            // A lambda, so `bitmap` and `bitmapLastItem` each get their own copy: same size,
            // mutable ARGB_8888 and fully transparent.
            val copy = {
                bitmapIn?.copy(Bitmap.Config.ARGB_8888, true)?.apply {
                    eraseColor(Color.TRANSPARENT)
                    setHasAlpha(true)
                }
            }
            bitmap?.recycleSafe()
            bitmap = copy()
            bitmapLastItem?.recycleSafe()
            bitmapLastItem = copy()
            bitmapLastItemCanvas = bitmapLastItem?.let { bitmapLastItem -> Canvas(bitmapLastItem)  }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    fun clearAllPaints() {
        model.clearAllPaintes()
        bitmap?.eraseColor(Color.TRANSPARENT)
        clearCurrentDrawableItem()
    }

    fun clearMask() {
        clearCurrentDrawableItem()
    }

    fun undo(): Boolean {
        val undo = model.undo()
        redrawCache()
        return undo
    }
    fun redo(): Boolean  {
        val redo = model.redo()
        redrawCache()
        return redo
    }

    val canUndo: Boolean get() = model.isCanUndo
    val canRedo: Boolean get() = model.isCanRedo

    /**
     * Only `DrawablePathItem` strokes use the cache; every other item type is redrawn in full on
     * each frame.
     */
    fun isUseCache() = bitmapLastItem != null && bitmapLastItem?.isRecycled != true && bitmapLastItemCanvas != null && currentDrawableItem is DrawablePathItem

    fun onDestroy() {
        bitmap?.recycleSafe()
        bitmapLastItem?.recycleSafe()
        handlerThread.quitSafely()
    }

    fun redrawCache() {
        bitmap?.eraseColor(Color.TRANSPARENT)
        // Replays every item left in the model after undo or redo.
        bitmap?.let { model.draw(Canvas(it)) }
        clearCurrentDrawableItem()
    }

    fun onDraw(canvas: Canvas) {
        // True when `bitmap` is null or recycled; the whole model is then drawn again on every
        // frame.
        if (bitmap?.isRecycled != false) {
            model.draw(canvas)
        } else {
            canvas.drawBitmap(bitmap, 0f, 0f, null)
        }

        if (isUseCache()) {
            canvas.drawBitmap(bitmapLastItem, 0f, 0f, null)
        } else {
            currentDrawableItem?.draw(canvas)
        }
    }

    fun onFingerUp() {
        // Makes sure every queued segment has been stamped before the cache is copied into
        // `bitmap`.
        if (isUseCache()) awaitQueuedTouches()
        currentDrawableItem?.let {
            model.addItem(it)
            bitmap?.let { bitmap ->
                Canvas(bitmap).apply {
                    if (isUseCache()) {
                        drawBitmap(bitmapLastItem, 0f, 0f, null)
                    } else {
                        currentDrawableItem?.draw(this)
                    }
                }
            }
            clearCurrentDrawableItem()
        }
    }

    fun onTouch(
        x: Float,
        y: Float,
        dx: Float,
        dy: Float,
        pressure: Float?,
        tiltAngle: Float?,
        orientationAngle: Float?,
        e2: MotionEvent
    ) {

        // A new gesture throws away any stroke that was not finished.
        if (e2.action == MotionEvent.ACTION_DOWN) {
            clearCurrentDrawableItem()
        }

        // The factory is called only for the first event of a stroke; if it returns null, nothing
        // is drawn for the gesture.
        currentDrawableItem = currentDrawableItem ?: drawableItemFactory?.invoke(x, y, dx, dy, e2)

        if (isUseCache()) {
            // The item is updated and its tail rendered into the cache bitmap off the UI thread
            val item = currentDrawableItem
            val layer = bitmapLastItem
            // The event is copied because the caller may recycle `e2` after dispatch; the task
            // recycles the copy when it is done.
            val event = MotionEvent.obtain(e2)
            handler.post {
                item?.onTouch(x, y, dx, dy, pressure, tiltAngle, orientationAngle, event)
                layer?.let { bitmapLastItem ->
                    item?.drawTail(Canvas(bitmapLastItem))
                }
                event.recycle()
            }
        } else {
            currentDrawableItem?.onTouch(x, y, dx, dy, pressure, tiltAngle, orientationAngle, e2)
        }
    }
}
