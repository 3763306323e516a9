/*
 * Splits colour channels by sampling the input texture at three points shifted toward a
 * configurable centre: red gets the largest shift, blue a middle one and green the smallest, while
 * alpha comes from the unshifted pixel. The constructor stores the blur size and centre, onInit
 * resolves the three uniform locations, and onInitialized pushes the stored values to them. After
 * that, each setter updates both the field and the uniform. Here every shift is further scaled by
 * the smaller of the pixel's horizontal and vertical distance from the centre, plus 0.1.
 */
package com.torvirex.Camly.utils.gpufilters

import android.opengl.GLES20

import jp.co.cyberagent.android.gpuimage.GPUImageFilter

class GPUImageAnaglifAnglesFilter(private var mBlurSize: Float = 1.0f, centerX: Float = 0.5f, centerY: Float = 0.5f) : GPUImageFilter("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}", OLD_FILM_FRAGMENT_SHADER) {
    private var mBlurSizeLocation: Int = 0
    private var centerXLocation: Int = 0
    private var centerYLocation: Int = 0
    var centerX = centerX
        set(centerX) {
            field = centerX
            // Reading this.centerX after the field is assigned sends the new value to the centerX
            // uniform at the location found in onInit.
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
        mBlurSizeLocation = GLES20.glGetUniformLocation(program, "blurSize")
        centerXLocation = GLES20.glGetUniformLocation(program, "centerX")
        centerYLocation = GLES20.glGetUniformLocation(program, "centerY")
    }

    override fun onInitialized() {
        super.onInitialized()
        setBlurSize(mBlurSize)
        // The self-assignment runs the setter, so the constructor value is uploaded now that
        // onInit has resolved the location.
        centerX = this.centerX
        centerY = this.centerY

    }

    companion object {

        /**
         * Example with centre (0.5, 0.5), blurSize 1 and a pixel at (0.0, 0.5): samplingOffset is
         * (0.0025, 0), dx is 0.5 and dy is 0. So dd is 0.1, and red is read 50 × 0.0025 × 0.1 =
         * 0.0125 to the right. A pixel on the centre's row or column always gets the minimum
         * factor 0.1.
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
                "highp float dx = abs(blurCenter.x-textureCoordinate.x);\n" +
                "highp float dy = abs(blurCenter.y-textureCoordinate.y);\n" +
                "highp float dd = min(dx,dy)+0.1;\n" +
                "\n" +
                "                     highp vec4 fragmentColorR = texture2D(inputImageTexture, textureCoordinate + (+50.0 * samplingOffset)*dd) ;\n" +
                "                     highp vec4 fragmentColorB = texture2D(inputImageTexture, textureCoordinate + (+25.0 * samplingOffset)*dd) ;\n" +
                "                     highp vec4 fragmentColorG = texture2D(inputImageTexture, textureCoordinate + (+10.0 * samplingOffset)*dd) ;\n" +
                "\n" +
                "\n" +
                "\n" +
                "                     gl_FragColor = vec4(fragmentColorR.r,fragmentColorG.g,fragmentColorB.b, textureColor.a);\n" +
                "                 }\n" +
                "                "
    }
}
