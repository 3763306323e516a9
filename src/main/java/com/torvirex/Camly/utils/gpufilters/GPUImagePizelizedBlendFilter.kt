/*
 * Pixelates the first input image in steps chosen per fragment by the alpha of the second input,
 * on the GPU through GPUImage's two-input mix blend filter. The shader reads the second texture on
 * a fixed coarse grid to get a blocky mask alpha and rounds it down to a multiple of 1/4. It then
 * samples the first texture on a grid whose cells per row double for each quarter step the mask
 * alpha falls below 1. A mask alpha under 0.25 leaves the pixel unpixelated. The Kotlin side
 * stores four size values, finds their uniform locations in onInit and uploads them in
 * onInitialized.
 */
package com.torvirex.Camly.utils.gpufilters

import android.opengl.GLES20

import jp.co.cyberagent.android.gpuimage.GPUImageMixBlendFilter

class GPUImagePizelizedBlendFilter: GPUImageMixBlendFilter {

    /**
     * Defaults of 100 apply until a setter runs, and each size is stored so onInitialized can
     * upload it.
     */
    private var imageHeight: Int?=100
    private var imageWidth: Int?=100
    private var textureHeight: Int?=100
    private var textureWidth: Int?=100
    /**
     * Null until onInit fills them, which lets the setters skip the upload before the program
     * exists.
     */
    private var imageWidthLocation: Int?=null
    private var imageHeightLocation: Int?=null
    private var textureWidthLocation: Int?=null
    private var textureHeightLocation: Int?=null
    companion object {
        /**
         * Worked example: a mask alpha of 0.6 gives floor(0.6 × 4)/4 = 0.5, so pixelsToRowCurrent
         * = 30 × 2^floor(0.5 × 4) = 120 and the coordinate snaps to a 120-per-row grid. Alpha 1.0
         * gives 30, the coarsest grid, and alpha below 0.25 rounds to 0 and returns the plain
         * sample. The mask itself is read with alpha 1/3, which gives 30 × 2^2 = 120 cells.
         */
        var ALPHA_BLEND_FRAGMENT_SHADER:String = """
                 varying highp vec2 textureCoordinate;
                 varying highp vec2 textureCoordinate2;

                uniform highp float imageWidth;
                uniform highp float imageHeight;
                uniform highp float textureWidth_;
                uniform highp float textureHeight_;

                 highp float layersCount = 4.0;
                 highp float pixelsToRow = 30.0;

                 uniform sampler2D inputImageTexture;
                 uniform sampler2D inputImageTexture2;

                 uniform highp float mixturePercent;

                 lowp vec4 pixelize(highp float alpha,sampler2D inputImageTexture,highp vec2 textureCoordinate
                 ,highp float imageWidthIn,highp float imageHeightIn
                 ){
                  if (alpha<=0.0){
                      return texture2D(inputImageTexture, textureCoordinate);
                   }
                   if (alpha>=1.0){
                      alpha=1.0;
                   }
                   highp float pixelsToRowCurrent = pixelsToRow*pow(2.0,floor((1.0-alpha)*layersCount));

                   highp float x =  1.0*floor(textureCoordinate.x*pixelsToRowCurrent)/pixelsToRowCurrent;
                   highp float y =  1.0*floor(textureCoordinate.y*pixelsToRowCurrent)/pixelsToRowCurrent;

                   return texture2D(inputImageTexture,vec2(x,y));
                 }
                 void main()
                 {

                   highp float alpha = pixelize(1.0/(layersCount-1.0),inputImageTexture2,textureCoordinate,textureWidth_,textureHeight_).a;
                   highp float alphaCurrent = floor(alpha*layersCount)/layersCount;
                   gl_FragColor = pixelize(alphaCurrent,inputImageTexture,textureCoordinate,imageWidth,imageHeight);


                 }
"""

    }

    /**
     * Leaves the mix at the base class default, while the second constructor passes an explicit
     * mix value to the base.
     */
    constructor() : super(ALPHA_BLEND_FRAGMENT_SHADER) {}

    constructor(mix:Float) : super(ALPHA_BLEND_FRAGMENT_SHADER,mix) {}

    override fun onInit() {
        super.onInit()
        this.imageWidthLocation = GLES20.glGetUniformLocation(program, "imageWidth")
        this.imageHeightLocation = GLES20.glGetUniformLocation(program, "imageHeight")
        this.textureWidthLocation = GLES20.glGetUniformLocation(program, "textureWidth_")
        this.textureHeightLocation = GLES20.glGetUniformLocation(program, "textureHeight_")
    }
    override fun onInitialized() {
        super.onInitialized()
        // Each stored size is sent again now that the locations are valid, and the elvis branch
        // throws NullPointerException if a size field is null.
        imageWidth ?.let { setImageWidth(it) } ?: throw NullPointerException()
        imageHeight ?.let { setImageHeight(it) } ?: throw NullPointerException()
        textureWidth ?.let { setTextureWidth(it) } ?: throw NullPointerException()
        textureHeight ?.let { setTextureHeight(it) } ?: throw NullPointerException()
    }

    fun setImageHeight(imageHeight:Int) {
        this.imageHeight = imageHeight
        // Before onInit the location is null and only the field changes, and onInitialized sends
        // the value later.
        this.imageHeightLocation?.let { setFloat(it, this.imageHeight!!.toFloat()) }
    }

    fun setImageWidth(imageWidth:Int) {
        this.imageWidth = imageWidth
        this.imageWidthLocation?.let { setFloat(it, this.imageWidth!!.toFloat()) }
    }

    fun setTextureHeight(textureHeight:Int) {
        this.textureHeight = textureHeight
        // The texture sizes go to the shader uniforms textureWidth_ and textureHeight_, the names
        // looked up in onInit.
        this.textureHeightLocation?.let { setFloat(it, this.textureHeight!!.toFloat()) }
    }

    fun setTextureWidth(textureWidth:Int) {
        this.textureWidth = textureWidth
        this.textureWidthLocation?.let { setFloat(it, this.textureWidth!!.toFloat()) }
    }
}
