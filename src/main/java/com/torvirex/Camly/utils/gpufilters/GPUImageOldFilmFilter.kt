/*
 * Gives a colour-fringe look on the GPU. For each fragment the shader averages five samples
 * stepping toward the image centre for blue and five stepping away from it for red. Green and
 * alpha come from the untouched pixel, and red never drops below the pixel's own red. The Kotlin
 * class holds one parameter, blurSize, which scales the step length. It is stored in a field, its
 * uniform location is found in onInit, and onInitialized pushes the stored value once the program
 * exists.
 */
package com.torvirex.Camly.utils.gpufilters

import android.opengl.GLES20

import jp.co.cyberagent.android.gpuimage.GPUImageFilter

class GPUImageOldFilmFilter : GPUImageFilter {
    private var mBlurSize: Float = 1.0f
    private var mBlurSizeLocation: Int = 0

    companion object {
        /**
         * Worked example: at textureCoordinate (0.1, 0.5) with blurSize 1.0, samplingOffset = 0.01
         * × ((0.5, 0.5) − (0.1, 0.5)) = (0.004, 0). Blue then averages x = 0.1 to 0.116 and red x
         * = 0.1 to 0.084. The offset grows with distance from the centre, and at the centre it is
         * zero and the pixel comes out unchanged.
         */
        var OLD_FILM_FRAGMENT_SHADER: String =
                "\n                 varying highp vec2 textureCoordinate;\n" + "\n" +
                "                 uniform sampler2D inputImageTexture;\n" +
                "                 uniform lowp float blurSize;\n" + "\n" + "\n" +
                "                 void main()\n" + "                 {\n" +
                "                     lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "\n" + "\n" + "                     highp vec2 blurCenter = vec2(0.5,0.5);\n" +
                "\n" + "                     // TODO: Do a more intelligent scaling based on resolution here\n" +
                "                     highp vec2 samplingOffset = 1.0/100.0 * (blurCenter - textureCoordinate) * blurSize;\n" +
                "\n" +
                "                     lowp vec4 fragmentColorBlue = texture2D(inputImageTexture, textureCoordinate)                 *1.0/5.0;\n" +
                "                     fragmentColorBlue += texture2D(inputImageTexture, textureCoordinate + samplingOffset)         *1.0/5.0;\n" +
                "                     fragmentColorBlue += texture2D(inputImageTexture, textureCoordinate + (2.0 * samplingOffset)) *1.0/5.0;\n" +
                "                     fragmentColorBlue += texture2D(inputImageTexture, textureCoordinate + (3.0 * samplingOffset)) *1.0/5.0;\n" +
                "                     fragmentColorBlue += texture2D(inputImageTexture, textureCoordinate + (4.0 * samplingOffset)) *1.0/5.0;\n" +
                "\n" + "\n" +
                "                     lowp vec4 fragmentColorRed = texture2D(inputImageTexture, textureCoordinate)                 *1.0/5.0;\n" +
                "                     fragmentColorRed += texture2D(inputImageTexture, textureCoordinate - samplingOffset)         *1.0/5.0;\n" +
                "                     fragmentColorRed += texture2D(inputImageTexture, textureCoordinate - (2.0 * samplingOffset)) *1.0/5.0;\n" +
                "                     fragmentColorRed += texture2D(inputImageTexture, textureCoordinate - (3.0 * samplingOffset)) *1.0/5.0;\n" +
                "                     fragmentColorRed += texture2D(inputImageTexture, textureCoordinate - (4.0 * samplingOffset)) *1.0/5.0;\n" +
                "\n" +
                "                     fragmentColorRed.r = max(fragmentColorRed.r,texture2D(inputImageTexture, textureCoordinate).r ) ;\n" +
                "\n" +
                "                     gl_FragColor = vec4(fragmentColorRed.r,textureColor.g,fragmentColorBlue.b, textureColor.a);\n" +
                "                 }\n" + "                "
    }

    /**
     * Uses a blur factor of 1.0, which the shader applies to its offset unscaled.
     */
    constructor() : this(1.0f)

    /**
     * Only stores the value, because the program does not exist yet; it reaches the GPU in
     * onInitialized.
     */
    constructor(mBlurSize: Float) : super(
            "attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
            OLD_FILM_FRAGMENT_SHADER) {
        this.mBlurSize = mBlurSize
    }

    override fun onInit() {
        super.onInit()
        mBlurSizeLocation = GLES20.glGetUniformLocation(program, "blurSize")
    }

    override fun onInitialized() {
        super.onInitialized()
        // onInit has run by now, so the location is valid, and the value from the constructor or
        // an earlier setBlurSize call is applied.
        setBlurSize(mBlurSize)
    }

    /**
     * 0 puts all ten samples on the current pixel, and larger values spread them further in
     * proportion to the distance from the centre.
     */
    fun setBlurSize(blurSize: Float) {
        this.mBlurSize = blurSize
        setFloat(mBlurSizeLocation, mBlurSize)
    }
}
