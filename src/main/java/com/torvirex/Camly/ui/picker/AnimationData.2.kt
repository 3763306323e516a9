package com.torvirex.Camly.ui.picker

import android.graphics.RectF
import android.os.Build
import android.view.View

fun View?.getViewRectOnScreen(): RectF? {
    this?.apply {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val hasCrashState = !isAttachedToWindow
            if (hasCrashState) return null
        }

        val loc = IntArray(2)
        getLocationOnScreen(loc)
        return RectF(
            loc[0].toFloat(),
            loc[1].toFloat(),
            loc[0] + width.toFloat(),
            loc[1] + height.toFloat()
        )
    }
    return null
}
