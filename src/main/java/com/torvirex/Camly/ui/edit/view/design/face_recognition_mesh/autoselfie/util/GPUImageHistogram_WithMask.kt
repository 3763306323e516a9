/*
 * Overlays a histogram on the quarter of the image where textureCoordinate.y is below 0.25. Before
 * each draw, buckets from a HistogramHelper are normalized into a 256 by 1 bitmap and handed to
 * setBitmap at index 0. The shader samples a single row at y 0.5 from inputImageTexture0, which
 * matches this one-row bitmap, draws one bar column per texel and blends it half and half with the
 * source, while the rest of the frame passes through unchanged. The helper follows the output size
 * through onOutputSizeChanged and is released in onDestroy.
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

import jp.co.cyberagent.android.gpuimage.GPUImageInputFilterManyTextures

class GPUImageHistogram_WithMask : GPUImageInputFilterManyTextures(ALPHA_BLEND_FRAGMENT_SHADER, 1) {

    companion object {
        /**
         * Inside the band, height runs from 1.0 at y 0 to 0.0 at y 0.25, and step lights each
         * channel whose value is at least that height, so bars grow from y 0.25 toward y 0. For
         * example, a red value of 0.6 lights red for y from 0.1 to 0.25. Where no channel is lit,
         * the histogram pixel is black, and it is then mixed 50 percent with the image.
         */
        val ALPHA_BLEND_FRAGMENT_SHADER = """
                 varying highp vec2 textureCoordinate;
                 varying highp vec2 textureCoordinate0;                 
                
                 uniform sampler2D inputImageTexture;
                 uniform sampler2D inputImageTexture0;                 
                 
                
                
                 void main()
                 {
                   highp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);
                   highp vec4 textureColor0 = texture2D(inputImageTexture0, vec2(textureCoordinate0.x,0.5));                   
                   
                   highp float height = 1.0 - textureCoordinate.y*4.0;
                   lowp vec4 heightTest = vec4(step(height, textureColor0.rgb), 1.0);
                   
                   
                   if (textureCoordinate.y< 1.0/4.0){
                      highp vec4 histoPixel =  mix(vec4(0.0,0.0,0.0,1.0), heightTest, heightTest.r + heightTest.g + heightTest.b);
                      gl_FragColor =  mix(textureColor, histoPixel, 0.5);
                   }else{
                      gl_FragColor = textureColor;
                   }
                   
                   
                   
                 }
                 
                 """
    }

    val bitmap = Bitmap.createBitmap(256, 1, Bitmap.Config.ARGB_8888)

    private var histogramHelper: HistogramHelper? = null

    private fun updateHisto(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            val histo = histogramHelper?.getHistogram()

            // Every fourth bucket is skipped when looking for the maximum
            val max = (histo?.filterIndexed { i , _ -> i % 4 != 3}?.max() ?: 1)

            // Normalize each bucket to 0..255 and pack every 4 buckets into one pixel
            val pixels = histo?.run {
                indices.map {
                   // There is no ×64 boost here, so a bucket of 500 with max 1000 gives 127.5,
                   // which is stored as 127.
                   this[it] * 1f * 255 / max
                }.map {
                    it.clamp(0f, 255f)
                }
            }?.splitByGroups(4)?.map {
                Color.argb(255, it[0].toInt(), it[1].toInt(), it[2].toInt())
            }?.toIntArray()



            bitmap.setPixels(pixels, 0, 256, 0, 0, 256, 1)

            // The same reused bitmap instance is handed over every frame.
            setBitmap(0, bitmap)

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        safe { histogramHelper?.onDestroy() }
    }

    public override fun onDraw(textureId: Int, cubeBuffer: FloatBuffer?,
                               textureBuffer: FloatBuffer?) {
        // This runs first in onDraw, before glUseProgram, so the frame's histogram texture is set
        // before the quad is drawn.
        updateHisto()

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
