/*
 * Uses the same brush as MeshControllerMaskDraw, but DST_OUT makes each circle clear the mask
 * where it lands.
 */
package com.torvirex.Camly.ui.edit.view.design

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode

class MeshControllerMaskErase(context: Context, bitmapMask: Bitmap)
    : MeshControllerMaskDraw(context, bitmapMask) {

    init {
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
    }

}
