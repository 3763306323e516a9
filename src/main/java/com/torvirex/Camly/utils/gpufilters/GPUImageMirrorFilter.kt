/*
 * Mirrors one half of the image onto the other along either axis, then shifts the sampling point.
 * It can also draw a grid over the result. Each setting is kept in a Kotlin field and written to a
 * shader uniform, and onInitialized pushes all stored values again once the uniform locations are
 * known. The vertex shader only passes position and texture coordinate through.
 */
package com.torvirex.Camly.utils.gpufilters

import android.opengl.GLES20
import jp.co.cyberagent.android.gpuimage.GPUImageFilter

/**
 * With the default arrows of 1 on both axes, the left half is mirrored onto the right and the top
 * half onto the bottom.
 */
class GPUImageMirrorFilter(shiftX:Float=0.0f, shiftY:Float=0.0f, arrowX: Float =1f, arrowY: Float =1f ) : GPUImageFilter("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
    SHADER
) {
    private var shiftXLocation : Int =0
    private var shiftYLocation : Int =0
    private var arrowXLocation : Int =0
    private var arrowYLocation : Int =0
    private var greedLocation : Int =0
    private var aspectRatioLocation : Int =0

    /**
     * Grid cells per axis. The grid is drawn only when this is above 1.
     */
    private var greed : Float =0f
    fun setGreed(greed: Float) {
        this.greed = greed
        setFloat(greedLocation, greed)
    }
    /**
     * Divides the vertical distance to grid lines, to correct for non-square output.
     */
    private var aspectRatio :Float=1.0f
    fun setAspectRatio(aspectRatio: Float) {
        this.aspectRatio = aspectRatio
        setFloat(aspectRatioLocation, aspectRatio)
    }
    /**
     * Constructor values set the backing field without running this setter, which is why
     * onInitialized assigns each property to itself.
     */
    var shiftX: Float = shiftX
        set(value){
            field = value
            setFloat(shiftXLocation, value)
        }
    var shiftY: Float = shiftY
        set(value){
            field = value
            setFloat(shiftYLocation, value)
        }
    /**
     * Arrow value 1 maps x > 0.5 to 1-x, so 0.8 samples 0.2. Value -1 maps x < 0.5 to 1-x. Any
     * other value leaves the axis unmirrored.
     */
    var arrowX: Float = arrowX
        set(value){
            field = value
            setFloat(arrowXLocation, value)
        }
    var arrowY: Float = arrowY
        set(value){
            field = value
            setFloat(arrowYLocation, value)
        }
    override fun onInit() {
        super.onInit()
        shiftXLocation = GLES20.glGetUniformLocation(program, "shiftX")
        shiftYLocation = GLES20.glGetUniformLocation(program, "shiftY")
        arrowXLocation = GLES20.glGetUniformLocation(program, "arrowX")
        arrowYLocation = GLES20.glGetUniformLocation(program, "arrowY")
        greedLocation = GLES20.glGetUniformLocation(program, "greed")
        aspectRatioLocation = GLES20.glGetUniformLocation(program, "aspectRatio")
    }

    override fun onInitialized() {
        super.onInitialized()
        // Self-assignment runs the custom setter and uploads the value to the location just
        // fetched.
        shiftX=shiftX
        shiftY=shiftY
        arrowX=arrowX
        arrowY=arrowY
        setGreed(greed)
        setAspectRatio(aspectRatio)
    }


    companion object {
        /**
         * Grid distances are measured in cell units, then divided by greed. For greed 3 and x
         * 0.335, xScale is 1.005, giving a distance of 0.005/3 ≈ 0.00167. That falls past half the
         * 0.003 line width, so the pixel gets the 25% blend toward transparent black rather than
         * the 50% white blend. The shift is subtracted after mirroring, so a positive shiftX
         * samples further left.
         */
        var SHADER = """
                 varying highp vec2 textureCoordinate;

                 uniform sampler2D inputImageTexture;
                 uniform highp float shiftX;
                 uniform highp float shiftY;
                 uniform highp float arrowX;
                 uniform highp float arrowY;
                 uniform highp float greed;
                 uniform highp float aspectRatio;
                 void main()
                 {
                     highp vec2 point = vec2(textureCoordinate.x,textureCoordinate.y);
                     if(arrowX==1.0){ if (point.x>0.5)point.x=1.0-point.x; }
                     if(arrowY==1.0){ if (point.y>0.5)point.y=1.0-point.y; }
                     if(arrowX==-1.0){ if (point.x<0.5)point.x=1.0-point.x; }
                     if(arrowY==-1.0){ if (point.y<0.5)point.y=1.0-point.y; }
                     point.x-=shiftX;
                     point.y-=shiftY;



                     gl_FragColor = texture2D(inputImageTexture, point);


                     if(greed>1.0){

                     highp float lineWidth = 0.003;
                     highp float xScale= textureCoordinate.x*greed;
                     highp float yScale= textureCoordinate.y*greed;
                     highp float diffX= min(abs(floor(xScale)-xScale),abs(ceil(xScale)-xScale));
                     highp float diffY= min(abs(floor(yScale)-yScale),abs(ceil(yScale)-yScale))/aspectRatio;
                     highp float diff= min(diffX,diffY)/greed;

                     if (diff<=lineWidth/2.0){
                         highp float percent= diff/ lineWidth;
                         gl_FragColor = mix (gl_FragColor,vec4(1.0,1.0,1.0,1.0),0.5);
                     }else if (diff<=lineWidth){
                         highp float percent= diff/ lineWidth;
                         gl_FragColor = mix (gl_FragColor,vec4(0.0,0.0,0.0,0.0),0.25);
                     }

                    }

                 }
                """
            private set
    }
}
