/*
 * Builds a GPUImage blend filter whose fragment shader is generated from a list of spot items,
 * with two extra input textures. The first extra texture holds normals encoded as colours, and the
 * second is an overlay blended on top with its alpha. Each spot item adds its own declarations and
 * shading code to the shader, finds its uniforms once the program is compiled, and gets the filter
 * back so it can push values. The aspect ratio is stored in a field so that a value set before
 * initialization is sent again once the program is ready.
 */
package com.torvirex.Camly.ui.edit.view.adjust.lightSpot

import android.opengl.GLES20
import androidx.core.graphics.ColorUtils

import jp.co.cyberagent.android.gpuimage.GPUImageInputFilterManyTextures

class GPUImageLightSpotBlendFilter(
    spotItems: List<SpotItem>,
) : GPUImageInputFilterManyTextures(fragmentShader(spotItems), 2) {

    val spotItems: MutableList<SpotItem> = ArrayList()

    init {
        this.spotItems.addAll(spotItems)
        spotItems.forEach {
            it.setFilter(this)
        }
    }

    /**
     * Runs after the program is linked, so uniform locations can be looked up here and not in the
     * constructor.
     */
    override fun onInit() {
        super.onInit()
        spotItems.forEach {
            it.onInit(program)
        }
        mAspectRatioLocation = GLES20.glGetUniformLocation(program, "aspectRatio")
    }

    /**
     * Sends the stored aspect ratio again, because a setFloat made before the location was known
     * could not reach the shader.
     */
    override fun onInitialized() {
        super.onInitialized()
        spotItems.forEach {
            it.onInitialized(this)
        }
        setAspectRatio(mAspectRatio)
    }

    private var mAspectRatioLocation = 0
    private var mAspectRatio = 1f

    fun setAspectRatio(aspectRatio: Float) {
        mAspectRatio = aspectRatio
        setFloat(mAspectRatioLocation, aspectRatio)
    }

    companion object {

        /**
         * Normals are decoded from 0..1 to -1..1, so 0.5 becomes 0 and 1.0 becomes 1. The height
         * is luminance times a fixed prescale. The overlay colour is divided by its alpha before
         * the mix, which undoes premultiplication: with alpha 0.5 the result is half the overlay
         * and half the lit colour.
         */
        fun fragmentShader(spotItems: List<SpotItem>) =
            """
                 varying highp vec2 textureCoordinate;
                 varying highp vec2 textureCoordinate0;
                 varying highp vec2 textureCoordinate1;
                 varying highp vec2 textureCoordinate2;

                 uniform sampler2D inputImageTexture;
                 uniform sampler2D inputImageTexture0;
                 uniform sampler2D inputImageTexture1;
                 uniform sampler2D inputImageTexture2;

                 uniform highp float aspectRatio;

                 const mediump vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);

                 ${spotItems.map { it.declareVariables() }.joinToString("\n")}


                // Get normals from image by normals mipmapping
                highp vec3 getNormalByNormalsMipmapping(sampler2D texture,highp vec2 textureCoordinate){
                  return (texture2D(texture, textureCoordinate).rgb-vec3(0.5,0.5,0.5))*2.0;
                }

highp vec2 rotate(highp vec2 v,highp float a) {
	highp float s = sin(a);
	highp float c = cos(a);
	highp mat2 m = mat2(c, -s, s, c);
	return m * v;
}

                 void main()
                 {
                   highp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);


                   highp vec3 face_normal =  getNormalByNormalsMipmapping(inputImageTexture0,textureCoordinate0);

                   highp vec3 curr   = vec3(textureCoordinate0.x,textureCoordinate0.y,
                   dot(texture2D(inputImageTexture, textureCoordinate).rgb,luminanceWeighting)*${LightSpotConfig.NORMALS_GENERATE_HEIGHTS_PRESCALE.format()}
                   );

                   highp vec4 glFragColorCopy = textureColor;

                   highp float hslForce_ =-1.0;

                   ${spotItems.map { it.applySpot() }.joinToString("\n")}


                   highp vec4 textureColor_1 = texture2D(inputImageTexture1, textureCoordinate1);
                   if (textureColor_1.a>0.0){
                       glFragColorCopy = vec4(mix(glFragColorCopy ,textureColor_1/textureColor_1.a,textureColor_1.a).rgb,1.0);
                   }

                   gl_FragColor = glFragColorCopy;

                 }
                 """

    }

}

/**
 * The starting values are overwritten by ColorUtils. Hue is divided by 360 so that all three parts
 * lie in 0..1, for example 180 becomes 0.5.
 */
fun Int.colorToHsl(): FloatArray {
    val float = floatArrayOf(0f, 1f, 0.5f)
    ColorUtils.colorToHSL(this, float)
    return floatArrayOf(float[0] / 360, float[1], float[2])
}
