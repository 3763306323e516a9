/*
 * Blurs a bitmap off the main thread with RenderScript's intrinsic blur. Callers push a source
 * bitmap into bitmapUpdateSubscriber and blur strengths into percentUpdateSubscriber, and
 * resultObserver emits the shared bitmapResultCopy after each step. updateBitmap must run first,
 * because it creates the allocations that updatePercent needs. Both methods are synchronized, so
 * the two streams never use the allocations at once.
 */
package com.torvirex.Camly.ui.edit.view.borders.controlers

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

class RxBlur(private val context: Context){

    /**
     * If RenderScript cannot be created, this stays null, no allocations are ever made, and
     * updatePercent returns early.
     */
    private val renderScript: RenderScript? by lazy { try { RenderScript.create(context) } catch (e: Throwable){ null } }
    private val blurScript: ScriptIntrinsicBlur? by lazy { try { ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript)) } catch (e: Throwable) { null } }

    private var allocationSrc: Allocation? = null
    private var allocationBlur: Allocation? = null

    /**
     * A 1x1 placeholder until updateBitmap replaces it with a copy sized to the source.
     */
    var bitmapResultCopy: Bitmap? = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        private set

    val percentUpdateSubscriber: PublishProcessor<Float> = PublishProcessor.create()
    val bitmapUpdateSubscriber: PublishProcessor<Bitmap> = PublishProcessor.create()
    var resultObserver: Flowable<Bitmap>

    /**
     * Reading the lazy properties here creates them if they were never used, and bitmapResultCopy
     * is left alone.
     */
    fun recycleAll(){
        safe { renderScript?.destroy() }
        safe { blurScript?.destroy() }
        safe { allocationSrc?.destroy() }
        safe { allocationBlur?.destroy() }
    }

    init {
        // With backpressure-latest and a prefetch of 1, pending percents are dropped while a blur
        // runs, so only the newest one is processed.
        val percentListener = percentUpdateSubscriber
            .onBackpressureLatest()
            .observeOn(Schedulers.computation(), true,1)
            .map {
                updatePercent(it)
                bitmapResultCopy
            }

        val updateListener = bitmapUpdateSubscriber
            .onBackpressureLatest()
            .observeOn(Schedulers.computation(),  true,1)
            .map {
                updateBitmap(it)
                bitmapResultCopy
            }

        resultObserver = updateListener
            .mergeWith(percentListener)
            .map { it }
            .subscribeOn(AndroidSchedulers.mainThread())

    }

    @Synchronized
    fun updateBitmap(bitmap: Bitmap){
        if (bitmap.isRecycled) return
        // The old copy is recycled unless the caller passed that same object back in.
        if (bitmapResultCopy != bitmap)  bitmapResultCopy?.recycleSafe()
        bitmapResultCopy = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            ?.also {
                Canvas(it).drawBitmap(bitmap, 0F, 0F, null)
            }

        if (renderScript != null) {
            safe { allocationSrc?.destroy() }
            safe { allocationBlur?.destroy() }
            allocationSrc = Allocation.createFromBitmap(renderScript, bitmap)
            // The output allocation is backed by the copy, so later blurs are written into that
            // bitmap.
            allocationBlur = Allocation.createFromBitmap(renderScript, bitmapResultCopy)
        }

        blurScript?.setInput(allocationSrc)
    }

    @Synchronized
    fun updatePercent(blurPercent: Float){
        if (allocationSrc == null || allocationBlur == null) return
        bitmapResultCopy?.run {
            if (isRecycled) return
            // Zero or negative restores the unblurred source into the copy.
            if (blurPercent <= 0) {
                allocationSrc?.copyTo(bitmapResultCopy)
                return
            }

            // Scale the percent into a blur radius starting at 1
            blurScript?.setRadius(1 + 24F * blurPercent)
            // For a percent of 0.5 the radius is 1 + 24 * 0.5 = 13, and a percent of 1 gives 25,
            // the intrinsic's maximum.
            blurScript?.forEach(allocationBlur)
            allocationBlur?.copyTo(bitmapResultCopy)
        }
    }

}
