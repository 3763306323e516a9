/*
 * Builds a normal map from an image by treating each pixel's luminance as height. The fragment
 * shader samples a pixel and its neighbours one grid step to the left and one step up, then takes
 * the cross product of the two slopes. It writes the normalized normal, remapped from -1..1 into
 * 0..1, as RGB. The grid step is a uniform whose location is read in onInit and re-sent in
 * onInitialized, and it can be changed through the setStep overloads or through updateSteps, which
 * sizes it to one texel of a bitmap.
 */
package com.torvirex.Camly.ui.edit.view.adjust.lightSpot

import android.graphics.Bitmap
import android.graphics.PointF
import android.opengl.GLES20

import jp.co.cyberagent.android.gpuimage.GPUImageFilter

class GPUImageNormalesByLuminanceFilter : GPUImageFilter(NO_FILTER_VERTEX_SHADER, ALPHA_BLEND_FRAGMENT_SHADER) {
    companion object {
        /**
         * This is a getter, so the shader text is rebuilt on each read with the current height
         * prescale spliced in. The texture coordinate is snapped up to the step grid: with step
         * 0.001, x values 0.0011 and 0.0019 both sample at 0.002. On a flat area the cross product
         * is (0, 0, stepX*stepY), which becomes (0.5, 0.5, 1.0) after remapping.
         */
        val ALPHA_BLEND_FRAGMENT_SHADER: String
            get() = """
                varying highp vec2 textureCoordinate;

                 uniform sampler2D inputImageTexture;

                 uniform highp vec2 stepSize;

                 const mediump vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);

                // Get normals from image by height of points (height = luminance)
                highp vec3 getNormalByHeights(sampler2D texture,highp vec2 textureCoordinate,highp vec2 gridStep){

                  highp vec2 textureCoordinateCeil =
                  //textureCoordinate;
                  vec2(
                  ceil(textureCoordinate.x/gridStep.x)*gridStep.x,
                  ceil(textureCoordinate.y/gridStep.y)*gridStep.y);

                  highp vec3 curr   = vec3(textureCoordinateCeil.x,textureCoordinateCeil.y, 0.0);
                  highp vec3 curr_x = vec3(textureCoordinateCeil.x-gridStep.x,textureCoordinateCeil.y,0.0);
                  highp vec3 curr_y = vec3(textureCoordinateCeil.x,textureCoordinateCeil.y-gridStep.y,0.0);

                  curr.z  =dot(texture2D(texture, curr.xy).rgb,luminanceWeighting)*${LightSpotConfig.NORMALS_GENERATE_HEIGHTS_PRESCALE.format()};
                  curr_x.z=dot(texture2D(texture, curr_x.xy).rgb,luminanceWeighting)*${LightSpotConfig.NORMALS_GENERATE_HEIGHTS_PRESCALE.format()};
                  curr_y.z=dot(texture2D(texture, curr_y.xy).rgb,luminanceWeighting)*${LightSpotConfig.NORMALS_GENERATE_HEIGHTS_PRESCALE.format()};

                  highp vec3 diff1 =  curr_x-curr;
                  highp vec3 diff2 =  curr_y-curr;

                  return normalize(cross(diff1,diff2));
                }


                // Get normals from image by normals mipmapping
                highp vec3 getNormalByNormalsMipmapping(sampler2D texture,highp vec2 textureCoordinate){
                  return (texture2D(texture, textureCoordinate).rgb-vec3(0.5,0.5,0.5))*2.0;
                }


                 void main()
                 {

                   highp vec3 face_normal =  getNormalByHeights(inputImageTexture,textureCoordinate,stepSize);
                   face_normal = (face_normal+1.0)/2.0;

                   gl_FragColor = vec4(face_normal.rgb, 1.0);

                 }
                 """
    }

    private var mStepLocation = 0
    /**
     * Defaults to 1/255 on both axes until updateSteps or setStep replaces it.
     */
    private var mStep = floatArrayOf(1.0f / 255f, 1.0f / 255f)

    override fun onInit() {
        super.onInit()
        mStepLocation = GLES20.glGetUniformLocation(program, "stepSize")
    }

    override fun onInitialized() {
        super.onInitialized()
        // Re-sends the stored step once the program exists, so a step chosen earlier reaches the
        // shader.
        setStep(mStep)
    }

    fun setStep(stepX: Float, stepY: Float) {
        setStep(floatArrayOf(stepX, stepY))
    }

    fun setStep(step: PointF) {
        setStep(floatArrayOf(step.x, step.y))
    }

    fun setStep(step: FloatArray) {
        mStep = step
        setFloatVec2(mStepLocation, mStep)
    }

    fun updateSteps(bitmap: Bitmap?) {
        // A 1000x500 bitmap gives a step of (0.001, 0.002), which is one texel in each direction.
        // A null or recycled bitmap leaves the step unchanged.
        if (bitmap != null && !bitmap.isRecycled) setStep(1f / bitmap.width, 1f / bitmap.height)
    }
}
