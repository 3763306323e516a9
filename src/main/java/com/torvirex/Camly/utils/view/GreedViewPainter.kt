/*
 * Draws an evenly spaced grid of guide lines inside a rectangle on a canvas, and keeps track of
 * which grid density is active. An index into the sections array picks both the number of cells
 * per side and the matching icon, and switchSectionsCount cycles that index. onDraw draws every
 * line twice, first wide and dark, then narrow and light, so the lines stay visible over both
 * bright and dark images.
 */
package com.torvirex.Camly.utils.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF

import com.torvirex.Camly.R
import com.torvirex.Camly.utils.Utils

class GreedViewPainter(val context: Context) {

    private val gridStrokeWidthDark: Float = Utils.dpToPx(2.5f, context)
    private val gridStrokeWidthLight: Float = Utils.dpToPx(1.5f, context)

    private val gridColorDark = Color.argb((255 * 0.20).toInt(), 0, 0, 0)
    private val gridColorLight = Color.argb((255 * 0.40).toInt(), 0xff, 0xff, 0xff)

    private val paint: Paint = Paint().apply {
        flags = Paint.ANTI_ALIAS_FLAG
        color = Color.argb((255 * 0.7).toInt(), 255, 255, 255)
        style = Paint.Style.STROKE
        strokeWidth = 2f
    }
    private val iconsList = intArrayOf(R.drawable.edit_tool_mask_greed_on, R.drawable.edit_tool_mask_greed_on, R.drawable.edit_tool_mask_greed_on, R.drawable.edit_tool_mask_greed_off)
    /**
     * Cells per side for each position. A count of 1 draws no inner lines and pairs with the off
     * icon at the same index in iconsList.
     */
    private val sections = intArrayOf(3, 6, 12, 1)

    /**
     * Starts at the last entry, so the grid begins with no lines. switchSectionsCount then steps
     * through indices 3, 0, 1, 2, 3, giving 3, 6, 12 and then 1 cell.
     */
    private var sectionsPosition: Int = 3

    fun switchSectionsCount() {
        sectionsPosition++

        if (sectionsPosition >= sections.size)
            sectionsPosition = 0
    }

    fun getSectionsCount(): Int {
        return sections[sectionsPosition]
    }

    fun getIconResId(): Int {
        return iconsList[sectionsPosition]
    }

    /**
     * The dark pass goes first so that the lighter, thinner line lands on top and leaves a dark
     * edge on each side.
     */
    fun onDraw(canvas: Canvas, rect: RectF) {
        paint.apply {
            strokeWidth = gridStrokeWidthDark
            color = gridColorDark
        }
        drawGrid(canvas, rect)
        paint.apply {
            strokeWidth = gridStrokeWidthLight
            color = gridColorLight
        }
        drawGrid(canvas, rect)
    }

    /**
     * Draws sectionsCount - 1 vertical and sectionsCount - 1 horizontal lines at fractions i/n of
     * the rectangle, leaving its edges undrawn. For example, width 300 with n = 3 puts vertical
     * lines at left + 100 and left + 200. It uses whatever stroke and color the paint currently
     * holds.
     */
    fun drawGrid(canvas: Canvas, rect: RectF) {
        val sectionsCount = getSectionsCount()

        run {
            var i = 1
            while (i < sectionsCount) {
                val step = rect.width() * i / sectionsCount
                canvas.drawLine(rect.left + step, rect.top, rect.left + step, rect.bottom, paint)
                ++i
            }
        }


        var i = 1
        while (i < sectionsCount) {
            val step = rect.height() * i / sectionsCount
            canvas.drawLine(rect.left, rect.top + step, rect.right, rect.top + step, paint)
            ++i
        }
    }


}
