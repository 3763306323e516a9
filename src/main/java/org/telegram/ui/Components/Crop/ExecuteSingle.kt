/*
 * Keeps at most one runnable pending on the main thread. Each postDelay cancels the pending one
 * before scheduling the new one. A delay of zero or less cancels it and runs the new one at once
 * on the calling thread. prolong restarts the timer with the runnable stored last, which is kept
 * even after it has run.
 */
package org.telegram.ui.Components.Crop

import android.os.Handler
import android.os.Looper

class ExecuteSingle {
    private val fitContentInBoundsHandler = Handler(Looper.getMainLooper())
    private var fitContentInBoundsRunnable: Runnable? = null

    fun postDelay(funcion: Runnable?, delay: Long) {
        if (delay <= 0) {
            fitContentInBoundsRunnable?.let { fitContentInBoundsHandler.removeCallbacks(it) }
            funcion?.run()
            return
        }
        if (fitContentInBoundsRunnable != null) {
            fitContentInBoundsHandler.removeCallbacks(fitContentInBoundsRunnable!!)
        }
        fitContentInBoundsRunnable = funcion
        if (fitContentInBoundsRunnable != null) {
            fitContentInBoundsHandler.postDelayed(fitContentInBoundsRunnable!!, delay)
        }
    }

    fun prolong(delay: Long){
        postDelay(fitContentInBoundsRunnable, delay)
    }
}
