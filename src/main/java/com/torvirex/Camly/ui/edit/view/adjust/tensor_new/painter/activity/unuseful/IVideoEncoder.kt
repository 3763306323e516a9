/*
 * Common contract for writing a sequence of bitmaps into a video file: call start once, then
 * encode once per frame, then end; the factory picks the implementation.
 */
package com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.activity.unuseful

import android.graphics.Bitmap
import android.os.Build

import java.io.File
import java.io.IOException

interface IVideoEncoder {

  fun encode(bitmap: Bitmap)

  @Throws(IOException::class)
  fun end()

  @Throws(IOException::class)
  fun start(width: Int, height: Int, framesRate: Int = 15, file: File)

  companion object {
    // Lollipop and newer get BitmapToVideoEncoderImpl, while older devices fall back to the
    // jcodec-based SequenceEncoderImpl.
    fun factory(): IVideoEncoder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
          BitmapToVideoEncoderImpl()
        else
          SequenceEncoderImpl()
  }
}
