/*
 * Turns touch gestures into edits of the current ControllerItem. The scroll, rotation and scale
 * callbacks each pass the raw gesture value to their manager, which may snap it, then apply the
 * result to the item and redraw the ImageView. The managers keep snap state across callbacks, so
 * that state is cleared when a single-pointer gesture starts or is cancelled. setView and item
 * must be set before gestures arrive.
 */
package com.torvirex.Camly.ui.edit.view.design.stickersView.gestureController

import android.content.Context
import android.graphics.Point
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.ImageView

import com.torvirex.Camly.ui.edit.view.borders.views.isCancelAction
import com.torvirex.Camly.ui.edit.view.design.stickersView.ControllerItem
import com.torvirex.Camly.ui.edit.view.design.stickersView.RotateController

class Controller(context: Context) : RotateController(context) {
    private var imageView: ImageView? = null
    /**
     * Setting an item attaches this controller's rotate and scale managers to it.
     */
    var item: ControllerItem? = null
        set(value) {
            field = value
            value?.rotateManager = rotateManager
            value?.scaleManager = scaleManager
        }
    val view: View?
        get() = imageView


    val scrollManager = ScrollManager()
    val rotateManager = RotateManager()
    val scaleManager = ScaleManager()


    fun setView(view: ImageView) {
        imageView = view
    }

    override fun onDown(e: MotionEvent?): Boolean {
        // Only a one-finger down resets scroll snapping, so a second finger mid-gesture keeps it.
        if ((e?.pointerCount ?: 0) <= 1) scrollManager.clearStateKeeper()
        return super.onDown(e)
    }

    override fun onRotation(
        radians: Double,
        p1: Point,
        p2: Point
    ) {
        // The manager's item and view are refreshed first, because RotateManager.onRotation throws
        // IllegalStateException when either is null.
        item?.rotateManager = rotateManager
        rotateManager.item = item
        rotateManager.view = imageView
        val angle = (Math.toDegrees(radians)).toFloat()
        val newAngle = rotateManager.onRotation(angle)
        item!!.rotateCenter(newAngle)
        imageView!!.invalidate()
        super.onRotation(radians, p1, p2)
    }

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        val scaleFactor = detector.scaleFactor
        item?.scaleManager = scaleManager
        scaleManager.item = item
        scaleManager.view = imageView
        val newScale = scaleManager.onScale(scaleFactor)
        item!!.scaleCenter(newScale)
        imageView!!.invalidate()
        return super.onScale(detector)
    }

    override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        val view = this.imageView ?: throw IllegalStateException("view is null")
        val item = this.item ?: throw IllegalStateException("item is null")
        this.scrollManager.view = view
        this.scrollManager.item = item
        val r = scrollManager.onScroll(e1, e2, distanceX, distanceY)
        // Scroll distances are the previous position minus the current one, so the item moves by
        // their negation, and super receives the snapped distances.
        item.translate(-r.first, -r.second)
        view.invalidate()
        return super.onScroll(e1, e2, r.first, r.second)
    }


    override fun onTouchEvent(event: MotionEvent?) {
        super.onTouchEvent(event)
        // Once a cancel action leaves at most one pointer, all three managers' snap states are
        // cleared.
        if (event.isCancelAction()) {
            if ((event?.pointerCount ?: 0) <= 1) {
                scrollManager.clearStateKeeper()
                rotateManager.clearStateKeeper()
                scaleManager.clearStateKeeper()
                imageView?.postInvalidate()
            }
        }
    }

}
