/*
 * Reports every touch as consumed, so the attached view swallows all touch events.
 */
package com.torvirex.Camly.ui.edit.view.adjust.lightSpot

import android.view.MotionEvent
import android.view.View

internal object ConsumeTouchListener : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return true
    }
}
