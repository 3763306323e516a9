/*
 * Adds brightness grain to an image on the GPU through GPUImage. The fragment shader snaps each
 * texture coordinate to a grid of imageWidth by imageHeight cells and draws one pseudo-random
 * value per cell from the random seed. It then converts the pixel to HSV and shifts its value
 * channel by (noise − 0.5) × power, clamped to [0, 1]. The Kotlin side keeps the uniform values in
 * fields and looks up their locations in onInit. onInitialized pushes the stored values, so power
 * or size set before the program exists still reaches the shader.
 */
package com.torvirex.Camly.utils.gpufilters

import android.opengl.GLES20

import jp.co.cyberagent.android.gpuimage.GPUImageFilter

class GPUImageNoiseFilter : GPUImageFilter {
    private var mRandomLocation: Int = 0
    /**
     * Seed for the shader's random uniform; it is sent once in onInitialized and no method here
     * changes it, so a given grid size always yields the same grain pattern.
     */
    private var mRandom: Float = 3571f
    /**
     * Grid size of the noise in cells, 100 by 100 until setImageSize is called.
     */
    private var mWidth: Float = 100f
    private var mHeight: Float = 100f
    /**
     * With 0 the shift is zero, and each pixel only goes through the RGB to HSV round trip.
     */
    private var mPower: Float = 0f
    private  var mPowerLocation: Int = 0
    private var mImageWidthLocation: Int = 0
    private var mImageHeightLocation: Int = 0

    companion object {
        /**
         * Worked example: with imageWidth 100, x 0.537 snaps to floor(53.7)/100 = 0.53, so every
         * fragment in that cell gets one noise value. With power 0.4 and noise 0.9 the shift is
         * (0.9 − 0.5) × 0.4 = 0.16, and a value of 0.95 becomes 1.11, clamped to 1.0.
         * componentIndex 2 picks the value channel, since rgb2hsv returns (hue, saturation,
         * value).
         */
        var SATURATION_FRAGMENT_SHADER: String =
                "\n" + "\n" + "\n" +
                "uniform highp float power; // [0,1]\n" +
                "uniform highp float random;\n" +
                "uniform highp float imageWidth;\n" +
                "uniform highp float imageHeight;\n" + "\n" + "\n" +
                "varying highp vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" + "\n" +
                "highp float PHI = 1.61803398874989484820459 * 00000.1; // Golden Ratio\n" +
                "highp float PI  = 3.14159265358979323846264 * 00000.1; // PI\n" +
                "highp float SQ2 = 1.41421356237309504880169 * 10000.0; // Square Root of Two\n" + "\n" +
                "highp float gold_noise(highp vec2 coordinate, highp float seed){\n" +
                "    return fract(tan(distance(coordinate*(seed+PHI), vec2(PHI, PI)))*SQ2);\n" +
                "}\n" + "\n" +
                "highp vec3 rgb2hsv(highp vec3 c)\n" + "{\n" +
                "\thighp vec4 K = vec4(0.0, -1.0 / 3.0, 2.0 / 3.0, -1.0);\n" +
                "\thighp vec4 p = mix(vec4(c.bg, K.wz), vec4(c.gb, K.xy), step(c.b, c.g));\n" +
                "\thighp vec4 q = mix(vec4(p.xyw, c.r), vec4(c.r, p.yzx), step(p.x, c.r));\n" + "\t\n" +
                "\thighp float d = q.x - min(q.w, q.y);\n" +
                "\thighp float e = 1.0e-10;\n" +
                "\treturn vec3(abs(q.z + (q.w - q.y) / (6.0 * d + e)), d / (q.x + e), q.x);\n" +
                "}\n" + "\n" + "highp vec3 hsv2rgb(highp vec3 c)\n" + "{\n" +
                "\thighp vec4 K = vec4(1.0, 2.0 / 3.0, 1.0 / 3.0, 3.0);\n" +
                "\thighp vec3 p = abs(fract(c.xxx + K.xyz) * 6.0 - K.www);\n" +
                "\treturn c.z * mix(K.xxx, clamp(p - K.xxx, 0.0, 1.0), c.y);\n" +
                "}\n" + "\n" + "void main()\n" + "{\n" +
                "\thighp vec4 currentColor = texture2D(inputImageTexture, textureCoordinate);\n" + "\n" +
                "    highp vec2 textureCoordinateScaled = vec2(\n" +
                "    floor(textureCoordinate.x*imageWidth)/imageWidth,\n" +
                "    floor(textureCoordinate.y*imageHeight)/imageHeight);\n" + "\n" + "\n" +
                "    highp float randomValue = gold_noise(textureCoordinateScaled,random);\n" +
                "\thighp vec3 colorInHSV  = rgb2hsv(currentColor.rgb);\n" + "\n" + "\n" + "\n" + "\n" +
                "\thighp float distanceColor = (randomValue -0.5)* power;\n" + "\n" + "\n" +
                "\tlowp int componentIndex = 2;//Тон - 0 насыщенность - 1 яркость - 2\n" +
                "\tcolorInHSV[componentIndex] = colorInHSV[componentIndex] + distanceColor;\n" +
                "\tif (colorInHSV[componentIndex] < 0.0){colorInHSV[componentIndex] = 0.0;}\n" +
                "\tif (colorInHSV[componentIndex] > 1.0){colorInHSV[componentIndex] = 1.0;}\n" + "\n" +
                "\thighp vec4 toColor = vec4(hsv2rgb(colorInHSV), 1.0);\n" + "\n" +
                "\tgl_FragColor = toColor;\n" + "\n" + "//\tgl_FragColor = currentColor;\n" +
                "}\n"
    }

    /**
     * Pairs a pass-through vertex shader, which only forwards position and texture coordinate,
     * with the noise fragment shader.
     */
    constructor() : super(
            "attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
            SATURATION_FRAGMENT_SHADER) {

    }

    override fun onInit() {
        // The base onInit builds the program, and the uniform lookups below need it.
        super.onInit()
        //power
        mPowerLocation = GLES20.glGetUniformLocation(program, "power")

        mRandomLocation = GLES20.glGetUniformLocation(program, "random")
        mImageWidthLocation = GLES20.glGetUniformLocation(program, "imageWidth")
        mImageHeightLocation = GLES20.glGetUniformLocation(program, "imageHeight")
    }

    override fun onInitialized() {
        // This runs after onInit, so the locations are valid, and each stored value is uploaded
        // here to cover setters called earlier.
        super.onInitialized()
        setPower(mPower)
        setFloat(mRandomLocation, mRandom)
        setFloat(mImageWidthLocation, mWidth)
        setFloat(mImageHeightLocation, mHeight)
    }
    /**
     * Passing the output pixel size gives one noise value per pixel, and smaller numbers give
     * coarser grain blocks.
     */
    fun setImageSize(width:Int, height:Int){
        mWidth = width.toFloat()
        mHeight = height.toFloat()
        setFloat(mImageWidthLocation, mWidth)
        setFloat(mImageHeightLocation, mHeight)
    }
    /**
     * Stores power so onInitialized can send it again, and uploads it now through the base
     * filter's setFloat.
     */
    fun setPower(power: Float) {
        this.mPower = power
        //power
        setFloat(mPowerLocation, mPower)
    }
}
