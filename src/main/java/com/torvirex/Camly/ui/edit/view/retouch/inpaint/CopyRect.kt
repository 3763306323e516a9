/*
 * Pairs two RectF values. clone copies both, so edits to the copy leave the original's rectangles
 * untouched.
 */
package com.torvirex.Camly.ui.edit.view.retouch.inpaint

import android.graphics.RectF

data class CopyRect(val first: RectF, val second: RectF) {

    fun clone(): CopyRect = CopyRect(first.clone(), second.clone())

}
