/*
 * Adapts BitmapToVideoEncoderSynch to IVideoEncoder by passing each call straight through: start
 * goes to startEncoding, encode is called once per frame bitmap, and end goes to stopEncoding.
 */
package com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.activity.unuseful

import android.graphics.Bitmap

import java.io.File

class BitmapToVideoEncoderImpl : IVideoEncoder {
  val encoder = BitmapToVideoEncoderSynch()

  override fun encode(bitmap: Bitmap) {
    encoder.encode(bitmap)
  }

  override fun end() {
    encoder.stopEncoding()
  }

  override fun start(width: Int, height: Int, framesRate: Int, file: File) {
    encoder.startEncoding(width, height, framesRate, file)
  }
}
