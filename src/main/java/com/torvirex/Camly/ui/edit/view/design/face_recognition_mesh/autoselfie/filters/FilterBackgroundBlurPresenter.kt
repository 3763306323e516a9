/*
 * Cuts the background out of a source image, blurs it and hands it to a GPUImage blend filter,
 * exposing UI flags and a listener for the outcome. init either adopts a ready cutout or computes
 * one on a worker thread, waiting at most fastSpendTimeout; a late result re-enters init through
 * post. update then re-blurs at a new strength, either inline or on the "blur" handler thread, and
 * passes the bitmap to the filter through its draw queue. bitmapBgOrig, bitmapBgBlured and the
 * flags are written from the caller, worker and blur threads.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.filters

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.os.Handler
import android.os.HandlerThread

import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.FaceMeshDistortionAutoSelfieHelper
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.BlurBuilderFactory
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.blendPorterDufMode
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.recycleSafeNotEq
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.post
import com.torvirex.Camly.utils.Logger
import com.torvirex.Camly.utils.SettingsApp
import com.google.android.gms.vision.face.Face

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import jp.co.cyberagent.android.gpuimage.GPUImageAlphaAntiPremultiplyBlendFilter

import ru.zenberen.di.DI

class FilterBackgroundBlurPresenter {

    var isShowLock = false
        private set
    var isShowRetry = false
        private set
    var isLoadingNow = false
        private set
    var isHideTab = false
        private set
    var blurBuilderFactory: BlurBuilderFactory? = null
    var context: Context? = null
    var bitmapBgBlured: Bitmap? = null
    var bitmapBgOrig: Bitmap? = null

    var onBgBitmapUpdateListener: ((presenter: FilterBackgroundBlurPresenter)->Unit)? = null

    var filter: GPUImageAlphaAntiPremultiplyBlendFilter = GPUImageAlphaAntiPremultiplyBlendFilter(0f)

    /**
     * Keeps the last queued blur job so update can remove it before posting another, so only the
     * newest percentage still pending gets blurred.
     */
    var runnableBlur: Runnable? = null

    var onRedrawNeed: (()->Unit)? = null

    // Background thread for asynchronous blur updates.
    var handlerBlur: Handler

    /**
     * The thread is started before its looper is read; jobs posted to handlerBlur run one after
     * another, so blur updates never overlap.
     */
    init {
        val thread = HandlerThread("blur")
        thread.start()
        handlerBlur = Handler(thread.looper)
    }


    /**
     * Blurs bitmapBgOrig at percentage, masks the result with the cutout, then makes it the new
     * bitmapBgBlured after passing it to recycleSafeNotEq on the old one; any throwable leaves the
     * previous bitmapBgBlured in place.
     */
    private fun updateBlurBitmap(context: Context?, percentage: Float) {
        if (context == null) return
        try {
            if(context != null && blurBuilderFactory == null && bitmapBgOrig != null)
                // Built only once, so a bitmapBgOrig assigned later is not seen while the factory
                // stays non-null.
                blurBuilderFactory = BlurBuilderFactory(context, bitmapBgOrig!!, 25)
            val bitmapFill = blurBuilderFactory?.blur(percentage)
            bitmapFill?.setHasAlpha(true)

            bitmapFill?.let {
                val canvas = Canvas(it)
                canvas.drawBitmap(it, 0f, 0f, null)
            }

            bitmapFill?.let {
                val canvas = Canvas(it)
                canvas.drawBitmap(it, 0f, 0f, null)
            }

            // mask
            bitmapFill?.let {
                // With Porter-Duff DST_IN, blurred pixels keep alpha only where bitmapBgOrig is
                // opaque.
                it.blendPorterDufMode(bitmapBgOrig, PorterDuff.Mode.DST_IN)
            }

            bitmapFill?.setHasAlpha(true)
            Logger.e("TimeTest", "blurMask end")

            bitmapBgBlured?.recycleSafeNotEq(bitmapFill)
            bitmapBgBlured = bitmapFill
        } catch (e:Throwable){
            e.printStackTrace()
        }
    }

    fun init(bitmapSrc: Bitmap?,
             faces: List<Face>?,
             context: Context,
             bitmapBgOrigIn: Bitmap? = null,
             fastSpendTimeout: Long = 5000){
        this.context = context
        //Optimisation, restore the result from a temporary storage
        if(bitmapBgOrigIn != null && !bitmapBgOrigIn.isRecycled){
            bitmapBgOrig = bitmapBgOrigIn
            isShowLock = false
            isShowRetry = false
            isHideTab = false
        } else {
            //1. Try it quickly
            isShowLock = false
            isShowRetry = true
            isHideTab = false
            isLoadingNow = true
            var maskResult: Pair<Bitmap?, Boolean?>? = null
            var bitmapMask: Bitmap? = null
            // The latch tells the caller the worker finished; the flag tells the worker whether
            // the caller already gave up waiting.
            val workerDone = CountDownLatch(1)
            val callerStoppedWaiting = AtomicBoolean(false)
            val thread = Thread {
                try {
                        maskResult = FaceMeshDistortionAutoSelfieHelper.
                        createBgBlurBitmap(
                            bitmapSrc,
                            faces,
                            context)
                        bitmapMask = maskResult?.first
                        isShowLock = (maskResult?.second ?: false)
                } catch (e:Throwable){
                    e.printStackTrace()
                }
                try {
                    isLoadingNow = false
                    workerDone.countDown()
                    // Only when the caller timed out does the worker publish its own result;
                    // otherwise the caller reads bitmapMask itself.
                    if(callerStoppedWaiting.get()){
                        if (bitmapMask != null && !bitmapMask!!.isRecycled){
                            post {
                                // Re-entering with the mask takes the bitmapBgOrigIn branch, which
                                // sets the flags and does the blur.
                                init(bitmapSrc, faces, context, bitmapMask, fastSpendTimeout)
                            }
                            return@Thread
                        }
                        else {
                            isShowLock = isShowLock
                            // Retry shows only when not locked, with no usable mask and server
                            // cutting enabled in config; for example lock false, mask null, config
                            // true gives retry true and hideTab false, while config false gives
                            // retry false and hideTab true.
                            isShowRetry = !isShowLock
                                    && (bitmapMask == null || bitmapMask!!.isRecycled) &&
                                    DI.inject<SettingsApp>().config?.autoselfieConfig?.cutBackgroundUsingServer == true

                            isHideTab = bitmapMask == null && !isShowLock && !isShowRetry

                            post {
                                onBgBitmapUpdateListener?.invoke(this@FilterBackgroundBlurPresenter)
                            }
                        }
                    }
                } catch (e:Throwable){
                    e.printStackTrace()
                }
            }
            thread.start()

            // The boolean from await is ignored; the code below checks bitmapMask instead.
            workerDone.await(fastSpendTimeout, TimeUnit.MILLISECONDS)
            callerStoppedWaiting.set(true)

            // A 1x1 placeholder keeps bitmapBgOrig non-null until a late mask arrives.
            bitmapBgOrig = bitmapMask ?: Bitmap.createBitmap(1,1, Bitmap.Config.ARGB_8888)

            isShowLock = isShowLock
            isShowRetry = !isShowLock
                    && (bitmapMask == null || bitmapMask!!.isRecycled) &&
                    DI.inject<SettingsApp>().config?.autoselfieConfig?.cutBackgroundUsingServer == true

            isHideTab = bitmapMask == null && !isShowLock && !isShowRetry

            // Without a mask there is nothing to blur; the listener is told, and blurring waits
            // for the re-entered init.
            if(bitmapMask == null) {
                post {
                    onBgBitmapUpdateListener?.invoke(this@FilterBackgroundBlurPresenter)
                }
                return
            }
        }
            bitmapBgOrig?.setHasAlpha(true)
            // Starts at full strength, 1f.
            updateBlurBitmap(context, 1f)

            filter.setBitmap(bitmapBgBlured)

            post {
                onBgBitmapUpdateListener?.invoke(this)
            }
    }

    fun update(percentage: Float, isSync: Boolean = false) {

        // Nothing to blend until the blurred background exists
        if(bitmapBgBlured == null) return

        // Mix only turns the effect on or off; the strength itself is carried by the blurred
        // bitmap.
        if(percentage == 0f)
            filter.setMix(0f)
        else
            filter.setMix(1f)

        if(isSync) {
            updateBlurBitmap(context, percentage)
            filter.setBitmap(bitmapBgBlured, false)
        } else {
            runnableBlur?.let { handlerBlur?.removeCallbacks(it) }

            runnableBlur = Runnable {
                updateBlurBitmap(context, percentage)

                val latch = CountDownLatch(1)
                // The bitmap swap is queued onto the filter's draw thread, and the latch holds the
                // blur thread until that queued job has run.
                filter.runOnDraw(
                    Runnable {
                        try {
                            filter.setBitmapUnSafeThread(bitmapBgBlured, false)
                        } catch (e:Throwable){
                            e.printStackTrace()
                        }
                        latch.countDown()
                    }
                )
                    // The redraw before waiting lets a draw run the queued swap; the one after
                    // shows the new bitmap. The await has no timeout, so if no draw happens, this
                    // and later blur jobs stay blocked.
                    onRedrawNeed?.invoke()
                latch.await()
                onRedrawNeed?.invoke()
            }

            runnableBlur?.let { handlerBlur?.post(it) }
        }
    }
}
