/*
 * Feeds every touch on a view into a gesture detector that counts double taps. A long press that
 * follows exactly five double taps runs the unlock function. onTouch returns true, so the view
 * consumes each event.
 */
package com.torvirex.Camly.ui.shop.about

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.core.view.GestureDetectorCompat

class TouchListener(val context: Context, unlockFunction: () -> Unit) : View.OnTouchListener {
    val detector: GestureDetectorCompat

    private var doubleTapCount = 0
    val listener: GestureDetector.SimpleOnGestureListener = object : GestureDetector.SimpleOnGestureListener() {
        override fun onDoubleTap(e: MotionEvent): Boolean {
            doubleTapCount++
            log("onDoubleTap = $doubleTapCount")
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            log("onLongPress = $doubleTapCount")
            // The count is never reset here, so after a sixth double tap no long press runs the
            // function; a new listener starts again at zero.
            if (doubleTapCount == 5) {
                unlockFunction.invoke()
            }
        }
    }

    init {
        detector = GestureDetectorCompat(this.context, listener)
        detector.setIsLongpressEnabled(true)
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        detector.onTouchEvent(event)
        log("onTouch")
        return true
    }
}
