package com.torvirex.Camly.ui.edit.view.design

import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode

/**
 * DST_OUT clears destination pixels wherever this paint draws.
 */
internal val paintHols = Paint().apply {
    color = Color.GREEN
    isAntiAlias = true
    xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
}

/**
 * DST_OVER draws only behind the pixels already there.
 */
internal val paintBack = Paint().apply {
    color = Color.GREEN
    isAntiAlias = true
    xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OVER)
}

/**
 * Runs the block and logs any Throwable, Errors included, instead of letting it propagate.
 */
fun safe(function: () -> Unit) {
    try {
        function.invoke()
    }catch (ex: Throwable){
        ex.printStackTrace()
    }
}
