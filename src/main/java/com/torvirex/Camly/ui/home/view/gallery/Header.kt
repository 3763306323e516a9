/*
 * The view holder for the gallery header. It moves and fades its parallax views as the list
 * scrolls. Setting recyclerView registers a scroll listener, and each scroll event calls
 * updateInnerHeight. That method turns the first visible child's position into a top padding, sets
 * the background's size and gravity, and sets the title's alpha. bind() first sets the header's
 * overall height from orientation and header visibility, then applies the current scroll offset.
 */
package com.torvirex.Camly.ui.home.view.gallery

import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torvirex.Camly.R
import com.torvirex.Camly.ui.home.view.PickerActivityInterface
import com.torvirex.Camly.utils.Utils
import com.torvirex.Camly.utils.get_activity

class Header(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val TAG = "Header"

    var recyclerView: RecyclerView? = null
        set(value) {
            field = value
            // Removing before adding stops the listener from being registered twice when the same
            // RecyclerView is assigned again.
            value?.removeOnScrollListener(onScrollListenerHeight)
            value?.addOnScrollListener(onScrollListenerHeight)
        }

    init {
        itemView.findViewById<View>(R.id.parallax_text)?.apply {
            (layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = Utils.getStatusBarHeight(context) / 2
            // Reassigning the params makes the view apply the changed top margin, which is half
            // the status bar height.
            layoutParams = layoutParams
        }
    }

    val headerHeight by lazy {
        itemView.context.resources.getDimensionPixelSize(R.dimen.headerHeight)
    }

    /**
     * This is resolved once, on first access, from whatever recyclerView holds at that moment.
     */
    val gridLayoutManager : GridLayoutManager? by lazy {
        recyclerView?.layoutManager as? GridLayoutManager
    }

    val onScrollListenerHeight = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            updateInnerHeight()
        }
    }

    private fun updateInnerHeight() {
        // Without a LinearLayoutManager the position is NO_POSITION, so neither branch below runs
        // and diff stays 0.
        val firstVisiblePosition = (recyclerView?.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() ?: RecyclerView.NO_POSITION

        var diff = 0
        // When the header is first, diff becomes minus its visible part. For example, height 500
        // and top -200 give diff -300.
        if (firstVisiblePosition == 0) {
            val childAt = recyclerView?.getChildAt(0)
            val bottom = if (childAt != null) { childAt.height - Math.abs(childAt.top) } else { 0 }
            diff -= bottom
        }

        // When the header has scrolled off, diff is the distance the next row sits above the top.
        // For example, top -40 gives 40.
        if (firstVisiblePosition == 1) {
            val childAt = recyclerView?.getChildAt(0)
            val bottom = if (childAt != null) { childAt.top } else { 0 }
            diff = Math.abs(bottom)
        }

        val itemView = this.itemView as? FrameLayout
        itemView?.clipToPadding = false
        itemView?.clipChildren = false
        (itemView?.parent as? ViewGroup)?.clipToPadding = false
        (itemView?.parent as? ViewGroup)?.clipChildren = false

        // In landscape, or with the header hidden, the offset is reset so the padding and alpha go
        // back to their defaults.
        if (recyclerView?.context?.resources?.configuration?.orientation == ORIENTATION_LANDSCAPE) {
            diff = 0
        }
        if ((recyclerView?.context?.get_activity() as? PickerActivityInterface)?.isHeaderShow() == false) {
            diff = 0
        }


        // If itemView is not a FrameLayout, 168dp is used instead.
        val maxHeight = itemView?.height ?: Utils.dpToPx(168.0F, this.itemView.context).toInt()

        // Title starts fading once the scroll offset passes a sixth of the header height
        val totalDiff = ((diff * 1.0F / maxHeight) - 0.16666667f) / 0.8333333f
        // For example, maxHeight 600 and diff 300 give (0.5 - 0.1667) / 0.8333 = 0.4, so alpha is
        // 0.6. Values below a sixth clamp to 0.
        val alphaDiff = Math.max(0F, totalDiff)

        if (diff > 0) {
            (itemView?.findViewById<ImageView>(R.id.parallax_bg)?.layoutParams as? FrameLayout.LayoutParams)?.let {
                it.height = maxHeight
                it.gravity = Gravity.CENTER
            }
            itemView?.findViewById<ImageView>(R.id.parallax_text)?.alpha = 1f - alphaDiff
        }else {
            (itemView?.findViewById<ImageView>(R.id.parallax_bg)?.layoutParams as? FrameLayout.LayoutParams)?.let {
                it.height =  FrameLayout.LayoutParams.MATCH_PARENT
                it.gravity = Gravity.BOTTOM
            }
            itemView?.findViewById<ImageView>(R.id.parallax_text)?.alpha = 1f
        }


        itemView?.let {
            // A top padding equal to diff pushes the header content down.
            it.setPadding(0,diff,0,0)
        }
        this.itemView.invalidate()
        (this.itemView.parent as? ViewGroup)?.invalidate()

    }


    private fun updateTotalHeight() {
        // The header is treated as shown when the activity is not a PickerActivityInterface.
        val showHeader = ((recyclerView?.context?.get_activity() as? PickerActivityInterface)?.isHeaderShow()) ?: true
        val h = (if (showHeader)  (recyclerView?.resources?.getDimensionPixelOffset(R.dimen.gallery_banner_height) ?: 0) else  0)
        val isLandscape = recyclerView?.context?.resources?.configuration?.orientation == ORIENTATION_LANDSCAPE

        var totalHeight = if (!isLandscape && showHeader) h else 0
        (itemView as? FrameLayoutClipToBottom)?.topClipDistance =
                if (!isLandscape && showHeader) -3000 else 0

        // When both the measured and requested heights already match, the method returns early so
        // each bind does not trigger another layout pass.
        if (itemView.height == totalHeight && itemView.layoutParams?.height == totalHeight) return


        itemView.layoutParams?.height = totalHeight
        itemView.invalidate()
        itemView.requestLayout()


        (itemView.parent as? ViewGroup)?.invalidate()
        (itemView.parent as? ViewGroup)?.requestLayout()


        recyclerView?.invalidate()
        recyclerView?.requestLayout()
    }

    fun bind() {
        // The height is set before the scroll-dependent offsets, which read itemView.height.
        updateTotalHeight()
        updateInnerHeight()
    }
}

/**
 * Limits this value to min..max. For example, 1.5 clamped to 0..1 gives 1.
 */
private fun Float.clamp(min: Float, max: Float): Float {
    return Math.max(Math.min(max,this),min)
}
private fun Float.pow(value: Float): Float {
    return Math.pow(this.toDouble(), value.toDouble()).toFloat()
}
