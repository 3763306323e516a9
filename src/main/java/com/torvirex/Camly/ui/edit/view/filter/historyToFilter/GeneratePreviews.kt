/*
 * Builds small square previews by applying filter effects or edit actions to a center-cropped copy
 * of a source image, then delivers each result through a callback on the main thread.
 * setOrigBitmap must come first: it crops the source, resets the cache and gives the crop to the
 * GPUImage. Until then, every generate call returns without calling back. Work runs serially on
 * one background thread, and results are cached in storedBitmaps under a string built from the
 * inputs.
 */
package com.torvirex.Camly.ui.edit.view.filter.historyToFilter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.View
import com.torvirex.Camly.storage.model.Effect
import com.torvirex.Camly.storage.model.Filter
import com.torvirex.Camly.ui.edit.actions_history.actions.Action
import com.torvirex.Camly.ui.edit.actions_history.actions.applyer.FilterApplyer
import com.torvirex.Camly.ui.edit.actions_history.serealization.HistoryToFilter
import com.torvirex.Camly.ui.edit.view.filter.applay.FilterApplayer
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.recycleSafe
import com.torvirex.Camly.utils.Utils
import com.google.gson.Gson
import com.nostra13.universalimageloader.core.ImageLoader
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import jp.co.cyberagent.android.gpuimage.GPUImage

class GeneratePreviews(val context: Context, val sizeDp: Float = 40f) {

    /**
     * Started on first use; because it has a single looper, source loading and every generation
     * run one at a time in post order, so the shared gpu and origBitmap are never used
     * concurrently from here.
     */
    val handlerAsync: Handler by lazy {
        val thread = HandlerThread("GeneratePreviews")
        thread.start()
        Handler(thread.looper)
    }
    val handlerSync: Handler by lazy { Handler(Looper.getMainLooper()) }
    val gpu: GPUImage
    val filterApplier: FilterApplyer by lazy { FilterApplyer(true) }
    val size: Int by lazy { Utils.dpToPx(sizeDp, context).toInt() }
    var bigOrigBitmap: Bitmap? = null
    private var origBitmap: Bitmap? = null
    val applayer: FilterApplayer = FilterApplayer()


    /**
     * Set to null by cancel, after which results are still delivered but no longer cached.
     */
    var storedBitmaps: MutableMap<String, Bitmap?>? = ConcurrentHashMap<String, Bitmap?>()

    init {
        val tmpGpu = GPUImage(context)
        // When GPUImage reports this case, it is given an offscreen GLSurfaceView measured and
        // laid out to size by size pixels.
        if (GPUImage.needsGalaxyYHack()) {
            val glSurfaceView = GLSurfaceView(context)
            glSurfaceView.measure(
                View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
            )
            glSurfaceView.layout(0, 0, size, size)
            tmpGpu.setGLSurfaceView(glSurfaceView)
        }
        // origBitmap is still null during construction; the real image reaches gpu in
        // setOrigBitmap.
        tmpGpu.setImage(origBitmap)
        gpu = tmpGpu
    }

    fun getOrigBitmap() = origBitmap

    fun cancel() {
        // Cached bitmaps are the same objects passed to onUpdate, so callers must not keep using
        // them after cancel.
        storedBitmaps?.values?.forEach { it?.recycleSafe() }
        storedBitmaps = null
    }

    fun generateByActions(
        actions: List<Action>?,
        cancelationSignal: AtomicBoolean? = null,
        tag: Any? = null,
        onUpdate: ((bitmap: Bitmap?, tag: Any?) -> Unit)?
    ) {
        handlerAsync.post {
            val effects = HistoryToFilter(context).convertHistoryToEffects(actions)
            generateSync(effects, cancelationSignal, onUpdate, tag)
        }
    }

    fun generateByActionsAll(
        actions: List<Action?>?,
        tag: Any? = null,
        onUpdate: ((bitmap: Bitmap?, tag: Any?) -> Unit)?
    ) {
        handlerAsync.post {
            try {
                // Without a live source image the request is dropped silently and onUpdate is
                // never called.
                if (origBitmap == null || origBitmap?.isRecycled != false)
                    return@post


                if (actions == null || actions.size == 0) {
                    handlerSync.post {
                        // An empty or null list yields an uncached mutable copy of the crop, which
                        // the caller owns.
                        onUpdate?.invoke(origBitmap?.copy(Bitmap.Config.ARGB_8888, true), tag)
                    }
                    return@post
                }

                // The key comes from the list's hashCode, which combines each action's hashCode in
                // order, so the same actions in the same order reuse the cached result.
                val key = ArrayList(actions).hashCode().toString()
                var bitmap: Bitmap? = storedBitmaps?.get(key)
                if (bitmap == null || bitmap.isRecycled) {
                    bitmap = origBitmap?.copy(Bitmap.Config.ARGB_8888, true)

                    for (action in actions) {
                        // Each action takes the previous step's bitmap and returns the next one,
                        // starting from a fresh copy of the crop.
                        bitmap = action?.apply(bitmap)
                    }
                }
                storedBitmaps?.put(key, bitmap)
                handlerSync.post {
                    onUpdate?.invoke(bitmap, tag)
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    fun generateByEffects(
        effects: List<Effect>?,
        cancelationSignal: AtomicBoolean?,
        tag: Any? = null,
        onUpdate: ((bitmap: Bitmap?, tag: Any?) -> Unit)?
    ) {
        handlerAsync.post {
            generateSync(effects, cancelationSignal, onUpdate, tag)
        }
    }

    fun setOrigBitmap(url: String?) {
        url ?: return
        handlerAsync.post {
            // Decoding runs on the background thread, and the bitmap overload is called there too,
            // so generate requests posted later see the new source.
            setOrigBitmap(ImageLoader.getInstance().loadImageSync(url))
        }
    }

    fun setOrigBitmap(bitmap: Bitmap?) {
        if (bitmap?.isRecycled == true || bitmap == null)
            return
        bigOrigBitmap = bitmap
        // Previews of the previous source are recycled and a fresh map replaces the old one.
        cancel()
        storedBitmaps = ConcurrentHashMap()

        val srcRect = RectF(0f, 0f, size.toFloat(), size.toFloat())
        val dstRect = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())

        val matrix = Utils.getMatrixRectToRectCenterCrop(srcRect, dstRect)

        // The crop is always size by size pixels, whatever the source's aspect ratio.
        origBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(origBitmap!!)
        canvas.drawBitmap(bitmap, matrix, null)

        gpu.setImage(origBitmap)
    }

    private fun generateSync(
        effects: List<Effect>?,
        cancelationSignal: AtomicBoolean?,
        onUpdate: ((bitmap: Bitmap?, tag: Any?) -> Unit)?,
        tag: Any? = null
    ) {
        if (origBitmap == null || origBitmap?.isRecycled != false)
            return

        try {
            // Cancellation is checked only once, before any work starts; a filter already running
            // completes.
            if (cancelationSignal?.get() == true)
                return
            // results are cached under the JSON form of the effects
            val key = Gson().toJson(effects)
            var bitmap: Bitmap? = storedBitmaps?.get(key)
            if (bitmap == null || bitmap.isRecycled) {
                val filter = Filter("generate", effects)
                // The filter is applied to the gpu's current image, the crop, and the result is
                // read back from gpu.
                applayer.applayFilter(filter, gpu, context)
                bitmap = gpu.bitmapWithFilterApplied

            }
            storedBitmaps?.put(key, bitmap)
            // Each callback receives the cached instance, not a copy.
            handlerSync.post {
                onUpdate?.invoke(bitmap, tag)
            }

        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

}
