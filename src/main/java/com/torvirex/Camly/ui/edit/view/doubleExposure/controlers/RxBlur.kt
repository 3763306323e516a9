/*
 * Produces blurred copies of a bitmap off the main thread using RenderScript's intrinsic blur.
 * Callers push a source bitmap into bitmapUpdateSubscriber and blur strengths into
 * percentUpdateSubscriber. Each stream keeps only its latest value, runs the matching synchronized
 * update on a computation thread, and emits bitmapResultCopy. A bitmap must be pushed before any
 * percent has an effect.
 */
package com.torvirex.Camly.ui.edit.view.doubleExposure.controlers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import com.torvirex.Camly.ui.edit.view.design.safe
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.recycleSafe
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.processors.PublishProcessor
import io.reactivex.schedulers.Schedulers

internal class RxBlur constructor(private val context: Context) {

    /**
     * A value of 0 or less shows the source unblurred, and 1 gives the maximum radius of 25.
     */
    val percentUpdateSubscriber = PublishProcessor.create<Float>()
    val bitmapUpdateSubscriber = PublishProcessor.create<Bitmap>()
    /**
     * This is null when RenderScript cannot be created. The allocations then stay null, so
     * updatePercent returns early and emitted bitmaps are plain copies.
     */
    private val renderScript: RenderScript? by lazy {
        try {
            RenderScript.create(context)
        } catch (ex: Throwable) {
            null
        }
    }
    private val blurScript: ScriptIntrinsicBlur? by lazy {
        try {
            ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript))
        } catch (ex: Throwable) {
            null
        }
    }
    private var allocationSrc: Allocation? = null
    private var allocationBlur: Allocation? = null
    /**
     * It starts as a 1x1 placeholder so the non-null assertions in the streams hold when a percent
     * arrives before any bitmap.
     */
    var bitmapResultCopy: Bitmap? = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        private set
    var resultObserver: Flowable<Bitmap>

    init {

        // Latest-only backpressure with a buffer of 1 collapses rapid slider changes into the
        // newest value instead of queuing blur passes.
        val blurFlowable = percentUpdateSubscriber
                .onBackpressureLatest()
                .observeOn(Schedulers.computation(), true, 1)
                .map {
                    updatePercent(it)
                    return@map bitmapResultCopy!!
                }

        val updateFlowable = bitmapUpdateSubscriber
                .onBackpressureLatest()
                .observeOn(Schedulers.computation(), true, 1)
                .map {
                    updateBitmap(it)
                    return@map bitmapResultCopy!!
                }

        // Percent updates overwrite the same bitmapResultCopy in place, while bitmap updates emit
        // a newly created instance.
        resultObserver = updateFlowable
                .mergeWith(blurFlowable)
                .map {
                    return@map it
                }
                .subscribeOn(AndroidSchedulers.mainThread())
    }

    fun recycleAll() {
        safe { renderScript?.destroy() }
        safe { blurScript?.destroy() }
        safe { allocationSrc?.destroy() }
        safe { allocationBlur?.destroy() }
    }

    /**
     * This is synchronized with updatePercent because both run on computation threads and share
     * the allocations and bitmapResultCopy.
     */
    @Synchronized
    fun updateBitmap(bitmap: Bitmap) {
        if (bitmap.isRecycled) {
            return
        }

        if (bitmapResultCopy != bitmap) {
            bitmapResultCopy?.recycleSafe()
        }

        // A new bitmap of the source size is allocated on every call, and the source is drawn into
        // it so the result starts unblurred.
        bitmapResultCopy = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        bitmapResultCopy?.let {
            val canvas = Canvas(it)
            canvas.drawBitmap(bitmap, 0f, 0f, null)
        }
        if (renderScript != null) {
            safe { allocationSrc?.destroy() }
            safe { allocationBlur?.destroy() }
            allocationSrc = Allocation.createFromBitmap(renderScript, bitmap)
            allocationBlur = Allocation.createFromBitmap(renderScript, bitmapResultCopy)
        }
        blurScript?.setInput(allocationSrc)
    }

    @Synchronized
    fun updatePercent(blurPercent: Float) {
        if (allocationSrc == null || allocationBlur == null) return
        if (bitmapResultCopy == null || bitmapResultCopy!!.isRecycled) return

        if (blurPercent <= 0) {
            allocationSrc?.copyTo(bitmapResultCopy)
            return
        }

        // This maps the percent to a radius from 1 to 25. For example, 0.5 gives 1 + 24 * 0.5 =
        // 13.
        blurScript?.setRadius(1f + 24f * blurPercent)
        blurScript?.forEach(allocationBlur)
        allocationBlur?.copyTo(bitmapResultCopy)
    }
}
