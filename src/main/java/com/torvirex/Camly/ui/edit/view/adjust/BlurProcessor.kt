/*
 * Blurs a bitmap in the background with RenderScript and delivers each result on the main thread.
 * The constructor makes a scaled pair of bitmap copies, wraps them in input and output allocations
 * and binds the blur intrinsic to the input. Each updateBlur call cancels the pending job and
 * posts a new one to a dedicated HandlerThread. That job writes into the same output copy and
 * hands it to the listener. recycleAll must be called last; it stops the thread and releases the
 * RenderScript objects and the copies.
 */
package com.torvirex.Camly.ui.edit.view.adjust

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur

import com.torvirex.Camly.ui.edit.view.retouch.inpaint.recycleSafe

class BlurProcessor(
    private val bitmapIn_: Bitmap,
    private val context: Context,
    private val listener: (Bitmap) -> Unit
) {

    /**
     * Holds the latest blurred pixels; every blur pass overwrites this same bitmap instead of
     * allocating a new one.
     */
    var bitmapBlurCopy: Bitmap? = null
        private set

    /**
     * Unblurred source pixels at the same scale as bitmapBlurCopy, read only through tmpIn.
     */
    private var bitmapOrigCopy: Bitmap? = null


    private val blurThread:HandlerThread
    private val blurHandler:Handler

    private val renderScript: RenderScript = RenderScript.create(context)
    private var theIntrinsic:ScriptIntrinsicBlur? = null
    private lateinit var tmpIn:Allocation
    private lateinit var tmpOut:Allocation

    /**
     * The most recently posted job, kept so the next update or recycleAll can cancel it.
     */
    private var blurRunnable: BlurRunnable? = null

    init {
        blurThread = HandlerThread("blur")
        blurThread.start()
        blurHandler = Handler(blurThread.looper)

        // Must run before the allocations below, because they are created from these two copies.
        createScaledBitmapCopies()

        tmpIn = Allocation.createFromBitmap(renderScript, bitmapOrigCopy)
        tmpOut = Allocation.createFromBitmap(renderScript, bitmapBlurCopy)

        // If creating the intrinsic throws, theIntrinsic stays null.
        try {
            theIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript))
            theIntrinsic?.setInput(tmpIn)
        }catch (e:Throwable) {
            e.printStackTrace()
        }
    }

    // Retries with a smaller scale whenever creating the copies fails
    fun createScaledBitmapCopies() {
        // Divisor i shrinks both sides on each retry: a 4000x3000 input gives 4000x3000, then
        // 2000x1500, then about 1333x1000.
        for (i in 1..10) {
            bitmapBlurCopy?.recycleSafe()
            bitmapOrigCopy?.recycleSafe()
            try {
                bitmapBlurCopy =
                    Bitmap.createScaledBitmap(bitmapIn_, bitmapIn_.width / i, bitmapIn_.height / i, true)
                        .let { if (it == bitmapIn_) it.copy(it.config, true)!! else it }
                bitmapOrigCopy =
                    Bitmap.createScaledBitmap(bitmapIn_, bitmapIn_.width / i, bitmapIn_.height / i, true)
                break
            }catch (e:Throwable) {
                e.printStackTrace()
            }
        }
    }

    fun recycleAll() {
        try {
            blurThread.quit()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blurThread.quitSafely()
            }
            blurThread.join()
        }catch (e:Throwable) {
            e.printStackTrace()
        }
        try {
            tmpIn.destroy()
        }catch (e:Exception) {
            e.printStackTrace()
        }
        try {
            tmpOut.destroy()
        }catch (e:Exception) {
            e.printStackTrace()
        }
        try {
            theIntrinsic?.destroy()
        }catch (e:Exception) {
            e.printStackTrace()
        }
        try {
            renderScript.destroy()
        }catch (e:Exception) {
            e.printStackTrace()
        }
        try {
            blurRunnable?.cancel()
            blurHandler.removeCallbacks(blurRunnable)
        }catch (e:Exception) {
            e.printStackTrace()
        }


        // Copies equal to the caller's bitmap are left alone, because that bitmap belongs to the
        // caller.
        if (bitmapBlurCopy != bitmapIn_) {
            bitmapBlurCopy.recycleSafe()
        }
        if (bitmapOrigCopy != bitmapIn_) {
            bitmapOrigCopy.recycleSafe()
        }
    }

    /**
     * Removing the queued job means a burst of slider moves only blurs with the newest radius.
     */
    fun updateBlur(radius:Float) {
        blurRunnable?.let {
            it.cancel()
            blurHandler.removeCallbacks(it)
        }
        blurRunnable = BlurRunnable(radius.toDouble())
        blurHandler.post(blurRunnable)
    }


    /**
     * Runs on blurThread.
     */
    private inner class BlurRunnable(private val blurRadius:Double): Runnable {

        /**
         * Written by the caller's thread and read on blurThread, so it is volatile.
         */
        @Volatile
        private var isCancel = false

        fun cancel() {
            isCancel = true
        }

        override fun run() {
            if (isCancel) {
                return
            }
            if (theIntrinsic != null && tmpOut != null) {
                // Maps a blurRadius of 0..1 onto 1..25, the intrinsic's allowed radius range; for
                // example, 0.5 gives 13.
                theIntrinsic?.setRadius(1f + (24 * blurRadius).toFloat())
                theIntrinsic?.forEach(tmpOut)
                // Re-checked after the blur pass so that a superseded result is not copied out.
                if (isCancel) {
                    return
                }
                tmpOut.copyTo(bitmapBlurCopy)
                Handler(Looper.getMainLooper()).post(object : Runnable {
                    override fun run() {
                        listener.invoke(bitmapBlurCopy!!)
                    }
                })
            }else {
                // When the intrinsic is unavailable, the CPU Blur.blur path runs on the main
                // thread with the same 1 + 24·radius mapping.
                Handler(Looper.getMainLooper()).post(object : Runnable {
                    override fun run() {
                        listener.invoke(Blur.blur(bitmapBlurCopy, (24 * blurRadius).toInt() + 1))
                    }
                })
            }

            if (isCancel) {
                return
            }
        }
    }


}
