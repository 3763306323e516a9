/*
 * Holds the state of one extra texture input: its GL attribute and uniform locations, texture id,
 * coordinate buffer, source bitmap and slot index.
 */
package jp.co.cyberagent.android.gpuimage

import android.graphics.Bitmap
import java.nio.ByteBuffer

internal data class BitmapData(
    var filterSecondTextureCoordinateAttribute: Int = 0,
    var filterInputTextureUniform2: Int = 0,
    var filterSourceTexture2: Int = OpenGlUtils.NO_TEXTURE,
    var mTexture2CoordinatesBuffer: ByteBuffer? = null,
    var mBitmap: Bitmap? = null,
    var index: Int? = null
)
