/*
 * Holds an 8-bit depth buffer with its dimensions and the rotation to apply after decoding, and
 * renders it as an opaque grayscale bitmap.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import android.graphics.Bitmap

import com.torvirex.Camly.utils.BitmapUtils

data class DepthData(val depths: ByteArray,
                     val width: Int,
                     val height: Int,
                     val orientationDegreesPost : Int = 0){

    fun toBitmap():Bitmap?{
        // Returns null when a dimension is not positive or the buffer is shorter than
        // width*height. The product is computed as a Long so that large dimensions cannot
        // overflow.
        if (width <= 0 || height <= 0 || width.toLong() * height.toLong() > depths.size) {
            return null
        }
        try {
            val pixels =
                    IntArray(width * height) { i ->
                        val bt = (depths[i].toInt() and 0xff)
                        val a = 0xff
                        val r = bt shl 16
                        val g = bt shl 8
                        val b = bt
                        return@IntArray (a shl 24) or r or g or b
                    }
            return BitmapUtils.rotateBitmap(
                    Bitmap.createBitmap(pixels,width,height,
                        Bitmap.Config.ARGB_8888), orientationDegreesPost)
                    .also {
                        it.setHasAlpha(true)
                    }
        }catch (t:Throwable){
            t.printStackTrace()
        }
        return null
    }
}
