/*
 * Adds vertical-drag detection to a ViewPager. Once the touch slop is passed,
 * onInterceptTouchEvent decides once per gesture whether the drag is clearly vertical.
 * onTouchEvent then turns an intercepted drag into an onScrollStart call, repeated onScrollProcess
 * calls and a final onScrollEnd call for subclasses. Horizontal swipes and multi-touch keep the
 * normal pager behaviour.
 */
package com.torvirex.Camly.ui.home.view.gallery.preview

import android.content.Context
import android.graphics.PointF
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

import kotlin.math.abs

open class ViewPagerScrollable : ViewPager {

    /**
     * Latest scroll state reported to the page change listener.
     */
    var pageScrollState: Int = 0
        private set

    /**
     * Any value other than exactly 1f hides the pager, so the pager stays invisible at every
     * partial value.
     */
    var visibilityAnimation = 0f
        set(value) {
            field = value
            visibility = if (value == 1f) View.VISIBLE else View.INVISIBLE
        }
    var mTouchSlop: Int = 0
        private set

    var isScroll: Boolean = false
        private set

    /**
     * Null means not yet decided for this gesture, true means the vertical drag is taken over, and
     * false means it is left to the pager.
     */
    var isIntercept: Boolean? = null
        private set

    var startPoint: PointF = PointF(0f, 0f)
        private set

    var scrollStartPoint: PointF = PointF(0f, 0f)
        private set

    open fun onScrollStart(ev: MotionEvent) {
    }

    open fun onScrollProcess(ev: MotionEvent) {
    }

    open fun onScrollEnd(ev: MotionEvent) {
    }

    constructor(context: Context) : super(context) {
        // The paging slop from the platform configuration: how far a finger must move before its
        // direction is judged.
        mTouchSlop = ViewConfiguration.get(context).scaledPagingTouchSlop
        addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrollStateChanged(state: Int) {
                pageScrollState = state
                Log.e("TAGA", "state = "+state)
            }
        })
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        mTouchSlop = ViewConfiguration.get(context).scaledPagingTouchSlop
        addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrollStateChanged(state: Int) {
                pageScrollState = state
                Log.e("TAGA", "state = "+state)
            }
        })
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
            try {
                ev?.let { event ->
                    if (event.pointerCount > 1) {
                        isIntercept = false
                        return@let
                    }
                    val action = event.action and MotionEvent.ACTION_MASK
                    if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_OUTSIDE)
                        isIntercept = false

                    if (action == MotionEvent.ACTION_DOWN) {
                        startPoint.set(event.x, event.y)
                        isIntercept = null
                    }

                    // Decided once per gesture. For example, yDiff 30 and xDiff 10 gives 15 > 10,
                    // so the pager intercepts; yDiff 30 and xDiff 20 gives 15 < 20, so the drag is
                    // left to the pager.
                    if (action == MotionEvent.ACTION_MOVE && isIntercept == null) {
                        val yDiff = abs(startPoint.y - event.y)
                        val xDiff = abs(startPoint.x - event.x)
                        if (yDiff >= mTouchSlop || xDiff >= mTouchSlop)
                            isIntercept = yDiff * 0.5 > xDiff // take over only clearly vertical drags
                    }
                }
            } catch (e: Throwable) { e.printStackTrace(); return false }
            try {
                // Intercepts when the pager itself wants a page drag or when a vertical drag was
                // detected.
                return (super.onInterceptTouchEvent(ev) || isIntercept == true)
            } catch (e: Throwable) { e.printStackTrace(); return false }
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        ev?.let event@ { event ->
            val action = event.action and MotionEvent.ACTION_MASK
            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_OUTSIDE)
                isIntercept = false

            // The first move after interception records scrollStartPoint and calls onScrollStart.
            // onScrollProcess then runs on that same event with zero distance, and again on every
            // later move.
            if (action == MotionEvent.ACTION_MOVE && isIntercept == true) {
                if (isScroll.not()) {
                    isScroll = true
                    scrollStartPoint.set(event.x, event.y)
                    onScrollStart(event)
                }

                if (isScroll)
                    onScrollProcess(event)
            }

            // An up, cancel or outside event sets isIntercept to false, so the scroll ends on that
            // event and onScrollEnd receives the release position.
            if (isScroll && (isIntercept == null || isIntercept == false)) {
                isScroll = false
                onScrollEnd(event)
            }

        }

        try {
            // Consumes every event while a vertical scroll is running.
            return isScroll || super.onTouchEvent(ev) || isIntercept == true
        } catch (e: Throwable) { return false }
    }

}
