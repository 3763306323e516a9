/*
 * Draws its input with the base filter's program and, right after each draw call, turns the
 * histogram from a HistogramHelper into a 256 by 1 bitmap that is handed to
 * onUpdateHistogramBitmap. The helper is rebuilt for each new output size in onOutputSizeChanged
 * and released in onDestroy, so histogram work only happens once a size has been set, and only on
 * KitKat or newer.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.util

import android.graphics.Bitmap
import android.graphics.Color
import android.opengl.GLES20
import android.os.Build

import com.torvirex.Camly.BaseApplication
import com.torvirex.Camly.ui.edit.view.design.safe
import com.torvirex.Camly.ui.edit.view.design.mesh_movie.triangulation.splitByGroups
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.clamp

import java.nio.FloatBuffer

import jp.co.cyberagent.android.gpuimage.GPUImageFilter

class GPUImageHistogramPreDraw(
        var onUpdateHistogramBitmap: ((Bitmap) -> Unit)? = null
) : GPUImageFilter() {

    /**
     * One row of 256 pixels is reused every frame, and the callback receives this same instance
     * each time, so a receiver that wants to keep a frame has to copy it.
     */
    val bitmap = Bitmap.createBitmap(256, 1, Bitmap.Config.ARGB_8888)

    private var histogramHelper: HistogramHelper? = null

    private fun updateHisto(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            val histo = histogramHelper?.getHistogram()

            // A null histogram falls back to 1 as the divisor.
            val max = histo?.max() ?: 1

            // Normalize each bucket to 0..255 and pack every 4 buckets into one pixel
            val pixels = histo?.run {
                indices.map {
                    // Multiplying by 1f makes the division floating point. The next step then
                    // scales by 64 and clamps, so any bucket above max/64 saturates: a bucket of
                    // 10 with max 1000 gives 2.55, then 163.2, stored as 163.
                    this[it] * 1f * 255 / max
                }.map {
                    (it * 64).clamp(0f, 255f)
                }
            }?.splitByGroups(4)?.map {
                // Only the first three values of each group become red, green and blue, and alpha
                // is forced opaque.
                Color.argb(255, it[0].toInt(), it[1].toInt(), it[2].toInt())
            }?.toIntArray()

            bitmap.setPixels(pixels, 0, 256, 0, 0, 256, 1)

            safe { onUpdateHistogramBitmap?.invoke(bitmap) }

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        safe { histogramHelper?.onDestroy() }
    }

    public override fun onDraw(textureId: Int, cubeBuffer: FloatBuffer?,
                               textureBuffer: FloatBuffer?) {
        GLES20.glUseProgram(mGLProgId)
        runPendingOnDrawTasks()
        if (!isInitialized) {
            return
        }
        if (cubeBuffer == null || textureBuffer == null) return

        cubeBuffer.position(0)
        GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer)
        GLES20.glEnableVertexAttribArray(mGLAttribPosition)
        textureBuffer.position(0)
        GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0,
                textureBuffer)
        GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate)
        if (textureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
            GLES20.glUniform1i(mGLUniformTexture, 0)
        }
        onDrawArraysPre()
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)

        // The histogram is queried after glDrawArrays and before onDrawArraysPost, once per drawn
        // frame.
        updateHisto()

        onDrawArraysPost()
        GLES20.glDisableVertexAttribArray(mGLAttribPosition)
        GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
    }



    override fun onOutputSizeChanged(width: Int, height: Int) {
        super.onOutputSizeChanged(width, height)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            safe { histogramHelper?.onDestroy() }
            safe { histogramHelper = HistogramHelper(BaseApplication.getInstance(), width, height) }
        }
    }

}
