/*
 * SpotItem holds the settings of one light spot and writes the GLSL text that declares and applies
 * it. Each instance takes a distinct index from a shared counter and adds it to every uniform
 * name, so several spots can sit in one shader. The filter puts the text from declareVariables and
 * applySpot into its source, calls onInit with the linked program to look up uniform locations,
 * then calls onInitialized to upload every current value. After that, each property setter uploads
 * its new value at once, but only while a filter is attached through setFilter.
 */
package com.torvirex.Camly.ui.edit.view.adjust.lightSpot

import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import android.opengl.GLES20
import com.torvirex.Camly.utils.Utils
import com.google.android.gms.vision.face.Face
import jp.co.cyberagent.android.gpuimage.GPUImageFilter
import kotlin.math.max

class SpotItem() {

    companion object {
        /**
         * The counter is shared by all instances and only goes up, so each new SpotItem gets the
         * next index and its uniform names never clash with those of earlier spots.
         */
        var lastIndex = 0
    }

    @Transient
    var face: Face? = null
    @Transient
    private var filter: GPUImageLightSpotBlendFilter? = null
    /**
     * Taken once, at construction, from the counter; every uniform name in onInit,
     * declareVariables and applySpot ends with this number.
     */
    var index: Int = lastIndex++

    private var mSpotPositionLocation: Int = 0
    /**
     * Holds x and y in texture coordinates plus a height z, which the shader uses as a 3D light
     * position against curr.
     */
    var spotPosition: FloatArray = floatArrayOf(0.5f, 0.5f, 0.5f)
        set(value) {
            field = value
            // With no filter attached, only the field is stored; onInitialized uploads it later.
            filter?.let { setSpotPosition(value, it) }
        }

    var spotForce: Float = 0f
        set(value) {
            field = value
            filter?.let { setSpotForce(value, it) }
        }
    private var mSpotForceLocation: Int = 0


    private var mSpotRectLocation: Int = 0
    var spotRect: FloatArray = floatArrayOf(0f, 0f, 1f, 1f)
        set(value) {
            field = value
            filter?.let { setSpotRect(value, it) }
            // Setting spotRect also overwrites spotAreaSize with a quarter of the rect's longer
            // side; for example, rect (0.2, 0.1, 0.6, 0.9) gives max(0.4, 0.8) / 4 = 0.2.
            spotAreaSize = max(value[2] - value[0], value[3] - value[1]) / 4f
        }



    private var mSpotColorLocation: Int = 0
    /**
     * An ARGB colour int; setSpotColor turns it into a vec4 before upload.
     */
    var spotColor: Int = Color.WHITE
        set(value) {
            field = value
            filter?.let { setSpotColor(value, it) }
        }

    private var mSpotAreaSizeLocation: Int = 0
    var spotAreaSize: Float = 0.12f
        set(value) {
            field = value
            filter?.let { setSpotAreaSize(value, it) }
        }

    private var mSpotAreaAlphaLocation: Int = 0
    var spotAreaAlpha: Float = 1f
        set(value) {
            field = value
            filter?.let { setSpotAreaAlpha(value, it) }
        }

    private var mSpotAreaShowLocation: Int = 0
    /**
     * Sent as a float, and the shader draws the spot marker only when it is above 0.5.
     */
    @Transient
    var spotAreaShow: Float = 0f
        set(value) {
            field = value
            filter?.let { setSpotAreaShow(value, it) }
        }


    /**
     * Must run on the GL thread with a linked program whose source came from declareVariables for
     * this same index. glGetUniformLocation returns -1 for a name the program lacks.
     */
    fun onInit(glProgram: Int) {

        mSpotPositionLocation = GLES20.glGetUniformLocation(glProgram, "spotPosition$index")
        mSpotForceLocation = GLES20.glGetUniformLocation(glProgram, "spotForce$index")
        mSpotRectLocation = GLES20.glGetUniformLocation(glProgram, "spotRect$index")
        mSpotColorLocation = GLES20.glGetUniformLocation(glProgram, "spotColor$index")
        mSpotAreaSizeLocation = GLES20.glGetUniformLocation(glProgram, "spotAreaSize$index")
        mSpotAreaAlphaLocation = GLES20.glGetUniformLocation(glProgram, "spotAreaAlpha$index")
        mSpotAreaShowLocation = GLES20.glGetUniformLocation(glProgram, "spotAreaShow$index")

    }

    /**
     * Must follow onInit; otherwise every location is still 0 and the values go to the wrong
     * uniform.
     */
    fun onInitialized(filter: GPUImageFilter) {

        setSpotPosition(spotPosition, filter)
        setSpotForce(spotForce, filter)
        setSpotRect(spotRect, filter)
        setSpotColor(spotColor, filter)
        setSpotAreaSize(spotAreaSize, filter)
        setSpotAreaAlpha(spotAreaAlpha, filter)
        setSpotAreaShow(spotAreaShow, filter)


    }

    /**
     * The names and types here must match the lookups in onInit and the setFloat, setFloatVec3 and
     * setFloatVec4 calls used for each one.
     */
    fun declareVariables(): String {

        var s = """
                 uniform highp vec3 spotPosition$index;
                 uniform highp float spotForce$index;
                 uniform highp vec4 spotRect$index;
                 uniform highp vec4 spotColor$index;
                 uniform highp float spotAreaSize$index;
                 uniform highp float spotAreaAlpha$index;
                 uniform highp float spotAreaShow$index;
        """

        return s
    }

    /**
     * The first block lights pixels inside spotRect. diffuse is the dot product of face_normal
     * with the direction to the light, damped by 1/(1+k·d²). Each channel is then scaled by MIN +
     * colour·diffuse·force·(MAX−MIN), so a force of 0 leaves just MIN. The LightSpotConfig
     * constants go into the text when this method runs. Near each rect edge, alpha ramps over a
     * tenth of the rect width: for width 0.5 the band is 0.05, so a pixel 0.02 from the edge gets
     * alpha 0.4. hslForce_ is sampled from inputImageTexture2 only while it is still negative. The
     * second block draws the marker.
     */
    fun applySpot(): String {

        var s = """
                // apply spot with Index=$index
                if (textureCoordinate.x>=spotRect${index}[0]&&textureCoordinate.y>=spotRect${index}[1]&&textureCoordinate.x<=spotRect${index}[2]&&textureCoordinate.y<=spotRect${index}[3])
                {
                   highp float distance = length(spotPosition$index - curr);
                   highp vec3 lightVector = normalize(spotPosition$index - curr);

                   ${if (LightSpotConfig.SPOT_LIGHT_NEGATIVE_ENABLE) """  highp float diffuse = dot(face_normal, lightVector);  """ else """  highp float diffuse = max(dot(face_normal, lightVector), 0.0);  """}

                   diffuse = diffuse * (1.0 / (1.0 + (${LightSpotConfig.SPOT_LIGHT_DIFFUSION.format()}* distance * distance)));

  highp vec4 targetASDF = vec4(
  glFragColorCopy.r * (${LightSpotConfig.SPOT_LIGHT_MIN_VALUE.format()}+(spotColor$index.r*diffuse*spotForce$index${'*'}${(LightSpotConfig.SPOT_LIGHT_MAX_VALUE - LightSpotConfig.SPOT_LIGHT_MIN_VALUE).format()})),
  glFragColorCopy.g * (${LightSpotConfig.SPOT_LIGHT_MIN_VALUE.format()}+(spotColor$index.g*diffuse*spotForce$index${'*'}${(LightSpotConfig.SPOT_LIGHT_MAX_VALUE - LightSpotConfig.SPOT_LIGHT_MIN_VALUE).format()})),
  glFragColorCopy.b * (${LightSpotConfig.SPOT_LIGHT_MIN_VALUE.format()}+(spotColor$index.b*diffuse*spotForce$index${'*'}${(LightSpotConfig.SPOT_LIGHT_MAX_VALUE - LightSpotConfig.SPOT_LIGHT_MIN_VALUE).format()})),
   1.0);


                   highp float distanceToRect = abs(spotRect$index[0]-textureCoordinate.x);
                   distanceToRect = min(distanceToRect,abs(spotRect$index[2]-textureCoordinate.x));
                   distanceToRect = min(distanceToRect,abs(spotRect$index[3]-textureCoordinate.y));
                   distanceToRect = min(distanceToRect,abs(spotRect$index[1]-textureCoordinate.y));
                   highp float distanceToRectMax = abs(spotRect$index[2]-spotRect$index[0])/10.0;
                   highp float alpha = 1.0;
                   if (distanceToRect <=distanceToRectMax) alpha = (distanceToRect/distanceToRectMax);

                   if (hslForce_ < 0.0){
                        hslForce_ = texture2D(inputImageTexture2, textureCoordinate2).r;
                   }
                   //glFragColorCopy = vec4(hslForce ,hslForce ,hslForce ,1.0);
                   glFragColorCopy = mix(glFragColorCopy ,targetASDF,alpha*hslForce_);


                }


                if (spotAreaShow$index>0.5) {

                if (length(vec2(spotPosition$index.x - curr.x,(spotPosition$index.y - curr.y)*aspectRatio)) < spotAreaSize$index){
                   // glFragColorCopy = vec4(spotColor$index.r, spotColor$index.g, spotColor$index.b, 1.0);

                    highp float spotRectCenterX=(spotRect$index[0]+spotRect$index[2])/2.0;
                    highp float spotRectCenterY=(spotRect$index[1]+spotRect$index[3])/2.0;
                    highp float spotRectWidth=spotRect$index[2]-spotRect$index[0];
                    highp float spotRectHeight=spotRect$index[3]-spotRect$index[1];

                    highp float dx= spotPosition$index.x-spotRectCenterX;
                    highp float dy= spotPosition$index.y-spotRectCenterY;
                    highp float distance=length(vec2(dx/(spotRectWidth/2.0),dy/(spotRectHeight/2.0)));
                    highp float angle = atan(dy,dx);

//                    highp float angleLeft = angle+ 3.1415926535897932384626433832795/2.0;
//                    highp float angleRight= angle- 3.1415926535897932384626433832795/2.0;
//                    highp vec2 scaleVec = vec2(cos(angle ),sin(angle ))*distance;

                    highp vec2 toSpot = spotPosition$index.xy - curr.xy;
                    toSpot.y*=aspectRatio;
                    toSpot  = rotate(toSpot ,angle);
                    toSpot.x/=1.0-(distance*distance*0.8);
                    if (length(toSpot) < spotAreaSize$index){
                        glFragColorCopy = mix(glFragColorCopy,vec4(spotColor$index.r, spotColor$index.g, spotColor$index.b, 1.0),0.5*spotAreaAlpha$index);

                        if (length(toSpot) > spotAreaSize$index*0.9){
                            glFragColorCopy =
                            mix(glFragColorCopy,vec4(spotColor$index.r, spotColor$index.g, spotColor$index.b, 1.0),1.0*spotAreaAlpha$index);
                        }
                    }


                }
                }

        """

        return s
    }



    /**
     * Returns the filter that setters push values to, or null if none is attached.
     */
    fun getFilter(): GPUImageLightSpotBlendFilter? {
        return filter
    }

    /**
     * Attaching a filter makes later property changes upload at once; passing null stops uploads
     * but keeps the stored values.
     */
    fun setFilter(filter: GPUImageLightSpotBlendFilter?) {
        this.filter = filter
    }

    /**
     * Builds a new RectF on every read, so changing it does not change spotRect.
     */
    val spotRectObject: RectF
        get() = RectF(spotRect[0], spotRect[1], spotRect[2], spotRect[3])

    val spotPositionObject: PointF
        get() = PointF(spotPosition[0], spotPosition[1])

    /**
     * A square of half-side spotAreaSize around the spot. Unlike the shader's marker test, it uses
     * no aspect ratio.
     */
    val spotPositionArea: RectF
        get() = RectF(spotPosition[0] - spotAreaSize, spotPosition[1] - spotAreaSize, spotPosition[0] + spotAreaSize, spotPosition[1] + spotAreaSize)

    // Maps the point onto a unit hemisphere over the spot rect; points outside are pushed to its edge with a low height.
    fun spotPosition(xIn: Float, yIn: Float) {
        // Normalises the point to [-1, 1] across the rect; for example, left 0.2, width 0.4 and
        // xIn 0.5 give 0.3 / 0.4 · 2 − 1 = 0.5.
        var x = (xIn - spotRectObject.left) / spotRectObject.width() * 2f - 1f
        var y = (yIn - spotRectObject.top) / spotRectObject.height() * 2f - 1f
        val xSquare = x * x
        val ySquare = y * y
        val z: Float
        // Inside the unit disc, z is the hemisphere height; for example, x = 0.6 and y = 0 give z
        // = sqrt(1 − 0.36) = 0.8.
        if (xSquare + ySquare < 1f) {
            z = Math.sqrt(1.0 - xSquare - ySquare).toFloat()
        } else {
            // Outside the disc, (x, y) is scaled to unit length, so the point lies on the rim, and
            // z is set to a small fixed height.
            val length = Math.sqrt(ySquare.toDouble() + xSquare).toFloat()
            x /= length
            y /= length
            z = 0.02f
        }
        // Maps x and y back to rect coordinates and passes them through Utils.range with the
        // rect's bounds. z is scaled by SPOT_DISTANCE and floored at 0.4. Assigning the property
        // runs its setter, which uploads the new position.
        spotPosition = floatArrayOf(
                Utils.range(spotRectObject.left + (x + 1f) / 2f * spotRectObject.width(), spotRectObject.left, spotRectObject.right),
                Utils.range(spotRectObject.top + (y + 1f) / 2f * spotRectObject.height(), spotRectObject.top, spotRectObject.bottom),
                max(z * LightSpotConfig.SPOT_DISTANCE, 0.4f)
        )
    }

    private fun setSpotAreaAlpha(
            spotAreaAlpha: Float,
            gpuImageFilter: GPUImageFilter
    ) {
        gpuImageFilter.setFloat(mSpotAreaAlphaLocation, spotAreaAlpha)
    }


    private fun setSpotAreaShow(
            spotAreaShow: Float,
            gpuImageFilter: GPUImageFilter
    ) {
        gpuImageFilter.setFloat(mSpotAreaShowLocation, spotAreaShow)
    }

    private fun setSpotAreaSize(
            spotAreaSize: Float,
            gpuImageFilter: GPUImageFilter
    ) {
        gpuImageFilter.setFloat(mSpotAreaSizeLocation, spotAreaSize)
    }

    private fun setSpotColor(
            spotColor: Int,
            gpuImageFilter: GPUImageFilter
    ) {

        // Each channel is divided by 256, not 255, so a full channel of 255 becomes about 0.996.
        // Alpha is packed too, though applySpot reads only r, g and b.
        setSpotColor(
                floatArrayOf(
                        (1f * Color.red(spotColor)) / 256,
                        (1f * Color.green(spotColor)) / 256,
                        (1f * Color.blue(spotColor)) / 256,
                        (1f * Color.alpha(spotColor)) / 256
                ), gpuImageFilter
        )
    }

    private fun setSpotColor(spotColor: FloatArray, gpuImageFilter: GPUImageFilter) {
        gpuImageFilter!!.setFloatVec4(mSpotColorLocation, spotColor)
    }

    private fun setSpotForce(
            spotForce: Float,
            gpuImageFilter: GPUImageFilter
    ) {
        gpuImageFilter!!.setFloat(mSpotForceLocation, spotForce)
    }

    /**
     * Packs the three floats and passes them to the array overload.
     */
    private fun setSpotPosition(
            spotX: Float, spotY: Float, spotZ: Float,
            gpuImageFilter: GPUImageFilter
    ) {
        setSpotPosition(floatArrayOf(spotX, spotY, spotZ), gpuImageFilter)
    }

    private fun setSpotPosition(
            spotPosition: FloatArray,
            gpuImageFilter: GPUImageFilter
    ) {
        gpuImageFilter!!.setFloatVec3(mSpotPositionLocation, spotPosition)
    }

    /**
     * Packs the four edges in left, top, right, bottom order, which is the order that applySpot
     * reads as spotRect[0] to spotRect[3].
     */
    private fun setSpotRect(
            left: Float, top: Float, right: Float, bottom: Float,
            gpuImageFilter: GPUImageFilter
    ) {
        setSpotRect(floatArrayOf(left, top, right, bottom), gpuImageFilter)
    }

    /**
     * Converts the RectF into the same edge order before upload.
     */
    private fun setSpotRect(
            rect01: RectF,
            gpuImageFilter: GPUImageFilter
    ) {
        setSpotRect(
                floatArrayOf(rect01.left, rect01.top, rect01.right, rect01.bottom),
                gpuImageFilter
        )
    }

    private fun setSpotRect(
            spotRect: FloatArray,
            gpuImageFilter: GPUImageFilter
    ) {
        gpuImageFilter!!.setFloatVec4(mSpotRectLocation, spotRect)
    }

}
