/*
 * Routes touches either to the border image's sticker controller or to normal FrameLayout
 * dispatch. On a one-finger down outside the layers panel, onInterceptTouchEvent asks the image's
 * sticker controller for a controller under the touch point. A hit sets a flag that makes this
 * layout intercept the gesture. onTouchEvent then forwards each following event to that controller
 * until an up, cancel or outside action clears the flag. Setting isInterceptAllow to false skips
 * all of this and uses the default intercept.
 */
package com.torvirex.Camly.ui.edit.view.borders.views

import android.content.Context
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.view.borders.BorderImageView

class TouchedFrameLayout : FrameLayout {
    private val imageView: BorderImageView? by lazy { findViewById<BorderImageView?>(R.id.sizeView) }
    private val layersRecyclerViewLayout: View? by lazy { findViewById<View?>(R.id.layersRecyclerViewLayout)}
    /**
     * Set on a routed down and kept for the rest of the gesture; onTouchEvent clears it when the
     * gesture ends.
     */
    private var moveEventToImageView = false
    /**
     * When false, onInterceptTouchEvent defers straight to FrameLayout and never changes the
     * routing flag.
     */
    var isInterceptAllow = true

    constructor(context: Context) : super(context)
    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet)
    constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr)
    constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attributeSet, defStyleAttr, defStyleRes)

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        if (!isInterceptAllow) return super.onInterceptTouchEvent(ev)
        if (ev == null) return false

        // Only a one-finger down decides routing. A down inside the visible layers panel forces
        // normal dispatch, and a down that hits no controller leaves the flag as it was.
        if (ev.action == MotionEvent.ACTION_DOWN && ev.pointerCount == 1) {
            if (layersRecyclerViewLayout.contains(ev)) {
                moveEventToImageView = false
            } else {
                val touchedController = imageView?.stickerController?.getContollerByPointAndDots(PointF(ev.x, ev.y))
                if (touchedController != null) {
                    moveEventToImageView = true
                }
            }
        }
        // Without routing, lastTouchOff is called and isRotateScroll is cleared before the default
        // intercept result is returned.
        if (!moveEventToImageView) {
            imageView?.stickerController?.lastTouchOff()
            imageView?.stickerController?.isRotateScroll = false
            return super.onInterceptTouchEvent(ev)
        }
        return moveEventToImageView
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Returns true for every event of a routed gesture, even when no image or controller is
        // found.
        if (moveEventToImageView && event != null) {
            val controller =
                imageView?.stickerController
            controller?.onTouchEvent(event)
            if (event.isCancelAction())
                moveEventToImageView = false
            return true
        } else {
            imageView?.stickerController?.lastTouchOff()
            return super.onTouchEvent(event)
        }
    }
}
