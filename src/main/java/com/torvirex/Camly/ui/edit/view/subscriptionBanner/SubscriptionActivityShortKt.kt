/*
 * Runs a block on the main thread, queued right away when delay is 0 ms and after that many
 * milliseconds otherwise; nothing is returned to cancel it.
 */
package com.torvirex.Camly.ui.edit.view.subscriptionBanner

import android.os.Handler
import android.os.Looper

fun post(delay: Long = 0, function: () -> Unit) {
    val handler = Handler(Looper.getMainLooper())
    if (delay == 0L) {
        handler.post(function)
    } else {
        handler.postDelayed(function, delay)
    }
}
