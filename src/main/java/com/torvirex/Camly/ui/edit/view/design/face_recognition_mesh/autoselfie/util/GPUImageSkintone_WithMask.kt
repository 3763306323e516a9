/*
 * Tints the image toward a uniform color wherever a mask texture has alpha. The shader mixes each
 * pixel's RGB toward color by mask alpha times mixturePercent and keeps the image's own alpha; for
 * example, mask alpha 0.5 with a mix of 0.4 moves a pixel 20 percent toward the tint. Uniform
 * locations are looked up in onInit, and the stored values are sent again in onInitialized.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.util

import android.graphics.Color
import android.opengl.GLES20

import jp.co.cyberagent.android.gpuimage.GPUImageInputFilterManyTextures

class GPUImageSkintone_WithMask : GPUImageInputFilterManyTextures(ALPHA_BLEND_FRAGMENT_SHADER, 3) {
    companion object {
        val ALPHA_BLEND_FRAGMENT_SHADER = """
                 varying highp vec2 textureCoordinate;
                 varying highp vec2 textureCoordinate0;                 
                
                 uniform sampler2D inputImageTexture;
                 uniform sampler2D inputImageTexture0;                 
                 
                 uniform lowp vec3 color;                 
                 uniform lowp float mixturePercent;
                
                
                 void main()
                 {
                   highp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);
                   highp vec4 textureColor0 = texture2D(inputImageTexture0, textureCoordinate0);                   
                   
                   gl_FragColor = vec4(mix(textureColor.rgb, color.rgb, textureColor0.a * mixturePercent), textureColor.a);
                 }
                 
                 """
    }

    /**
     * The location stays 0 until onInit, so mix and color are kept in fields and re-sent once the
     * real locations exist.
     */
    private var mixLocation: Int = 0
    private var mix: Float = 0f

    fun setMix(mix: Float) {
        this.mix = mix
        setFloat(mixLocation, mix)
    }

    private var colorLocation: Int = 0
    var color: FloatArray = floatArrayOf(1f, 1f, 1f)
        set(value) {
            field = value
            setFloatVec3(colorLocation, value)
        }

    override fun onInit() {
        super.onInit()
        colorLocation = GLES20.glGetUniformLocation(program, "color")
        mixLocation = GLES20.glGetUniformLocation(program, "mixturePercent")
    }

    override fun onInitialized() {
        super.onInitialized()
        // Assigning color to itself runs the setter, which pushes the stored value to the resolved
        // location.
        color = color
        setMix(mix)
    }

    /**
     * A null color is ignored. Alpha is dropped and each channel is scaled to 0..1, so 0xFFFF8000
     * gives 1, about 0.502, and 0.
     */
    fun setColor(color: Int?) {
        color ?: return

        this.color = floatArrayOf(Color.red(color) / 255f,
                Color.green(color) / 255f,
                Color.blue(color) / 255f)
    }

}
