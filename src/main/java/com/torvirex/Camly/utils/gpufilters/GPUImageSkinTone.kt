/*
 * Tints the pixels whose color is close to a target HSL color, shifting them toward a blend color,
 * as a GPUImage filter. Each public setter stores its value in a field and sends it to the
 * matching shader uniform. onInit looks up the uniform locations once the program exists, and
 * onInitialized sends every stored value again so that earlier settings reach the shader. The
 * fragment shader gives the center pixel and eight neighbours a closeness score, averages the
 * scores, and mixes the original pixel toward a multiplied blend color by that average.
 */
package com.torvirex.Camly.utils.gpufilters

import android.graphics.Color
import android.opengl.GLES20
import androidx.core.graphics.ColorUtils
import jp.co.cyberagent.android.gpuimage.GPUImageFilter

/**
 * The vertex shader only passes the position and texture coordinate through; all the color work is
 * in the fragment shader from the companion object.
 */
class GPUImageSkinTone : GPUImageFilter(
    "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            " \n" +
            "varying vec2 textureCoordinate;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}",
    SWIRL_FRAGMENT_SHADER
) {
    /**
     * Uniform handles are filled in by onInit and stay 0 until then. A setter called before init
     * therefore passes 0 as its location, and onInitialized resends the stored values with the
     * real handles.
     */
    private var mHslSearchColorLocation = 0
    private var mHslSearchSensitivityLocation = 0
    private var mBlendColorLocation = 0
    private var mBlendForceLocation = 0

    /**
     * Target color in HSL, with every component in 0..1 (hue included) to match the shader's
     * rgb2hsl. The default is (0, 0, 0).
     */
    private var mHslSearchColor = floatArrayOf(0.0f, 0.0f, 0.0f)
    /**
     * Hue tolerance, used as a divisor in updateColor. With 0.2, a hue 0.1 away scores 1 - 0.1/0.2
     * = 0.5 before the saturation and lightness factors, and any hue 0.2 or more away scores 0.
     */
    private var mHslSearchSensitivity = 0.2f

    /**
     * RGBA multiplier. The white default with alpha 1 makes blendedColor equal to the pixel itself
     * for opaque pixels, so matching pixels do not change until another color is set.
     */
    private var mBlendColor = floatArrayOf(1.0f, 1.0f, 1.0f, 1.0f)
    /**
     * Scales the mix factor, which the shader also doubles. At 1.0, an averaged score of 0.5 gives
     * a factor of 1, which means fully blendedColor. Factors above 1 make mix extrapolate past
     * blendedColor.
     */
    private var mBlendForce = 1.0f

    /**
     * Needs four components for the vec4 uniform. The array is kept by reference, so later changes
     * to the caller's array also change mBlendColor.
     */
    private fun setBlendColor(blendColor: FloatArray) {
        mBlendColor = blendColor

        setFloatVec4(mBlendColorLocation, mBlendColor)
    }

    /**
     * Runs after the base class has built the program. Each uniform is looked up by its exact name
     * in the fragment shader, so renaming one there needs the same change here.
     */
    override fun onInit() {
        super.onInit()
        mHslSearchColorLocation = GLES20.glGetUniformLocation(program, "hslSearchColor")
        mHslSearchSensitivityLocation =
            GLES20.glGetUniformLocation(program, "hslSearchSensitivity")
        mBlendColorLocation = GLES20.glGetUniformLocation(program, "blendColor")
        mBlendForceLocation = GLES20.glGetUniformLocation(program, "blendForce")
    }

    /**
     * Pushes every current field value through its setter now that the locations are valid, then
     * lets the base class finish its own step.
     */
    override fun onInitialized() {
        setHslSearchColor(mHslSearchColor)
        setHslSearchSensitivity(mHslSearchSensitivity)
        setBlendColor(mBlendColor)
        setBlendForce(mBlendForce)
        super.onInitialized()
    }

    /**
     * Converts an ARGB int to a normalized vec4 by dividing by 256, so 255 becomes about 0.996 and
     * 128 becomes 0.5. The input alpha is ignored and set to 1. That makes blendedColor a
     * per-channel multiply of the pixel for opaque pixels.
     */
    fun setBlendColor(color: Int) {
        val vec4FloatArray = FloatArray(4)
        vec4FloatArray[0] = (Color.red(color) * 1.0f / 256.0f)
        vec4FloatArray[1] = (Color.green(color) * 1.0f / 256.0f)
        vec4FloatArray[2] = (Color.blue(color) * 1.0f / 256.0f)
        vec4FloatArray[3] = 1.0f
        setBlendColor(vec4FloatArray)
    }

    /**
     * Stored so onInitialized can resend it. 0 leaves every pixel unchanged, since the mix factor
     * becomes 0.
     */
    fun setBlendForce(blendForce: Float) {
        mBlendForce = blendForce
        setFloat(mBlendForceLocation, mBlendForce)
    }

    /**
     * Accepts an ARGB int and converts it through colorToHsl, so the hue arrives in 0..1 as the
     * shader expects.
     */
    fun setHslSearchColor(color: Int) {
        setHslSearchColor(colorToHsl(color))
    }

    /**
     * Expects three components with the hue in 0..1, not in degrees. It is sent as a vec3 and kept
     * by reference.
     */
    fun setHslSearchColor(hslSearchColor: FloatArray) {
        mHslSearchColor = hslSearchColor

        setFloatVec3(mHslSearchColorLocation, mHslSearchColor)
    }

    /**
     * Stored for onInitialized and sent as a float. Smaller values narrow the band of hues that
     * score above 0.
     */
    fun setHslSearchSensitivity(hslSearchSensitivity: Float) {
        mHslSearchSensitivity = hslSearchSensitivity

        setFloat(mHslSearchSensitivityLocation, mHslSearchSensitivity)
    }

    companion object {
        /**
         * rgb2hsl maps a sample to HSL in 0..1; a grey sample gets hue and saturation 0.
         * updateColor computes (1 - hueDistance/hslSearchSensitivity)(1 - dL²)(1 - dS²) and clamps
         * it to 0..1. The hue distance is taken the short way round the circle, so hues 0.95 and
         * 0.05 are 0.1 apart. main scores the center and eight neighbours 0.005 texture units
         * away, on both diagonals and both axes. It counts the center twice and divides by 10,
         * then mixes the original pixel toward blendedColor by score × blendForce × 2.
         */
        val SWIRL_FRAGMENT_SHADER = "" +
                "\n" +
                "uniform highp vec3 hslSearchColor;\n" +
                "uniform highp float hslSearchSensitivity;\n" +
                "uniform highp vec4 blendColor;\n" +
                "uniform highp float blendForce;\n" +
                "\n" +
                "varying highp vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "\n" +
                "highp float Hue_2_RGB(highp float v1,highp float v2,highp float vH)\n" +
                "{\n" +
                "  highp float ret;\n" +
                "  vH = ( vH < 0.0 )? (vH + 1.0) : vH;\n" +
                "  vH = (vH > 1.0) ? (vH - 1.0) : vH;\n" +
                "\n" +
                "  if ( ( 6.0 * vH ) < 1.0 )\n" +
                "    ret = ( v1 + ( v2 - v1 ) * 6.0 * vH );\n" +
                "  else if ( ( 2.0 * vH ) < 1.0 )\n" +
                "    ret = ( v2 );\n" +
                "  else if ( ( 3.0 * vH ) < 2.0 )\n" +
                "    ret = ( v1 + ( v2 - v1 ) * ( ( 2.0 / 3.0 ) - vH ) * 6.0 );\n" +
                "  else\n" +
                "    ret = v1;\n" +
                "\n" +
                "  return ret;\n" +
                "}\n" +
                "\n" +
                "\n" +
                "highp vec4 hsl2RGB(highp vec4 hsl)\n" +
                "{\n" +
                "  // convert back to RGB\n" +
                "  highp float R, G, B;\n" +
                "\n" +
                "  highp float H = hsl[0];\n" +
                "  highp float S = hsl[1];\n" +
                "  highp float L = hsl[2];\n" +
                "\n" +
                "  if (S == 0.0)\n" +
                "  {\n" +
                "    R = L;\n" +
                "    G = L;\n" +
                "    B = L;\n" +
                "  }\n" +
                "  else\n" +
                "  {\n" +
                "    highp float var_2 = ( L < 0.5 ) ? (L * ( 1.0 + S )) : (( L + S ) - ( S * L ));\n" +
                "\n" +
                "    highp float var_1 = 2.0 * L - var_2;\n" +
                "\n" +
                "    R = Hue_2_RGB( var_1, var_2, H + ( 1.0 / 3.0 ) );\n" +
                "    G = Hue_2_RGB( var_1, var_2, H );\n" +
                "    B = Hue_2_RGB( var_1, var_2, H - ( 1.0 / 3.0 ) );\n" +
                "  }\n" +
                "  return vec4(R, G, B, 1.0);\n" +
                "}\n" +
                "\n" +
                "\n" +
                "\n" +
                "highp vec4 rgb2hsl(highp vec4 rgb)\n" +
                "{\n" +
                "  highp vec4  color = rgb;\n" +
                "\n" +
                "  highp float Cmax, Cmin;\n" +
                "\n" +
                "  highp float D;\n" +
                "\n" +
                "  highp float H, S, L;\n" +
                "\n" +
                "  highp float R = color.r;\n" +
                "  highp float G = color.g;\n" +
                "  highp float B = color.b;\n" +
                "\n" +
                "  // convert to HSL\n" +
                "\n" +
                "  Cmax = max (R, max (G, B));\n" +
                "  Cmin = min (R, min (G, B));\n" +
                "\n" +
                "  // calculate lightness\n" +
                "  L = (Cmax + Cmin) / 2.0;\n" +
                "\n" +
                "  if (Cmax == Cmin) // it's grey\n" +
                "  {\n" +
                "    H = 0.0; // it's actually undefined\n" +
                "    S = 0.0;\n" +
                "  }\n" +
                "  else\n" +
                "  {\n" +
                "    D = Cmax - Cmin; // we know D != 0 so we cas safely divide by it\n" +
                "\n" +
                "    // calculate Saturation\n" +
                "    S = (L < 0.5) ?  (D / (Cmax + Cmin)) : (D / (2.0 - (Cmax + Cmin)));\n" +
                "\n" +
                "    // calculate Hue\n" +
                "    if (R == Cmax)\n" +
                "    {\n" +
                "      H = (G - B) / D;\n" +
                "    }\n" +
                "    else\n" +
                "    {\n" +
                "      H = (G == Cmax) ?   (2.0 + (B - R) /D) : (4.0 + (R - G) / D);\n" +
                "    }\n" +
                "\n" +
                "    H = H / 6.0;\n" +
                "  }\n" +
                "\n" +
                "  H  = (H < 0.0) ? (H + 1.0) : H;\n" +
                "\n" +
                "  H = clamp(H, 0.0, 1.0);\n" +
                "  S = clamp(S, 0.0, 1.0);\n" +
                "  L = clamp(L, 0.0, 1.0);\n" +
                "\n" +
                "  return vec4(H, S, L, 1.0);\n" +
                "}\n" +
                "\n" +
                "\n" +
                "highp float updateColor(highp vec3 hslColor,highp vec3 hslNearColor){\n" +
                "  highp float distanceH0 = abs(hslNearColor[0]-hslColor[0]);\n" +
                "  highp float distanceH1 = abs(hslNearColor[0]-hslColor[0]+1.0);\n" +
                "  highp float distanceH2 = abs(hslNearColor[0]-hslColor[0]-1.0);\n" +
                "  highp float distanceH = min(distanceH0,distanceH1);\n" +
                "              distanceH = min(distanceH,distanceH2);\n" +
                "\n" +
                "  highp float distanceS = abs(hslNearColor[1]-hslColor[1]);\n" +
                "  highp float distanceL = abs(hslNearColor[2]-hslColor[2]);\n" +
                "\n" +
                "  highp float inverted = 1.0-distanceH/hslSearchSensitivity;\n" +
                "  inverted = inverted*(1.0-distanceL*distanceL)*(1.0-distanceS*distanceS);\n" +
                "  inverted = clamp(inverted,0.0,1.0);\n" +
                "\n" +
                "  return inverted;\n" +
                "}\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "  highp vec4 colorStart = texture2D(inputImageTexture, textureCoordinate);\n" +
                "  highp vec4 color = colorStart;\n" +
                "  highp vec3 hslColor = rgb2hsl(color).rgb;\n" +
                "  highp float hslForce = updateColor(hslColor,hslSearchColor);\n" +
                "\n" +
                "  highp vec4 blendedColor = blendColor * color + blendColor * (1.0 - color.a) + color * (1.0 - blendColor.a);\n" +
                "\n" +
                "  highp float blurDistance = 0.005;\n" +
                "\n" +
                "  color = texture2D(inputImageTexture, textureCoordinate+vec2(blurDistance,blurDistance));\n" +
                "  hslColor = rgb2hsl(color).rgb;\n" +
                "  highp float hslForce1 = updateColor(hslColor,hslSearchColor);\n" +
                "\n" +
                "  color = texture2D(inputImageTexture, textureCoordinate+vec2(-blurDistance,-blurDistance));\n" +
                "  hslColor = rgb2hsl(color).rgb;\n" +
                "  highp float hslForce2 = updateColor(hslColor,hslSearchColor);\n" +
                "\n" +
                " color = texture2D(inputImageTexture, textureCoordinate+vec2(-blurDistance,blurDistance));\n" +
                "  hslColor = rgb2hsl(color).rgb;\n" +
                "  highp float hslForce3 = updateColor(hslColor,hslSearchColor);\n" +
                "\n" +
                "  color = texture2D(inputImageTexture, textureCoordinate+vec2(blurDistance,-blurDistance));\n" +
                "  hslColor = rgb2hsl(color).rgb;\n" +
                "  highp float hslForce4 = updateColor(hslColor,hslSearchColor);\n" +
                "\n" +
                "  color = texture2D(inputImageTexture, textureCoordinate+vec2(blurDistance,0.0));\n" +
                "  hslColor = rgb2hsl(color).rgb;\n" +
                "  highp float hslForce5 = updateColor(hslColor,hslSearchColor);\n" +
                "\n" +
                "  color = texture2D(inputImageTexture, textureCoordinate+vec2(0.0,blurDistance));\n" +
                "  hslColor = rgb2hsl(color).rgb;\n" +
                "  highp float hslForce6 = updateColor(hslColor,hslSearchColor);\n" +
                "\n" +
                "  color = texture2D(inputImageTexture, textureCoordinate+vec2(-blurDistance,0.0));\n" +
                "  hslColor = rgb2hsl(color).rgb;\n" +
                "  highp float hslForce7 = updateColor(hslColor,hslSearchColor);\n" +
                "\n" +
                "  color = texture2D(inputImageTexture, textureCoordinate+vec2(0.0,-blurDistance));\n" +
                "  hslColor = rgb2hsl(color).rgb;\n" +
                "  highp float hslForce8 = updateColor(hslColor,hslSearchColor);\n" +
                "\n" +
                "\n" +
                "\n" +
                "  hslForce = (hslForce*2.0+hslForce1+hslForce2+hslForce3+hslForce4+hslForce5+hslForce6+hslForce7+hslForce8)/10.0;\n" +
                "\n" +
                "  gl_FragColor = mix(colorStart,blendedColor,hslForce*blendForce*2.0);\n" +
                "\n" +
                "}\n" +
                "            "

        /**
         * input color as #RRGGBB hex color
         *
         * output color will be scaled to {0..1}
         */
        fun colorToHsl(color: Int): FloatArray {
            // These starting values are overwritten by colorToHSL. It writes the hue in degrees
            // 0..360 and the saturation and lightness in 0..1.
            val hsl = floatArrayOf(0.0f, 1.0f, 0.5f)
            ColorUtils.colorToHSL(color, hsl)

            // Only the hue needs rescaling. For example, pure red 0xFFFF0000 gives (0, 1, 0.5),
            // and a hue of 30° becomes about 0.0833.
            val hslNormalized = floatArrayOf(hsl[0] / 360.0f, hsl[1], hsl[2])

            // Returns three elements, ready for setHslSearchColor(FloatArray) and the vec3
            // uniform.
            return hslNormalized
        }
    }
}
