/*
 * Blurs Android bitmaps through a native library that is loaded when the object is first used.
 * blurBitmap blurs a mutable ARGB_8888 copy and returns it, while blurCurrentBitmap changes the
 * given bitmap in place. Both reject null or recycled input, skip the native call when radius is
 * below 1, and throw when the native result is negative.
 */
package com.torvirex.camlycommon

import android.graphics.Bitmap

object NativeBlur {

    init {
        System.loadLibrary("camlycommon")
    }

    private external fun nativeBlurBitmap(bmp: Bitmap?, radius: Int): Int

    fun blurBitmap(bmp: Bitmap?, radius: Int): Bitmap {
        if (bmp == null) throw IllegalArgumentException("Bitmap is null")
        if (bmp.isRecycled) throw IllegalArgumentException("Bitmap is Recycled")

        val bitmapOut = bmp.copy(Bitmap.Config.ARGB_8888, true)

        // A radius of 0 or less still returns the unblurred copy.
        if (radius < 1) return bitmapOut

        val ret = nativeBlurBitmap(bitmapOut, radius)
        if (ret < 0) throw IllegalArgumentException("Blur exception")
        return bitmapOut
    }

    fun blurCurrentBitmap(bmp: Bitmap?, radius: Int) {
        if (bmp == null) throw IllegalArgumentException("Bitmap is null")
        if (bmp.isRecycled) throw IllegalArgumentException("Bitmap is Recycled")

        if (radius < 1) return

        val ret = nativeBlurBitmap(bmp, radius)
        if (ret < 0) throw IllegalArgumentException("Blur exception")
    }

    external fun signRemoveBg(fileMd5: String): String
}
