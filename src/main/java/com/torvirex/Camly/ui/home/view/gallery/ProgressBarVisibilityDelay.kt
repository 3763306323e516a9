package com.torvirex.Camly.ui.home.view.gallery

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar

/**
 * A waiter that appears only when it is asked to stay visible for longer than SHOW_DELAY ms, so a
 * quick load does not flash it. Hiding takes effect at once and cancels a pending show.
 */
class ProgressBarVisibilityDelay : ProgressBar {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private val showRunnable = Runnable { super.setVisibility(View.VISIBLE) }

    override fun setVisibility(visibility: Int) {
        removeCallbacks(showRunnable)
        if (visibility == View.VISIBLE && getVisibility() != View.VISIBLE) {
            postDelayed(showRunnable, SHOW_DELAY)
        } else {
            super.setVisibility(visibility)
        }
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(showRunnable)
        super.onDetachedFromWindow()
    }

    companion object {
        const val SHOW_DELAY = 300L
    }
}
