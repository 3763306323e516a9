/*
 * Offers an update step that takes a layer and returns the given bitmap.
 */
package com.torvirex.Camly.ui.edit.view.retouch.inpaint

import android.content.Context
import android.graphics.Bitmap

class LineSearcher(context: Context) {

    fun update(layer: InpaintLayer, bitmap: Bitmap): Bitmap {

        return bitmap
    }
}
