/*
 * Paints the given bitmap's own pixels at stroke positions through a 40-pixel shader stroke, with
 * edge pixels stretched beyond its bounds.
 */
package com.torvirex.Camly.ui.edit.view.retouch.paint

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Shader

class EraseItem(val bitmap: Bitmap) : PathItem2() {
    init {
        paint.apply {
            strokeWidth = 40f
            shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }

    }
}
