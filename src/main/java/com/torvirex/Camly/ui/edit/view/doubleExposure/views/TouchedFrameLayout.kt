/*
 * Decides which touch gestures this frame takes from its children and feeds to the image view's
 * sticker and paint controllers. On a single-finger down it checks whether the finger is over the
 * layers list or over a sticker controller, and it stores that choice in moveEventToImageView.
 * While the flag is set, the frame intercepts the gesture, and onTouchEvent passes events to the
 * controllers until an up, cancel or outside event ends it.
 */
package com.torvirex.Camly.ui.edit.view.doubleExposure.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.view.doubleExposure.DoubleExposureImageView

class TouchedFrameLayout : FrameLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    private val imageView: DoubleExposureImageView? by lazy {
        findViewById<DoubleExposureImageView>(R.id.sizeView)
    }

    private val layersRecyclerViewLayout: View? by lazy {
        findViewById(R.id.layersRecyclerViewLayout)
    }

    /**
     * When false, interception falls straight through to FrameLayout and no sticker routing takes
     * place.
     */
    var isInterceptAllow = true
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        if (!isInterceptAllow) {
            return super.onInterceptTouchEvent(ev)
        }

        ev?.let { event ->
            if (event.action == MotionEvent.ACTION_DOWN && event.pointerCount == 1) {
                // The layers list takes priority, so a down over it goes to the list even if a
                // sticker lies beneath it.
                if (layersRecyclerViewLayout?.contains(event) == true) {
                    moveEventToImageView = false
                } else if (imageView?.stickerController?.getContollerByPointAndDots(PointF(event.x, event.y)) != null) {
                    moveEventToImageView = true
                }
            }

            // When not routing, the sticker controller's active touch and rotate scroll are
            // switched off before normal dispatch.
            if (moveEventToImageView != true) {
                imageView?.stickerController?.lastTouchOff()
                imageView?.stickerController?.isRotateScroll = false
                return super.onInterceptTouchEvent(ev)
            } else
                return moveEventToImageView
        }
        return false
    }

    // True while a gesture that started on a sticker is routed to the image view's controllers
    private var moveEventToImageView = false
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (moveEventToImageView && event != null) {
            // The paint controller gets first claim on each event. The sticker controller sees the
            // event only when paint reports it unhandled.
            val hasTouched = imageView?.paintController?.onTouchEvent(event) == true
            if (!hasTouched) {
                imageView?.stickerController?.onTouchEvent(event)
            }
            if (event.isCancelAction) {
                moveEventToImageView = false
            }
            // Returning true keeps the rest of the gesture coming to this layout.
            return true
        }

        imageView?.stickerController?.lastTouchOff()
        return super.onTouchEvent(event)
    }
}
