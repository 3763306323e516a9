/*
 * Applies a zoom blur to an image on the GPU through the GPUImage filter pipeline, smearing each
 * pixel along the line toward a chosen center point. The constructor stores the blur size and
 * center. onInit looks up the three uniform locations in the linked program. onInitialized then
 * sends the stored values through setBlurSize and the centerX/centerY setters. After that, each
 * setter call updates the stored value and uploads it to its uniform, so values given before
 * initialization still reach the shader once the locations are known.
 */
package com.torvirex.Camly.utils.gpufilters

import android.opengl.GLES20

import jp.co.cyberagent.android.gpuimage.GPUImageFilter

/**
 * Center defaults are in texture coordinates, so (0.5, 0.5) is the middle of the image.
 */
class GPUImageZoomBlurFilter(blurSize: Float = 1.0f, centerX: Float = 0.5f, centerY: Float = 0.5f) : GPUImageFilter(NO_FILTER_VERTEX_SHADER, OLD_FILM_FRAGMENT_SHADER) {

    /**
     * Handle of the blurSize uniform, assigned in onInit from the linked program.
     */
    private var blurSizeLocation: Int = 0
    private var mBlurSize = blurSize

    /**
     * The shader multiplies every sample step by this value. A value of 0 leaves the image
     * unblurred, and larger values lengthen the streaks toward the center.
     */
    fun setBlurSize(blurSize: Float) {
        mBlurSize = blurSize
        setFloat(blurSizeLocation, mBlurSize)
    }

    private var centerXLocation: Int = 0
    /**
     * The property initializer sets the backing field without running the custom setter. The value
     * reaches the shader only through onInitialized or a later assignment.
     */
    var centerX = centerX
        set(value) {
            field = value
            setFloat(centerXLocation, centerX)
        }


    private var centerYLocation: Int = 0

    var centerY = centerY
        set(value) {
            field = value
            setFloat(centerYLocation, centerY)
        }


    override fun onInit() {
        super.onInit()
        // These lookups need the program that super.onInit has just linked, so they must follow
        // that call.
        blurSizeLocation = GLES20.glGetUniformLocation(program, "blurSize")
        centerXLocation = GLES20.glGetUniformLocation(program, "centerX")
        centerYLocation = GLES20.glGetUniformLocation(program, "centerY")
    }

    override fun onInitialized() {
        super.onInitialized()
        // Push the stored values to the shader uniforms
        setBlurSize(mBlurSize)
        // This self-assignment is not a no-op: it runs the custom setter, which uploads the stored
        // value to the uniform located in onInit.
        centerX = centerX
        centerY = centerY
    }


    companion object {


        /**
         * For each pixel, the step is (center - coordinate) * blurSize / 200. The shader sums the
         * pixel plus 20 samples at 1 to 20 steps toward the center, each weighted 1/21, and keeps
         * the original alpha. For example, at coordinate (0, 0) with center (0.5, 0.5) and
         * blurSize 1, the step is (0.0025, 0.0025), so the farthest sample sits at (0.05, 0.05).
         * At the center itself the step is zero, so that pixel is unchanged, and the blur grows
         * with distance from the center.
         */
        val OLD_FILM_FRAGMENT_SHADER = "\n" +
                "                 varying highp vec2 textureCoordinate;\n" +
                "\n" +
                "                 uniform sampler2D inputImageTexture;\n" +
                "                 uniform lowp float blurSize;\n" +
                "                 uniform lowp float centerX;\n" +
                "                 uniform lowp float centerY;\n" +
                "\n" +
                "\n" +
                "                 void main()\n" +
                "                 {\n" +
                "                     lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "\n" +
                "\n" +
                "                     highp vec2 blurCenter = vec2(centerX,centerY);\n" +
                "\n" +
                "                     // TODO: Do a more intelligent scaling based on resolution here\n" +
                "                     mediump float dotsCount=10.0+10.0+1.0;\n" +
                "                     highp vec2 samplingOffset = 1.0/200.0 * (blurCenter - textureCoordinate) * blurSize;\n" +
                "\n" +
                "\n" +
                "                     highp vec4 fragmentColor = texture2D(inputImageTexture, textureCoordinate)                 *1.0/dotsCount;\n" +
                "\n" +
                "                     fragmentColor += texture2D(inputImageTexture, textureCoordinate + (+ 1.0 * samplingOffset)) *1.0/dotsCount;\n" +
                "                     fragmentColor += texture2D(inputImageTexture, textureCoordinate + (+ 2.0 * samplingOffset)) *1.0/dotsCount;\n" +
                "                     fragmentColor += texture2D(inputImageTexture, textureCoordinate + (+ 3.0 * samplingOffset)) *1.0/dotsCount;\n" +
                "                     fragmentColor += texture2D(inputImageTexture, textureCoordinate + (+ 4.0 * samplingOffset)) *1.0/dotsCount;\n" +
                "                     fragmentColor += texture2D(inputImageTexture, textureCoordinate + (+ 5.0 * samplingOffset)) *1.0/dotsCount;\n" +
                "                     fragmentColor += texture2D(inputImageTexture, textureCoordinate + (+ 6.0 * samplingOffset)) *1.0/dotsCount;\n" +
                "                     fragmentColor += texture2D(inputImageTexture, textureCoordinate + (+ 7.0 * samplingOffset)) *1.0/dotsCount;\n" +
                "                     fragmentColor += texture2D(inputImageTexture, textureCoordinate + (+ 8.0 * samplingOffset)) *1.0/dotsCount;\n" +
                "                     fragmentColor += texture2D(inputImageTexture, textureCoordinate + (+ 9.0 * samplingOffset)) *1.0/dotsCount;\n" +
                "                     fragmentColor += texture2D(inputImageTexture, textureCoordinate + (+10.0 * samplingOffset)) *1.0/dotsCount;\n" +
                "                     fragmentColor += texture2D(inputImageTexture, textureCoordinate + (+11.0 * samplingOffset)) *1.0/dotsCount;\n" +
                "                     fragmentColor += texture2D(inputImageTexture, textureCoordinate + (+12.0 * samplingOffset)) *1.0/dotsCount;\n" +
                "                     fragmentColor += texture2D(inputImageTexture, textureCoordinate + (+13.0 * samplingOffset)) *1.0/dotsCount;\n" +
                "                     fragmentColor += texture2D(inputImageTexture, textureCoordinate + (+14.0 * samplingOffset)) *1.0/dotsCount;\n" +
                "                     fragmentColor += texture2D(inputImageTexture, textureCoordinate + (+15.0 * samplingOffset)) *1.0/dotsCount;\n" +
                "                     fragmentColor += texture2D(inputImageTexture, textureCoordinate + (+16.0 * samplingOffset)) *1.0/dotsCount;\n" +
                "                     fragmentColor += texture2D(inputImageTexture, textureCoordinate + (+17.0 * samplingOffset)) *1.0/dotsCount;\n" +
                "                     fragmentColor += texture2D(inputImageTexture, textureCoordinate + (+18.0 * samplingOffset)) *1.0/dotsCount;\n" +
                "                     fragmentColor += texture2D(inputImageTexture, textureCoordinate + (+19.0 * samplingOffset)) *1.0/dotsCount;\n" +
                "                     fragmentColor += texture2D(inputImageTexture, textureCoordinate + (+20.0 * samplingOffset)) *1.0/dotsCount;\n" +
                "\n" +
                "                     gl_FragColor = vec4(fragmentColor.rgb, textureColor.a);\n" +
                "                 }\n" +
                "                "
    }
}
