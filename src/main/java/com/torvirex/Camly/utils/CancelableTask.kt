/*
 * Runs a task as a Runnable at maximum thread priority, handing it a shared flag; cancel() only
 * sets that flag, so a running task stops early only if it polls the flag.
 */
package com.torvirex.Camly.utils

import com.torvirex.Camly.ui.edit.view.design.safe

import java.util.concurrent.atomic.AtomicBoolean

internal class CancelableTask (val task: (isCanceledRef: AtomicBoolean) -> Unit): Runnable {
    val isCanceled = AtomicBoolean(false)

    override fun run() {
        Thread.currentThread().priority = Thread.MAX_PRIORITY
        safe { task(isCanceled) }
    }

    fun cancel() {
        isCanceled.set(true)
    }


}
