/*
 * Holds the snapping rule shared by gesture managers. A moving coordinate that comes within
 * touchSlop of a fixed line is pulled onto it, then held until the gesture travels more than
 * touchSlop past where the snap began. The snap state lives in a StateKeeper that the caller
 * passes in, so one gesture must reuse one keeper. Process-wide flags switch snapping on or off.
 */
package com.torvirex.Camly.ui.edit.view.design.stickersView.gestureController

import android.graphics.RectF
import android.view.ViewParent
import android.widget.ImageView

import com.torvirex.Camly.ui.edit.view.borders.BorderImageView
import com.torvirex.Camly.ui.edit.view.borders.getCropAreaAtBitmap
import com.torvirex.Camly.ui.edit.view.borders.BorderViewFragment
import com.torvirex.Camly.ui.edit.view.design.stickersView.ControllerItem

import kotlin.math.abs

open class AbstractManager {
    var item: ControllerItem? = null
    open var view: ImageView? = null

    protected open fun mergeToLine(
        movePoint: Float,
        staticPoint: Float,
        shift: Float,
        eventPoint: Float,
        state: StateKeeper,
        touchSlop: Float
    ): Float? {
        // Entering the snap returns movePoint minus staticPoint, which puts movePoint on the line
        // once it is subtracted; for example, movePoint 103, staticPoint 100 and touchSlop 10 give
        // 3.
        if (state.state == StateKeeper.STATE_NONE) {
            if (abs(staticPoint - movePoint) < touchSlop) {
                state.state = StateKeeper.STATE_MAGNETED
                state.onMagnetEventPosition = eventPoint
                state.magnettedLine = staticPoint
                return (staticPoint - movePoint).let { -it }

            }
        } else if (state.state == StateKeeper.STATE_MAGNETED) {
            // While the event stays within touchSlop of the position recorded at the snap, the
            // result is 0, which keeps the item on the line.
            if (abs(state.onMagnetEventPosition!! - eventPoint) > touchSlop) {
                state.state = StateKeeper.STATE_NONE
                // On release, the result is the recorded position minus the current one, which
                // restores the travel held back during the snap.
                return (eventPoint - state.onMagnetEventPosition!!).let { -it }
            }
            return 0f
        }
        // A null result means no snap applies, so the caller keeps its own value.
        return null
    }

    protected fun mergeToLine(
        movePoints: List<Float>,
        staticPoints: List<Float>,
        shift: Float,
        eventPoint: Float,
        stateKeeper: StateKeeper,
        touchSlop: Float
    ): Float? {
        // The first non-null pair wins, and in STATE_MAGNETED the first pair always returns a
        // value.
        for (movePoint in movePoints) {
            for (staticPoint in staticPoints) {
                val r = mergeToLine(
                    movePoint,
                    staticPoint,
                    shift,
                    eventPoint,
                    stateKeeper,
                    touchSlop
                )
                if (r != null) return r

            }
        }
        return null
    }


    companion object {
        var isMagnetEnable = true
        var isMagnetEnableForX = true
        var isMagnetEnableForY = true
        var isMagnetEnableForRotate = true
        var isMagnetEnableForScale = true
    }

    /**
     * Starts from the drawable's intrinsic size, or 0 when there is no view or drawable; for a
     * BorderImageView it is replaced by the crop area from the enclosing BorderViewFragment, if
     * one is found.
     */
    val bitmapRect: RectF
        get() {
            val bitmapRect = RectF(
                0f,
                0f,
                view?.drawable?.intrinsicWidth?.toFloat() ?: 0f,
                view?.drawable?.intrinsicHeight?.toFloat() ?: 0f
            )
            if (view is BorderImageView) {
                val imageView = view
                var fragment: BorderViewFragment? = null
                if (imageView != null) {
                    // Walk up from the view itself to the nearest enclosing BorderViewFragment
                    var candidate: Any? = imageView
                    var parent: ViewParent? = imageView.parent
                    while (candidate != null && candidate !is BorderViewFragment) {
                        candidate = parent
                        parent = parent?.parent
                    }
                    fragment = candidate as BorderViewFragment?
                }
                val p = fragment?.cropPresenter
                val r = (p?.photoCropView?.cropView?.getCropAreaAtBitmap())
                if (r != null) bitmapRect.set(r)
            }
            return bitmapRect
        }
}
