/*
 * Produces a radial colour-fringe effect: each pixel reads red, blue and green from three points
 * along the line toward a configurable centre, at 50, 25 and 10 times a base offset, and keeps
 * alpha from the unshifted sample. Blur size and centre are held in Kotlin fields. onInit looks up
 * the matching shader uniforms and onInitialized re-sends the stored values, after which each
 * setter updates field and uniform together. The shift grows linearly with the pixel's distance
 * from the centre, so the centre itself stays sharp.
 */
package com.torvirex.Camly.utils.gpufilters

import android.opengl.GLES20

import jp.co.cyberagent.android.gpuimage.GPUImageFilter

class GPUImageAnaglifZoomFilter(private var mBlurSize: Float = 1.0f, centerX: Float = 0.5f, centerY: Float = 0.5f) : GPUImageFilter("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}", OLD_FILM_FRAGMENT_SHADER) {
    private var mBlurSizeLocation: Int = 0
    private var centerXLocation: Int = 0
    private var centerYLocation: Int = 0
    var centerX = centerX
        set(centerX) {
            field = centerX
            setFloat(centerXLocation, this.centerX)
        }
    var centerY = centerY
        set(centerY) {
            field = centerY
            setFloat(centerYLocation, this.centerY)
        }

    fun setBlurSize(blurSize: Float) {
        mBlurSize = blurSize
        setFloat(mBlurSizeLocation, mBlurSize)
    }

    override fun onInit() {
        super.onInit()
        // glGetUniformLocation returns -1 for a name that is not an active uniform in the linked
        // program; the shader below declares and uses all three names.
        mBlurSizeLocation = GLES20.glGetUniformLocation(program, "blurSize")
        centerXLocation = GLES20.glGetUniformLocation(program, "centerX")
        centerYLocation = GLES20.glGetUniformLocation(program, "centerY")
    }

    override fun onInitialized() {
        super.onInitialized()
        setBlurSize(mBlurSize)
        centerX = this.centerX
        centerY = this.centerY

    }

    companion object {

        /**
         * Example with centre (0.5, 0.5), blurSize 1 and a pixel at (0.0, 0.5): samplingOffset is
         * (0.5, 0) / 200 = (0.0025, 0), so red is read at x = 0.125, blue at 0.0625 and green at
         * 0.025. Doubling blurSize doubles every shift.
         */
        val OLD_FILM_FRAGMENT_SHADER = "\n" +
                "                 varying highp vec2 textureCoordinate;\n" +
                "\n" +
                "                 uniform sampler2D inputImageTexture;\n" +
                "                 uniform lowp float blurSize;\n" +
                "                 uniform lowp float centerX;\n" +
                "                 uniform lowp float centerY;\n" +
                "\n\n" +
                "                 void main()\n" +
                "                 {\n" +
                "                     lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "\n\n" +
                "                     highp vec2 blurCenter = vec2(centerX,centerY);\n" +
                "\n" +
                "                     // TODO: Do a more intelligent scaling based on resolution here\n" +
                "\n" +
                "                     highp vec2 samplingOffset = 1.0/200.0 * (blurCenter - textureCoordinate) * blurSize;\n" +
                "\n" +
                "\n" +
                "\n" +
                "\n" +
                "\n" +
                "                     highp vec4 fragmentColorR = texture2D(inputImageTexture, textureCoordinate + (+50.0 * samplingOffset)) ;\n" +
                "                     highp vec4 fragmentColorB = texture2D(inputImageTexture, textureCoordinate + (+25.0 * samplingOffset)) ;\n" +
                "                     highp vec4 fragmentColorG = texture2D(inputImageTexture, textureCoordinate + (+10.0 * samplingOffset)) ;\n" +
                "\n" +
                "\n" +
                "\n" +
                "                     gl_FragColor = vec4(fragmentColorR.r,fragmentColorG.g,fragmentColorB.b, textureColor.a);\n" +
                "                 }\n" +
                "                "
    }
}
