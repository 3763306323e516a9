package com.torvirex.Camly.ui.edit.view.filter.packsPanel

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

/**
 * Tells a single tap (confirmed, so it is not the first half of a double tap), a double tap and a
 * long press apart. onTouch sees every event first; onTouchDown and onMove see the down and move
 * events. item is the object the listener was made for (the row's item, or null).
 */
class OnDoubleTapTouchListener(
        val item: Any?,
        context: Context,
        private val onDoubleClick: (() -> Unit)? = null,
        private val onSingleTap: (() -> Unit)? = null,
        private val onLongTap: (() -> Unit)? = null,
        private val onTouch: ((View, MotionEvent) -> Unit)? = null,
        private val onTouchDown: (() -> Unit)? = null,
        private val onMove: ((MotionEvent) -> Unit)? = null
) : View.OnTouchListener {

    private val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            onSingleTap?.invoke()
            return onSingleTap != null
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            onDoubleClick?.invoke()
            return onDoubleClick != null
        }

        override fun onLongPress(e: MotionEvent) {
            onLongTap?.invoke()
        }
    })

    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        if (view == null || event == null) return false
        onTouch?.invoke(view, event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> onTouchDown?.invoke()
            MotionEvent.ACTION_MOVE -> onMove?.invoke(event)
        }
        return detector.onTouchEvent(event)
    }
}
