/*
 * A FrameLayout that clips its own drawing to a rectangle that ends at its bottom edge, with a top
 * edge that can be moved. setWillNotDraw(false) is needed so that onDraw runs.
 */
package com.torvirex.Camly.ui.home.view.gallery

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.widget.FrameLayout

class FrameLayoutClipToBottom : FrameLayout {
    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    init {
        setWillNotDraw(false)
    }

    /**
     * The top edge of the clip in view coordinates; the default -3000 lies far above the view.
     */
    var topClipDistance = -3000

    override fun onDraw(canvas: Canvas?) {
        // The clip is set before super.onDraw, so the drawing that follows is limited to it.
        canvas?.clipRect(0, topClipDistance, width, height)
        super.onDraw(canvas)
    }
}
