/*
 * Draws a swipe-to-delete background behind RecyclerView rows swiped left or right: the strip the
 * row uncovers is filled, and an icon is placed near the edge the swipe started from. Dragging is
 * disabled, and subclasses supply onSwiped.
 */
package com.torvirex.Camly.ui.edit.view.filter.historyToFilter

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.torvirex.Camly.R

abstract class SwipeToDeleteCallback(val context: Context) : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
    val rect = Rect()
    val paint = Paint().apply {
        color = Color.parseColor("#80ff0000")
        style = Paint.Style.FILL
    }
    val icon: Drawable = context.resources.getDrawable(R.drawable.edit_lights_mask_clear)

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        val itemView = viewHolder.itemView
        val itemHeight = itemView.bottom - itemView.top

        // For a left swipe dX is negative, so with right at 1080 and dX at -200 the strip spans
        // 880 to 1080; a right swipe uses left to left plus dX instead.
        rect.set(itemView.right + dX.toInt(), itemView.top, itemView.right, itemView.bottom)
        if (dX > 0) {
            rect.left = itemView.left
            rect.right = itemView.left + dX.toInt()
        }

        c.save()
        // Clipping to the strip reveals the icon only as far as the row has moved, and
        // save/restore keep the clip off the row that super draws afterwards.
        c.clipRect(rect)
        c.drawRect(rect, paint)

        val iconHeight = icon.intrinsicHeight
        val iconWidth = icon.intrinsicWidth

        val iconTop = itemView.top + (itemHeight - iconHeight) / 2
        val iconBottom = iconTop + iconHeight

        // The side inset equals the vertical gap around the icon: a 120 px row and a 48 px icon
        // give 36 px.
        var iconLeft = itemView.right - (itemHeight - iconHeight) / 2 - iconWidth
        var iconRight = itemView.right - (itemHeight - iconHeight) / 2

        if (dX > 0) {
            iconLeft = itemView.left + (itemHeight - iconHeight) / 2
            iconRight = itemView.left + (itemHeight - iconHeight) / 2 + iconWidth
        }

        icon.setBounds(iconLeft, iconTop, iconRight, iconBottom)
        icon.draw(c)

        c.restore()

        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        return false
    }
}
