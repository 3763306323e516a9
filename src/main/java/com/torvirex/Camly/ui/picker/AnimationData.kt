/*
 * AnimationData adapts a View to AnimationDataRect, passing a lambda that reads the view's current
 * screen rectangle when invoked. CENTER_CROP is the default scale type.
 */
package com.torvirex.Camly.ui.picker

import android.graphics.RectF
import android.os.Build
import android.view.View

open class AnimationData(val view: View?, scaleType: ScaleType = ScaleType.CENTER_CROP) : AnimationDataRect({
    view?.getViewRectOnScreen()
}, scaleType)

fun View?.getViewRectOnScreen(): RectF? {
    this?.apply {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On KitKat and later a detached view gives null, as does a null receiver.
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
