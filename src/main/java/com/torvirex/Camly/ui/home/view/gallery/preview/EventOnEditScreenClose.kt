/*
 * Gathers what the edit screen holds as it closes: its history, the image view's matrix, the
 * KEY_URL string extra, the displayed image's bounds on screen and the edited bitmap. The
 * secondary constructor reads each value from an EditActivity through safe calls, so a null link
 * anywhere in a chain leaves that field null.
 */
package com.torvirex.Camly.ui.home.view.gallery.preview

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF

import com.torvirex.Camly.ui.edit.EditActivity
import com.torvirex.Camly.ui.edit.actions_history.History

class EventOnEditScreenClose(val history: History?, val imageMatrix: Matrix?, val initUrl: String?, val imageViewRect: Rect?, val bitmapEdited: Bitmap?) {

    companion object {
        var ANIMATION_DELAY = 500L
    }

    constructor(editActivity: EditActivity?) : this(
            editActivity?.history,
            editActivity
                    ?.filterViewFragment
                    ?.imageView
                    ?.imageMatrix,
            editActivity
                    ?.intent
                    ?.extras
                    ?.getString("KEY_URL"),
            editActivity
                    ?.filterViewFragment
                    ?.imageView
                    ?.run {
                        // Each view's left and top are relative to its parent, so summing them
                        // over the view and all its View ancestors gives an offset from the
                        // outermost view.
                        val leftParents = currentAndParents().map { it.left }.sum()
                        val topParents = currentAndParents().map { it.top }.sum()
                        val identityMatrix = this.getImageViewMatrix(this.displayMatrix)
                        // A non-null image view with no drawable throws here instead of producing
                        // a null rect.
                        val imageDrawable = drawable!!
                        val dw = imageDrawable.intrinsicWidth.toFloat()
                        val dh = imageDrawable.intrinsicHeight.toFloat()
                        val bitmapRect = RectF(0f, 0f, dw, dh)
                        // Maps the drawable's intrinsic bounds into view coordinates; if the
                        // matrix is null the rect stays at 0, 0, dw, dh.
                        identityMatrix?.mapRect(bitmapRect)
                        // Shifts the mapped rect by the ancestors' offsets, e.g. a mapped left of
                        // 10 with summed lefts of 25 gives 35.
                        val left = bitmapRect.left.toInt() + leftParents
                        val top = bitmapRect.top.toInt() + topParents
                        val right = bitmapRect.right.toInt() + leftParents
                        val bottom = bitmapRect.bottom.toInt() + topParents
                        Rect(left, top, right, bottom)
                    },
            editActivity?.bitmap
    )
}
