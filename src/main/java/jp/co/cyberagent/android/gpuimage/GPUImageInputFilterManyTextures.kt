/*
 * Extends the base GPU image filter with extra bitmap inputs. Each input is bound to texture unit
 * 3 plus its index and is sampled through its own inputTextureCoordinateN attribute and
 * inputImageTextureN uniform. The constructor creates a BitmapData for each index from 0 through
 * texturesCount. The generated vertex shader declares matching attributes and varyings over the
 * same range. A bitmap is stored on its slot right away but is uploaded only inside runOnDraw on
 * the GL thread. onInit fetches the locations and queues uploads for bitmaps that were set
 * earlier. onDrawArraysPre binds every slot before drawing, and onDrawArraysPost disables their
 * attributes afterwards.
 */
package jp.co.cyberagent.android.gpuimage

import android.graphics.Bitmap
import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil

open class GPUImageInputFilterManyTextures : GPUImageFilter {

    constructor(fragmentShader: String, texturesCount: Int) : this(
        generateVertexShader(
            texturesCount
        ), fragmentShader, texturesCount
    )

    private var texturesCount: Int = 1
    private val bitmapsData = mutableListOf<BitmapData>()

    constructor(vertexShader: String, fragmentShader: String, texturesCount: Int) : super(
        vertexShader,
        fragmentShader
    ) {
        this.texturesCount = texturesCount
        // The range is inclusive, so a texturesCount of 2 gives slots 0, 1 and 2, matching the
        // inclusive ranges in generateVertexShader.
        for (i in 0..texturesCount) {
            bitmapsData.add(BitmapData(index = i))
        }
        setRotation(Rotation.NORMAL, false, false)
    }

    @JvmOverloads
    private fun setBitmap(bitmapData: BitmapData?, isRecycleAfetr : Boolean = false) {
        bitmapData?.run {
            // The texture is uploaded on the GL thread
            runOnDraw {
                if (mBitmap != null && !mBitmap!!.isRecycled) {
                    // The first upload for a slot selects its texture unit, and later uploads pass
                    // the existing texture id back to loadTexture.
                    if (filterSourceTexture2 == OpenGlUtils.NO_TEXTURE) {
                        GLES20.glActiveTexture(GLES20.GL_TEXTURE3 + (index ?: 0))
                        filterSourceTexture2 = OpenGlUtils.loadTexture(mBitmap, OpenGlUtils.NO_TEXTURE, isRecycleAfetr)
                    } else {
                        filterSourceTexture2 = OpenGlUtils.loadTexture(mBitmap, filterSourceTexture2, isRecycleAfetr)
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        for (bd in bitmapsData) {
            // Resetting the id makes a later upload take the first-upload branch again.
            GLES20.glDeleteTextures(1, intArrayOf(bd.filterSourceTexture2), 0)
            bd.filterSourceTexture2 = OpenGlUtils.NO_TEXTURE
        }
    }

    override fun onDrawArraysPost() {
        for (bd in bitmapsData) {
            GLES20.glDisableVertexAttribArray(bd.filterSecondTextureCoordinateAttribute)
        }
    }

    override fun onDrawArraysPre() {
        for (bd in bitmapsData) {
            GLES20.glEnableVertexAttribArray(bd.filterSecondTextureCoordinateAttribute)
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3 + (bd.index ?: 0))
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bd.filterSourceTexture2)
            // The sampler uniform gets the unit number, so index 2 uses GL_TEXTURE5 and the value
            // 5.
            GLES20.glUniform1i(bd.filterInputTextureUniform2, 3 + (bd.index ?: 0))
            // Rewinds the buffer before it is handed to GL; the buffer is non-null because the
            // constructor calls setRotation.
            bd.mTexture2CoordinatesBuffer!!.position(0)
            GLES20.glVertexAttribPointer(
                bd.filterSecondTextureCoordinateAttribute,
                2,
                GLES20.GL_FLOAT,
                false,
                0,
                bd.mTexture2CoordinatesBuffer
            )
        }
    }

    override fun onInit() {
        super.onInit()

        for (bd in bitmapsData) {
            bd.filterSecondTextureCoordinateAttribute =
                GLES20.glGetAttribLocation(program, "inputTextureCoordinate" + bd.index)
            bd.filterInputTextureUniform2 =
                GLES20.glGetUniformLocation(program, "inputImageTexture" + bd.index)

            GLES20.glEnableVertexAttribArray(bd.filterSecondTextureCoordinateAttribute)
            if (bd.mBitmap != null)
                setBitmap(bd)
        }
    }

    @JvmOverloads
    open fun setBitmap(index: Int, bitmap: Bitmap?, isRecycleAfetr: Boolean = false) {
        bitmap?.let {
            if (bitmap.isRecycled)
                return
            // An index out of range is ignored, as are null or recycled bitmaps.
            bitmapsData.getOrNull(index)?.let {
                it.mBitmap = bitmap
                setBitmap(it, isRecycleAfetr)
            }
        }
    }

    fun setRotation(rotation: Rotation, flipHorizontal: Boolean, flipVertical: Boolean) {
        for (bd in bitmapsData) {
            // Each slot gets the same rotated coordinates in its own direct buffer, and 32 bytes
            // hold eight floats, two for each of four vertices.
            val textureCords = TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical)
            val buffer = ByteBuffer.allocateDirect(32)
                .order(ByteOrder.nativeOrder())
            val floatBuffer = buffer.asFloatBuffer()
            floatBuffer.put(textureCords).flip()
            bd.mTexture2CoordinatesBuffer = buffer
        }
    }

    companion object {
        fun generateVertexShader(count: Int): String {
            // For a count of 1, the shader declares inputTextureCoordinate0 and
            // inputTextureCoordinate1 besides the base attribute, and copies each .xy into
            // textureCoordinate0 and textureCoordinate1.
            return "" +
                    "attribute vec4 position;\n" +
                    "attribute vec4 inputTextureCoordinate;\n" +
                    (0..count).joinToString("") { "attribute vec4 inputTextureCoordinate$it;\n" } +
                    " \n" +
                    "varying vec2 textureCoordinate;\n" +
                    (0..count).joinToString("") { "varying vec2 textureCoordinate$it;\n" } +
                    " \n" +
                    "void main()\n" +
                    "{\n" +
                    "    gl_Position = position;\n" +
                    "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                    (0..count).joinToString("") { "    textureCoordinate$it = inputTextureCoordinate$it.xy;\n" } +
                    "}"
        }
    }
}
