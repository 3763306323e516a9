/*
 * Encodes bitmaps into a video file with jcodec's AndroidSequenceEncoder. start opens a writable
 * channel on the file and builds the encoder at framesRate frames per second, passed as the
 * Rational framesRate/1; width and height are ignored here.
 */
package com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.activity.unuseful

import android.graphics.Bitmap

import java.io.File
import java.io.IOException

import org.jcodec.api.android.AndroidSequenceEncoder
import org.jcodec.common.io.NIOUtils
import org.jcodec.common.io.SeekableByteChannel
import org.jcodec.common.model.Rational

class SequenceEncoderImpl : IVideoEncoder {
  private var encoder: AndroidSequenceEncoder? = null
  private var out: SeekableByteChannel? = null

  override fun encode(bitmap: Bitmap) {
    // Before start, encoder is null, so frames passed in are dropped without error.
    encoder?.encodeImage(bitmap)
  }

  @Throws(IOException::class)
  override fun end() {
    // The encoder finishes writing before its output channel is closed, and any error while
    // closing is swallowed by closeQuietly.
    encoder?.finish()
    NIOUtils.closeQuietly(out)
  }

  @Throws(IOException::class)
  override fun start(width: Int, height: Int, framesRate: Int, file: File) {
    out = NIOUtils.writableFileChannel(file.absolutePath)
    encoder = AndroidSequenceEncoder(out, Rational.R(framesRate, 1))
  }
}
