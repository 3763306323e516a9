/*
 * Renders a prism effect on the GPU. Pixels inside a tube around the segment joining two centers
 * keep their color. Pixels outside it get each color channel averaged along a differently shifted
 * run of samples toward the tube's axis, with a thin colored edge just outside the tube. The
 * Kotlin class only caches nine floats and feeds them to same-named uniforms of the fragment
 * shader in the companion object. GPUImage calls onInit after the program is linked to look up the
 * uniform locations, then onInitialized, which re-sends every cached value.
 */
package com.torvirex.Camly.utils.gpufilters

import android.opengl.GLES20

import jp.co.cyberagent.android.gpuimage.GPUImageFilter

/**
 * Uses GPUImage's pass-through vertex shader, so all the work happens in the fragment shader. The
 * defaults describe a vertical segment from (0.5, 0.4) to (0.5, 0.6) in texture coordinates with
 * radius 0.2 at both ends, giving a capsule of even width centered in the image.
 */
class GPUImagePrismaFilter(
    blurSize: Float = 1f,
    centerX1: Float = 0.5f,
    centerY1: Float = 0.4f,
    centerX2: Float = 0.5f,
    centerY2: Float = 0.6f,
    radius1: Float = 0.2f,
    radius2: Float = 0.2f,
    aspectRatio:Float = 1.0f,
    contourAlpha:Float = 0.5f
) : GPUImageFilter(NO_FILTER_VERTEX_SHADER, OLD_FILM_FRAGMENT_SHADER) {
    /**
     * Each Location field holds a uniform location and stays 0 until onInit fills it in.
     */
    private var mBlurSizeLocation: Int = 0
    /**
     * Scales the sampling step outside the tube. At 0 every channel averages 21 copies of the same
     * texel, so pixels outside the tube come out with their original color, apart from the contour
     * band.
     */
    private var mBlurSize: Float = blurSize

    /**
     * The first center is the t = 0 end of the segment, where radius1 applies.
     */
    private var centerX1Location: Int = 0
    private var centerX1: Float = centerX1

    private var centerY1Location: Int = 0
    private var centerY1: Float = centerY1

    /**
     * The second center is the t = 1 end of the segment, where radius2 applies.
     */
    private var centerX2Location: Int = 0
    private var centerX2: Float = centerX2

    private var centerY2Location: Int = 0
    private var centerY2: Float = centerY2

    /**
     * The radius is blended linearly from radius1 to radius2 along the segment, so different
     * values give a tapered tube.
     */
    private var radius1Location: Int = 0
    private var radius1: Float = radius1

    private var radius2Location: Int = 0
    private var radius2: Float = radius2

    /**
     * Multiplies only the x differences in the shader's projection and distance math. A value of 2
     * makes a horizontal offset count twice as far as the same vertical one. The blur direction
     * itself uses unscaled coordinates.
     */
    private var aspectRatioLocation: Int = 0
    private var aspectRatio: Float = aspectRatio

    /**
     * Weight used to mix the fixed edge color into the blurred color: 0 hides the edge and 1
     * replaces the pixel with that color.
     */
    private var contourAlphaLocation: Int = 0
    private var contourAlpha: Float = contourAlpha

    /**
     * Each setter stores the value first, so onInitialized can re-send it once real locations
     * exist. It then queues the uniform upload through GPUImageFilter.setFloat. A value set before
     * onInit reaches the shader only through that re-send, since its location is still 0 when the
     * setter runs.
     */
    fun setBlurSize(blurSize: Float) {
        mBlurSize = blurSize
        setFloat(mBlurSizeLocation, mBlurSize)
    }


    fun setCenterX1(newValue: Float) {
        centerX1 = newValue
        setFloat(centerX1Location, newValue)
    }

    fun setCenterY1(newValue: Float) {
        centerY1 = newValue
        setFloat(centerY1Location, newValue)
    }

    fun setCenterX2(newValue: Float) {
        centerX2 = newValue
        setFloat(centerX2Location, newValue)
    }

    fun setCenterY2(newValue: Float) {
        centerY2 = newValue
        setFloat(centerY2Location, newValue)
    }

    fun setRadius1(newValue: Float) {
        radius1 = newValue
        setFloat(radius1Location, newValue)
    }

    fun setRadius2(newValue: Float) {
        radius2 = newValue
        setFloat(radius2Location, newValue)
    }

    fun setAspectRatio(newValue: Float) {
        aspectRatio = newValue
        setFloat(aspectRatioLocation, newValue)
    }

    fun setContourAlpha(newValue: Float) {
        contourAlpha = newValue
        setFloat(contourAlphaLocation, newValue)
    }

    /**
     * The getters return the cached Kotlin values; nothing is read back from the GPU.
     */
    fun getCenterX1(): Float = centerX1

    fun getCenterY1(): Float = centerY1

    fun getCenterX2(): Float = centerX2

    fun getCenterY2(): Float = centerY2

    fun getRadius1(): Float = radius1

    fun getRadius2(): Float = radius2

    fun getAspectRatio(): Float = aspectRatio

    fun getContourAlpha(): Float = contourAlpha


    /**
     * Runs after the base class has compiled and linked the program, so program is valid here.
     */
    override fun onInit() {
        super.onInit()
        // The string names must match the uniform declarations in the shader. A name the linker
        // drops or never finds yields -1, and GL ignores uploads to location -1.
        mBlurSizeLocation = GLES20.glGetUniformLocation(program, "blurSize")
        centerX1Location = GLES20.glGetUniformLocation(program, "centerX1")
        centerY1Location = GLES20.glGetUniformLocation(program, "centerY1")
        centerX2Location = GLES20.glGetUniformLocation(program, "centerX2")
        centerY2Location = GLES20.glGetUniformLocation(program, "centerY2")
        radius1Location = GLES20.glGetUniformLocation(program, "radius1")
        radius2Location = GLES20.glGetUniformLocation(program, "radius2")
        aspectRatioLocation = GLES20.glGetUniformLocation(program, "aspectRatio")
        contourAlphaLocation = GLES20.glGetUniformLocation(program, "contourAlpha")
    }

    /**
     * Pushes every cached parameter into its now-known location. Without this, constructor
     * arguments would never reach the shader. The uniforms are independent, so their order does
     * not matter.
     */
    override fun onInitialized() {
        super.onInitialized()
        setBlurSize(mBlurSize)
        setCenterX1(centerX1)
        setCenterY1(centerY1)
        setCenterX2(centerX2)
        setCenterY2(centerY2)
        setRadius1(radius1)
        setRadius2(radius2)
        setAspectRatio(aspectRatio)
        setContourAlpha(contourAlpha)
    }

    /**
     * The shader projects each pixel onto the segment: t is the clamped projection parameter, l
     * the distance to the nearest segment point, and the radius is blended by t. Pixels with l at
     * or below that radius are output unchanged. Outside the tube, the square root of the excess
     * distance scales a step toward the nearest axis point. Each of red, green and blue averages
     * 21 samples, dividing by dotsCount: red over steps -10 to 10, green 0 to 20, blue 10 to 30,
     * which splits the channels apart.
     */
    companion object {
        /**
         * Worked case with the defaults: pixel (0.9, 0.5) gives t = 0.02 / 0.04 = 0.5, l = 0.4 and
         * radius 0.2, so lengthDiff = sqrt(0.2) ≈ 0.447 and the axis point is (0.5, 0.5). The step
         * is 0.447 / 200 × (-0.4, 0) × 2 ≈ (-0.0018, 0), so red reads x from 0.918 to 0.882, green
         * from 0.9 to 0.864, and blue from 0.882 to 0.846. The contour only appears where l
         * exceeds the radius by under 0.005. Alpha always comes from the unshifted texel.
         */
        val OLD_FILM_FRAGMENT_SHADER = """
                 varying highp vec2 textureCoordinate;

                 uniform sampler2D inputImageTexture;
                 uniform lowp float blurSize;
                 uniform lowp float centerX1;
                 uniform lowp float centerY1;
                 uniform lowp float centerX2;
                 uniform lowp float centerY2;
                 uniform lowp float radius1;
                 uniform lowp float radius2;
                 uniform lowp float aspectRatio;// width*aspectRatio=height
                 uniform lowp float contourAlpha;


                 void main()
                 {

                highp float currentX = textureCoordinate.x;
                highp float currentY = textureCoordinate.y;

                 // https://ru.stackoverflow.com/questions/721414/%D0%95%D0%B2%D0%BA%D0%BB%D0%B8%D0%B4%D0%BE%D0%B2%D0%B0-%D0%B3%D0%B5%D0%BE%D0%BC%D0%B5%D1%82%D1%80%D0%B8%D1%8F-%D0%A0%D0%B0%D1%81%D1%81%D1%82%D0%BE%D1%8F%D0%BD%D0%B8%D0%B5-%D0%BE%D1%82-%D1%82%D0%BE%D1%87%D0%BA%D0%B8-%D0%B4%D0%BE-%D0%BE%D1%82%D1%80%D0%B5%D0%B7%D0%BA%D0%B0

                 highp float t = 0.0;
                 highp float l = 0.0;

highp float scaleX = aspectRatio;

                 t = ((currentX*scaleX-centerX1*scaleX)*(centerX2*scaleX-centerX1*scaleX)+(currentY-centerY1)*(centerY2-centerY1))/((centerX2*scaleX-centerX1*scaleX)*(centerX2*scaleX-centerX1*scaleX)+(centerY2-centerY1)*(centerY2-centerY1));
                 t = clamp(t,0.0,1.0);
                 l = sqrt((centerX1*scaleX-currentX*scaleX+(centerX2*scaleX-centerX1*scaleX)*t)*(centerX1*scaleX-currentX*scaleX+(centerX2*scaleX-centerX1*scaleX)*t)+(centerY1-currentY+(centerY2-centerY1)*t)*(centerY1-currentY+(centerY2-centerY1)*t));
                 highp float currentRadius = mix(radius1,radius2,t);

                     lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);

highp float lengthDiff = l-currentRadius;
if (lengthDiff>0.0){
lengthDiff =pow(lengthDiff,0.5);




                     highp vec2 blurCenter = vec2(mix(centerX1,centerX2,t),mix(centerY1,centerY2,t));

                     // TODO: Do a more intelligent scaling based on resolution here
                     highp float dotsCount=10.0+10.0+1.0;
                     highp vec2 samplingOffset = lengthDiff*1.0/200.0 * (blurCenter - textureCoordinate) * blurSize;


                     highp vec4 fragmentColor = vec4(0.0,0.0,0.0,1.0);


                     samplingOffset = lengthDiff*1.0/200.0 * (blurCenter - textureCoordinate) * blurSize * 2.0 ;

                     fragmentColor.r  = texture2D(inputImageTexture, textureCoordinate + (- 0.0 * samplingOffset)).r *1.0/dotsCount;
                     fragmentColor.r += texture2D(inputImageTexture, textureCoordinate + (- 1.0 * samplingOffset)).r *1.0/dotsCount;
                     fragmentColor.r += texture2D(inputImageTexture, textureCoordinate + (- 2.0 * samplingOffset)).r *1.0/dotsCount;
                     fragmentColor.r += texture2D(inputImageTexture, textureCoordinate + (- 3.0 * samplingOffset)).r *1.0/dotsCount;
                     fragmentColor.r += texture2D(inputImageTexture, textureCoordinate + (- 4.0 * samplingOffset)).r *1.0/dotsCount;
                     fragmentColor.r += texture2D(inputImageTexture, textureCoordinate + (- 5.0 * samplingOffset)).r *1.0/dotsCount;
                     fragmentColor.r += texture2D(inputImageTexture, textureCoordinate + (- 6.0 * samplingOffset)).r *1.0/dotsCount;
                     fragmentColor.r += texture2D(inputImageTexture, textureCoordinate + (- 7.0 * samplingOffset)).r *1.0/dotsCount;
                     fragmentColor.r += texture2D(inputImageTexture, textureCoordinate + (- 8.0 * samplingOffset)).r *1.0/dotsCount;
                     fragmentColor.r += texture2D(inputImageTexture, textureCoordinate + (- 9.0 * samplingOffset)).r *1.0/dotsCount;
                     fragmentColor.r += texture2D(inputImageTexture, textureCoordinate + (-10.0 * samplingOffset)).r *1.0/dotsCount;
                    // fragmentColor.r += texture2D(inputImageTexture, textureCoordinate + (+ 0.0 * samplingOffset)).r *1.0/dotsCount;
                     fragmentColor.r += texture2D(inputImageTexture, textureCoordinate + (+ 1.0 * samplingOffset)).r *1.0/dotsCount;
                     fragmentColor.r += texture2D(inputImageTexture, textureCoordinate + (+ 2.0 * samplingOffset)).r *1.0/dotsCount;
                     fragmentColor.r += texture2D(inputImageTexture, textureCoordinate + (+ 3.0 * samplingOffset)).r *1.0/dotsCount;
                     fragmentColor.r += texture2D(inputImageTexture, textureCoordinate + (+ 4.0 * samplingOffset)).r *1.0/dotsCount;
                     fragmentColor.r += texture2D(inputImageTexture, textureCoordinate + (+ 5.0 * samplingOffset)).r *1.0/dotsCount;
                     fragmentColor.r += texture2D(inputImageTexture, textureCoordinate + (+ 6.0 * samplingOffset)).r *1.0/dotsCount;
                     fragmentColor.r += texture2D(inputImageTexture, textureCoordinate + (+ 7.0 * samplingOffset)).r *1.0/dotsCount;
                     fragmentColor.r += texture2D(inputImageTexture, textureCoordinate + (+ 8.0 * samplingOffset)).r *1.0/dotsCount;
                     fragmentColor.r += texture2D(inputImageTexture, textureCoordinate + (+ 9.0 * samplingOffset)).r *1.0/dotsCount;
                     fragmentColor.r += texture2D(inputImageTexture, textureCoordinate + (+10.0 * samplingOffset)).r *1.0/dotsCount;

                     samplingOffset = lengthDiff*1.0/200.0 * (blurCenter - textureCoordinate) * blurSize * 2.0;

                     fragmentColor.g  = texture2D(inputImageTexture, textureCoordinate + (+ 0.0 * samplingOffset)).g *1.0/dotsCount;
                     fragmentColor.g += texture2D(inputImageTexture, textureCoordinate + (+ 1.0 * samplingOffset)).g *1.0/dotsCount;
                     fragmentColor.g += texture2D(inputImageTexture, textureCoordinate + (+ 2.0 * samplingOffset)).g *1.0/dotsCount;
                     fragmentColor.g += texture2D(inputImageTexture, textureCoordinate + (+ 3.0 * samplingOffset)).g *1.0/dotsCount;
                     fragmentColor.g += texture2D(inputImageTexture, textureCoordinate + (+ 4.0 * samplingOffset)).g *1.0/dotsCount;
                     fragmentColor.g += texture2D(inputImageTexture, textureCoordinate + (+ 5.0 * samplingOffset)).g *1.0/dotsCount;
                     fragmentColor.g += texture2D(inputImageTexture, textureCoordinate + (+ 6.0 * samplingOffset)).g *1.0/dotsCount;
                     fragmentColor.g += texture2D(inputImageTexture, textureCoordinate + (+ 7.0 * samplingOffset)).g *1.0/dotsCount;
                     fragmentColor.g += texture2D(inputImageTexture, textureCoordinate + (+ 8.0 * samplingOffset)).g *1.0/dotsCount;
                     fragmentColor.g += texture2D(inputImageTexture, textureCoordinate + (+ 9.0 * samplingOffset)).g *1.0/dotsCount;
                     fragmentColor.g += texture2D(inputImageTexture, textureCoordinate + (+10.0 * samplingOffset)).g *1.0/dotsCount;
                     fragmentColor.g += texture2D(inputImageTexture, textureCoordinate + (+11.0 * samplingOffset)).g *1.0/dotsCount;
                     fragmentColor.g += texture2D(inputImageTexture, textureCoordinate + (+12.0 * samplingOffset)).g *1.0/dotsCount;
                     fragmentColor.g += texture2D(inputImageTexture, textureCoordinate + (+13.0 * samplingOffset)).g *1.0/dotsCount;
                     fragmentColor.g += texture2D(inputImageTexture, textureCoordinate + (+14.0 * samplingOffset)).g *1.0/dotsCount;
                     fragmentColor.g += texture2D(inputImageTexture, textureCoordinate + (+15.0 * samplingOffset)).g *1.0/dotsCount;
                     fragmentColor.g += texture2D(inputImageTexture, textureCoordinate + (+16.0 * samplingOffset)).g *1.0/dotsCount;
                     fragmentColor.g += texture2D(inputImageTexture, textureCoordinate + (+17.0 * samplingOffset)).g *1.0/dotsCount;
                     fragmentColor.g += texture2D(inputImageTexture, textureCoordinate + (+18.0 * samplingOffset)).g *1.0/dotsCount;
                     fragmentColor.g += texture2D(inputImageTexture, textureCoordinate + (+19.0 * samplingOffset)).g *1.0/dotsCount;
                     fragmentColor.g += texture2D(inputImageTexture, textureCoordinate + (+20.0 * samplingOffset)).g *1.0/dotsCount;

                     samplingOffset = lengthDiff*1.0/200.0 * (blurCenter - textureCoordinate) * blurSize * 2.0 ;

                     fragmentColor.b  = texture2D(inputImageTexture, textureCoordinate + (+10.0 * samplingOffset)).b *1.0/dotsCount;
                     fragmentColor.b += texture2D(inputImageTexture, textureCoordinate + (+11.0 * samplingOffset)).b *1.0/dotsCount;
                     fragmentColor.b += texture2D(inputImageTexture, textureCoordinate + (+12.0 * samplingOffset)).b *1.0/dotsCount;
                     fragmentColor.b += texture2D(inputImageTexture, textureCoordinate + (+13.0 * samplingOffset)).b *1.0/dotsCount;
                     fragmentColor.b += texture2D(inputImageTexture, textureCoordinate + (+14.0 * samplingOffset)).b *1.0/dotsCount;
                     fragmentColor.b += texture2D(inputImageTexture, textureCoordinate + (+15.0 * samplingOffset)).b *1.0/dotsCount;
                     fragmentColor.b += texture2D(inputImageTexture, textureCoordinate + (+16.0 * samplingOffset)).b *1.0/dotsCount;
                     fragmentColor.b += texture2D(inputImageTexture, textureCoordinate + (+17.0 * samplingOffset)).b *1.0/dotsCount;
                     fragmentColor.b += texture2D(inputImageTexture, textureCoordinate + (+18.0 * samplingOffset)).b *1.0/dotsCount;
                     fragmentColor.b += texture2D(inputImageTexture, textureCoordinate + (+19.0 * samplingOffset)).b *1.0/dotsCount;
                     fragmentColor.b += texture2D(inputImageTexture, textureCoordinate + (+20.0 * samplingOffset)).b *1.0/dotsCount;
                     fragmentColor.b += texture2D(inputImageTexture, textureCoordinate + (+21.0 * samplingOffset)).b *1.0/dotsCount;
                     fragmentColor.b += texture2D(inputImageTexture, textureCoordinate + (+22.0 * samplingOffset)).b *1.0/dotsCount;
                     fragmentColor.b += texture2D(inputImageTexture, textureCoordinate + (+23.0 * samplingOffset)).b *1.0/dotsCount;
                     fragmentColor.b += texture2D(inputImageTexture, textureCoordinate + (+24.0 * samplingOffset)).b *1.0/dotsCount;
                     fragmentColor.b += texture2D(inputImageTexture, textureCoordinate + (+25.0 * samplingOffset)).b *1.0/dotsCount;
                     fragmentColor.b += texture2D(inputImageTexture, textureCoordinate + (+26.0 * samplingOffset)).b *1.0/dotsCount;
                     fragmentColor.b += texture2D(inputImageTexture, textureCoordinate + (+27.0 * samplingOffset)).b *1.0/dotsCount;
                     fragmentColor.b += texture2D(inputImageTexture, textureCoordinate + (+28.0 * samplingOffset)).b *1.0/dotsCount;
                     fragmentColor.b += texture2D(inputImageTexture, textureCoordinate + (+29.0 * samplingOffset)).b *1.0/dotsCount;
                     fragmentColor.b += texture2D(inputImageTexture, textureCoordinate + (+30.0 * samplingOffset)).b *1.0/dotsCount;


if (abs(currentRadius-l)<0.005){
fragmentColor= mix(fragmentColor,vec4(12.0/255.0,156.0/255.0,248.0/255.0,1.0),contourAlpha);
}

                     gl_FragColor = vec4(fragmentColor.rgb, textureColor.a);

                     }else{
                      gl_FragColor = vec4(textureColor);
                     }
                 }
                """
    }
}
