/*
 * getItemOffsets reserves room after every row except the adapter's last item: on the right for a
 * horizontal list, at the bottom otherwise. onDraw paints the drawable into that room, shifted by
 * the child's translation so the divider follows rows while they animate. Until setDrawable is
 * called, nothing is reserved or drawn. Any orientation value other than RecyclerView.HORIZONTAL
 * is treated as vertical.
 */
package com.torvirex.Camly.ui.edit.view.filter.historyRecycler

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A divider drawn between rows only (none after the last row), at the rows' current (animated)
 * positions. orientation: 0 horizontal list (vertical divider lines), 1 vertical list.
 */
class DividerItemDecorationFixed(context: Context, private val orientation: Int) : RecyclerView.ItemDecoration() {
    private var divider: Drawable? = null

    fun setDrawable(drawable: Drawable) {
        divider = drawable
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Without a drawable, no offset of its own is set.
        val divider = divider ?: return
        val position = parent.getChildAdapterPosition(view)
        val count = parent.adapter?.itemCount ?: 0
        // Example: with 5 items, positions 0 to 3 get a gap and 4 does not. With 0 items, count -
        // 1 is -1, so every row is skipped.
        if (position == RecyclerView.NO_POSITION || position >= count - 1) {
            outRect.setEmpty()
        } else if (orientation == RecyclerView.HORIZONTAL) {
            outRect.set(0, 0, divider.intrinsicWidth, 0)
        } else {
            outRect.set(0, 0, 0, divider.intrinsicHeight)
        }
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val divider = divider ?: return
        val count = parent.adapter?.itemCount ?: 0
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            // Same rule as getItemOffsets, so dividers are drawn only where room was reserved.
            if (position == RecyclerView.NO_POSITION || position >= count - 1) continue
            if (orientation == RecyclerView.HORIZONTAL) {
                // The translation is truncated to whole pixels when it is added.
                val left = child.right + child.translationX.toInt()
                divider.setBounds(left, child.top, left + divider.intrinsicWidth, child.bottom)
            } else {
                val top = child.bottom + child.translationY.toInt()
                divider.setBounds(child.left, top, child.right, top + divider.intrinsicHeight)
            }
            divider.draw(canvas)
        }
    }
}
