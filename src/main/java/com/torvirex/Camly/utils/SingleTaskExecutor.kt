/*
 * Runs tasks one at a time on a single Handler thread. By default each new task cancels all
 * earlier ones: queued ones are removed, and a running one only sees its flag set. The default
 * constructor starts a new HandlerThread for each instance.
 */
package com.torvirex.Camly.utils

import android.os.Handler
import android.os.HandlerThread

import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean

open class SingleTaskExecutor(val handler: Handler = Handler(HandlerThread("SingleTaskExecutor").also { it.start() }.looper)) {

    private val TAG = "SingleTaskExecutor"
    private val tasks: MutableList<CancelableTask> = Collections.synchronizedList(mutableListOf())

    open fun execute(cancelPrevious: Boolean = true, task: (isCanceledRef: AtomicBoolean) -> Unit) {
        // Holding the list lock makes cancel, clear, add and post one step relative to other
        // execute calls.
        synchronized(tasks) {
            val cancelableTask = CancelableTask(task)
            if (cancelPrevious) {
                tasks.forEach { task ->
                    task.cancel()
                    handler.removeCallbacks(task)
                }
                tasks.clear()
            }
            tasks.add(cancelableTask)
            handler.post(cancelableTask)
        }
    }

}
