/*
 * Recolors up to eight hue bands of an image on the GPU: each slot weights every pixel by how
 * close its HSL hue is to a center hue, then mixes the pixel toward a new hue with shifted
 * saturation and lightness by that weight. Per-slot angle, color-target and sensitivity values
 * live in Kotlin fields and are pushed to matching shader uniforms through the base filter's
 * setters. Uniform locations are looked up once in onInit, and onInitialized then replays every
 * stored value, so setters may be called before or after the GL program exists. The fragment
 * shader runs the eight slots one after another on each pixel, each slot working on the color the
 * previous one produced, and alpha passes through untouched.
 */
package com.torvirex.Camly.utils.gpufilters

import android.opengl.GLES20

import jp.co.cyberagent.android.gpuimage.GPUImageFilter

/**
 * Pairs a pass-through vertex shader, which copies the position and the xy of the texture
 * coordinate unchanged, with the eight-slot fragment shader from the companion object; every
 * per-slot field and setter below is numbered 0..7 to match the uniform names angleFrom0..7,
 * colorTarget0..7 and sensitivity0..7.
 */
class GPUImageHSL2_multi : GPUImageFilter(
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
     * Center hue of each slot on the shader's 0..1 hue circle; kept on the Kotlin side so
     * onInitialized can resend it once the program and its uniform locations exist.
     */
    private var mAngle0 = 0f
    private var mAngle1 = 0f
    private var mAngle2 = 0f
    private var mAngle3 = 0f
    private var mAngle4 = 0f
    private var mAngle5 = 0f
    private var mAngle6 = 0f
    private var mAngle7 = 0f

    /**
     * Filled in by onInit and 0 until then; a name that the compiled program lacks comes back as
     * -1, and GL ignores uploads to location -1.
     */
    private var mAngleLocation0 = 0
    private var mAngleLocation1 = 0
    private var mAngleLocation2 = 0
    private var mAngleLocation3 = 0
    private var mAngleLocation4 = 0
    private var mAngleLocation5 = 0
    private var mAngleLocation6 = 0
    private var mAngleLocation7 = 0

    /**
     * Locations of the vec3 colorTarget uniforms, whose components are a hue offset added to the
     * slot's angle, then a saturation delta and a lightness delta.
     */
    private var mColorTargetLocation0 = 0
    private var mColorTargetLocation1 = 0
    private var mColorTargetLocation2 = 0
    private var mColorTargetLocation3 = 0
    private var mColorTargetLocation4 = 0
    private var mColorTargetLocation5 = 0
    private var mColorTargetLocation6 = 0
    private var mColorTargetLocation7 = 0

    /**
     * Sensitivity is the exponent divisor in the shader's weight: larger values widen the band of
     * hues affected, smaller ones narrow it. A slot at zero, as an unset one, changes no pixel.
     */
    private var mSensitivity0 = 0f
    private var mSensitivity1 = 0f
    private var mSensitivity2 = 0f
    private var mSensitivity3 = 0f
    private var mSensitivity4 = 0f
    private var mSensitivity5 = 0f
    private var mSensitivity6 = 0f
    private var mSensitivity7 = 0f

    /**
     * Locations for the sensitivity uniforms, looked up in onInit together with the angle and
     * color-target locations.
     */
    private var mSensitivityLocation0 = 0
    private var mSensitivityLocation1 = 0
    private var mSensitivityLocation2 = 0
    private var mSensitivityLocation3 = 0
    private var mSensitivityLocation4 = 0
    private var mSensitivityLocation5 = 0
    private var mSensitivityLocation6 = 0
    private var mSensitivityLocation7 = 0

    /**
     * Per-slot hue offset, saturation delta and lightness delta, all zero by default, each array
     * expected to hold the three vec3 components. With a zero target, a fully weighted pixel still
     * takes the slot's own angle as its hue, so what keeps an untouched slot inert is its zero
     * sensitivity, not this zero array.
     */
    private var mColorTarget0 = floatArrayOf(0f, 0f, 0f)
    private var mColorTarget1 = floatArrayOf(0f, 0f, 0f)
    private var mColorTarget2 = floatArrayOf(0f, 0f, 0f)
    private var mColorTarget3 = floatArrayOf(0f, 0f, 0f)
    private var mColorTarget4 = floatArrayOf(0f, 0f, 0f)
    private var mColorTarget5 = floatArrayOf(0f, 0f, 0f)
    private var mColorTarget6 = floatArrayOf(0f, 0f, 0f)
    private var mColorTarget7 = floatArrayOf(0f, 0f, 0f)

    /**
     * super.onInit must run first because it builds the program whose handle glGetUniformLocation
     * needs. Each of the 24 lookups must spell its uniform exactly as the fragment shader does; a
     * mismatch yields -1 and that parameter silently stops having any effect.
     */
    override fun onInit() {
        super.onInit()
        mAngleLocation0 = GLES20.glGetUniformLocation(program, "angleFrom0")
        mAngleLocation1 = GLES20.glGetUniformLocation(program, "angleFrom1")
        mAngleLocation2 = GLES20.glGetUniformLocation(program, "angleFrom2")
        mAngleLocation3 = GLES20.glGetUniformLocation(program, "angleFrom3")
        mAngleLocation4 = GLES20.glGetUniformLocation(program, "angleFrom4")
        mAngleLocation5 = GLES20.glGetUniformLocation(program, "angleFrom5")
        mAngleLocation6 = GLES20.glGetUniformLocation(program, "angleFrom6")
        mAngleLocation7 = GLES20.glGetUniformLocation(program, "angleFrom7")

        mColorTargetLocation0 = GLES20.glGetUniformLocation(program, "colorTarget0")
        mColorTargetLocation1 = GLES20.glGetUniformLocation(program, "colorTarget1")
        mColorTargetLocation2 = GLES20.glGetUniformLocation(program, "colorTarget2")
        mColorTargetLocation3 = GLES20.glGetUniformLocation(program, "colorTarget3")
        mColorTargetLocation4 = GLES20.glGetUniformLocation(program, "colorTarget4")
        mColorTargetLocation5 = GLES20.glGetUniformLocation(program, "colorTarget5")
        mColorTargetLocation6 = GLES20.glGetUniformLocation(program, "colorTarget6")
        mColorTargetLocation7 = GLES20.glGetUniformLocation(program, "colorTarget7")

        // A slot whose sensitivity uniform stays 0 is skipped by the zero test in updateColor, so
        // the shader never computes 1.0/0.0 for it.
        mSensitivityLocation0 = GLES20.glGetUniformLocation(program, "sensitivity0")
        mSensitivityLocation1 = GLES20.glGetUniformLocation(program, "sensitivity1")
        mSensitivityLocation2 = GLES20.glGetUniformLocation(program, "sensitivity2")
        mSensitivityLocation3 = GLES20.glGetUniformLocation(program, "sensitivity3")
        mSensitivityLocation4 = GLES20.glGetUniformLocation(program, "sensitivity4")
        mSensitivityLocation5 = GLES20.glGetUniformLocation(program, "sensitivity5")
        mSensitivityLocation6 = GLES20.glGetUniformLocation(program, "sensitivity6")
        mSensitivityLocation7 = GLES20.glGetUniformLocation(program, "sensitivity7")
    }

    /**
     * GPUImage calls this right after onInit. It replays all 24 stored values through the public
     * setters so that anything set while the locations were still unknown reaches the right
     * uniforms; each setter stores the same value again, so the fields do not change.
     */
    override fun onInitialized() {
        super.onInitialized()
        setAngle0(mAngle0)
        setAngle1(mAngle1)
        setAngle2(mAngle2)
        setAngle3(mAngle3)
        setAngle4(mAngle4)
        setAngle5(mAngle5)
        setAngle6(mAngle6)
        setAngle7(mAngle7)

        // Each field holds the caller's own array, not a copy, so whatever the caller wrote into
        // that array after the setter call is what gets sent here.
        setColorTarget0(mColorTarget0)
        setColorTarget1(mColorTarget1)
        setColorTarget2(mColorTarget2)
        setColorTarget3(mColorTarget3)
        setColorTarget4(mColorTarget4)
        setColorTarget5(mColorTarget5)
        setColorTarget6(mColorTarget6)
        setColorTarget7(mColorTarget7)

        // Sensitivities go out last; until a slot's sensitivity is nonzero, its angle and color
        // target have no visible effect.
        setSensitivity0(mSensitivity0)
        setSensitivity1(mSensitivity1)
        setSensitivity2(mSensitivity2)
        setSensitivity3(mSensitivity3)
        setSensitivity4(mSensitivity4)
        setSensitivity5(mSensitivity5)
        setSensitivity6(mSensitivity6)
        setSensitivity7(mSensitivity7)
    }

    /**
     * Stores the value, then uploads it through the base class's setFloat, which in GPUImage
     * queues the upload to run on the GL thread before the next draw. No range check is made; the
     * stored value is what onInitialized resends.
     */
    fun setAngle0(angle: Float) {
        mAngle0 = angle
        setFloat(mAngleLocation0, angle)
    }

    fun setAngle1(angle: Float) {
        mAngle1 = angle
        setFloat(mAngleLocation1, angle)
    }

    fun setAngle2(angle: Float) {
        mAngle2 = angle
        setFloat(mAngleLocation2, angle)
    }

    fun setAngle3(angle: Float) {
        mAngle3 = angle
        setFloat(mAngleLocation3, angle)
    }

    fun setAngle4(angle: Float) {
        mAngle4 = angle
        setFloat(mAngleLocation4, angle)
    }

    fun setAngle5(angle: Float) {
        mAngle5 = angle
        setFloat(mAngleLocation5, angle)
    }

    fun setAngle6(angle: Float) {
        mAngle6 = angle
        setFloat(mAngleLocation6, angle)
    }

    fun setAngle7(angle: Float) {
        mAngle7 = angle
        setFloat(mAngleLocation7, angle)
    }

    /**
     * Sends the array as one vec3. Component 0 shifts the new hue away from the slot's angle, and
     * components 1 and 2 are added to the pixel's saturation and lightness before each is clamped
     * to 0..1.
     */
    fun setColorTarget0(hslDiffs: FloatArray) {
        mColorTarget0 = hslDiffs
        setFloatVec3(mColorTargetLocation0, hslDiffs)
    }

    fun setColorTarget1(hslDiffs: FloatArray) {
        mColorTarget1 = hslDiffs
        setFloatVec3(mColorTargetLocation1, hslDiffs)
    }

    fun setColorTarget2(hslDiffs: FloatArray) {
        mColorTarget2 = hslDiffs
        setFloatVec3(mColorTargetLocation2, hslDiffs)
    }

    fun setColorTarget3(hslDiffs: FloatArray) {
        mColorTarget3 = hslDiffs
        setFloatVec3(mColorTargetLocation3, hslDiffs)
    }

    fun setColorTarget4(hslDiffs: FloatArray) {
        mColorTarget4 = hslDiffs
        setFloatVec3(mColorTargetLocation4, hslDiffs)
    }

    fun setColorTarget5(hslDiffs: FloatArray) {
        mColorTarget5 = hslDiffs
        setFloatVec3(mColorTargetLocation5, hslDiffs)
    }

    fun setColorTarget6(hslDiffs: FloatArray) {
        mColorTarget6 = hslDiffs
        setFloatVec3(mColorTargetLocation6, hslDiffs)
    }

    fun setColorTarget7(hslDiffs: FloatArray) {
        mColorTarget7 = hslDiffs
        setFloatVec3(mColorTargetLocation7, hslDiffs)
    }

    /**
     * Routes one slot's three values to the matching setParamsN; an index outside 0..7 matches no
     * branch, so the call does nothing and raises no error.
     */
    fun setParams(
        index: Int,
        angle: Float,
        hslDiffs: FloatArray,
        sensitivity: Float
    ) {
        when (index) {
            // The index only picks which uniforms are written, but main applies slots in ascending
            // order, so the same parameters placed in slot 0 or in slot 7 can give different
            // results where hue bands overlap.
            0 -> setParams0(angle, hslDiffs, sensitivity)
            1 -> setParams1(angle, hslDiffs, sensitivity)
            2 -> setParams2(angle, hslDiffs, sensitivity)
            3 -> setParams3(angle, hslDiffs, sensitivity)
            4 -> setParams4(angle, hslDiffs, sensitivity)
            5 -> setParams5(angle, hslDiffs, sensitivity)
            6 -> setParams6(angle, hslDiffs, sensitivity)
            7 -> setParams7(angle, hslDiffs, sensitivity)
        }
    }

    /**
     * Sets the angle, color target and sensitivity of slot 0 together, each through its own
     * setter, so each is both stored and queued for upload. setParams1 through setParams7 do the
     * same for their own slot.
     */
    fun setParams0(
        angle: Float,
        hslDiffs: FloatArray,
        sensitivity: Float
    ) {
        setAngle0(angle)
        setColorTarget0(hslDiffs)
        setSensitivity0(sensitivity)
    }

    fun setParams1(
        angle: Float,
        hslDiffs: FloatArray,
        sensitivity: Float
    ) {
        setAngle1(angle)
        setColorTarget1(hslDiffs)
        setSensitivity1(sensitivity)
    }

    fun setParams2(
        angle: Float,
        hslDiffs: FloatArray,
        sensitivity: Float
    ) {
        setAngle2(angle)
        setColorTarget2(hslDiffs)
        setSensitivity2(sensitivity)
    }

    fun setParams3(
        angle: Float,
        hslDiffs: FloatArray,
        sensitivity: Float
    ) {
        setAngle3(angle)
        setColorTarget3(hslDiffs)
        setSensitivity3(sensitivity)
    }

    fun setParams4(
        angle: Float,
        hslDiffs: FloatArray,
        sensitivity: Float
    ) {
        setAngle4(angle)
        setColorTarget4(hslDiffs)
        setSensitivity4(sensitivity)
    }

    fun setParams5(
        angle: Float,
        hslDiffs: FloatArray,
        sensitivity: Float
    ) {
        setAngle5(angle)
        setColorTarget5(hslDiffs)
        setSensitivity5(sensitivity)
    }

    fun setParams6(
        angle: Float,
        hslDiffs: FloatArray,
        sensitivity: Float
    ) {
        setAngle6(angle)
        setColorTarget6(hslDiffs)
        setSensitivity6(sensitivity)
    }

    fun setParams7(
        angle: Float,
        hslDiffs: FloatArray,
        sensitivity: Float
    ) {
        setAngle7(angle)
        setColorTarget7(hslDiffs)
        setSensitivity7(sensitivity)
    }

    /**
     * The shader raises the hue weight to 1/sensitivity; at zero the slot changes nothing.
     */
    fun setSensitivity0(sensitivity: Float) {
        // Worked weight: a pixel whose hue is 0.2 from the angle starts at 1 - 0.2 = 0.8. At
        // sensitivity 1 that gives 0.8, at sensitivity 2 it gives 0.8^0.5 ≈ 0.894, and at
        // sensitivity 0.5 it gives 0.64. That result is the mix factor toward the slot's target
        // color.
        mSensitivity0 = sensitivity
        setFloat(mSensitivityLocation0, sensitivity)
    }

    fun setSensitivity1(sensitivity: Float) {
        mSensitivity1 = sensitivity
        setFloat(mSensitivityLocation1, sensitivity)
    }

    fun setSensitivity2(sensitivity: Float) {
        mSensitivity2 = sensitivity
        setFloat(mSensitivityLocation2, sensitivity)
    }

    fun setSensitivity3(sensitivity: Float) {
        mSensitivity3 = sensitivity
        setFloat(mSensitivityLocation3, sensitivity)
    }

    fun setSensitivity4(sensitivity: Float) {
        mSensitivity4 = sensitivity
        setFloat(mSensitivityLocation4, sensitivity)
    }

    fun setSensitivity5(sensitivity: Float) {
        mSensitivity5 = sensitivity
        setFloat(mSensitivityLocation5, sensitivity)
    }

    fun setSensitivity6(sensitivity: Float) {
        mSensitivity6 = sensitivity
        setFloat(mSensitivityLocation6, sensitivity)
    }

    /**
     * Slot 7 is the last one main applies, so its parameters act on colors that slots 0 through 6
     * have already changed.
     */
    fun setSensitivity7(sensitivity: Float) {
        mSensitivity7 = sensitivity
        setFloat(mSensitivityLocation7, sensitivity)
    }

    /**
     * In updateColor the new hue does not follow the pixel's own hue: it is angleFrom plus
     * colorTarget[0], wrapped once. Angle 0.9 with offset 0.2 gives 1.1, then 0.1, while 0.5 + 1.7
     * = 2.2 wraps to 1.2 and clamps to 1.0. The saturation and lightness deltas are both scaled by
     * distanceLight, 1 - 2|0.5 - L|, which is full at L 0.5, half at L 0.75 and zero at black or
     * white. rgb2hsl gives greys hue 0, so a slot centred near 0 also weights grey pixels.
     */
    companion object {
        /**
         * Hue, saturation and lightness here are all in 0..1. updateColor weights each pixel by
         * its hue distance to angleFrom on a circle. It takes the smallest of |a-h|, |a+1-h| and
         * |a-1-h|, so angle 0.95 and hue 0.05 are 0.1 apart, not 0.9. The weight is (1 - distance)
         * raised to 1/sensitivity, so a distance of 0.1 gives 0.9 at sensitivity 1 and 0.81 at
         * sensitivity 0.5. A sensitivity of zero gives weight 0, so that slot changes nothing. The
         * angle must stay near 0..1 so that 1 - distance is not negative, because GLSL pow is
         * undefined for a negative base.
         */
        val SWIRL_FRAGMENT_SHADER = "\n" +
                "varying highp vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "\n" +
                "uniform highp float angleFrom0;\n" +
                "uniform highp float angleFrom1;\n" +
                "uniform highp float angleFrom2;\n" +
                "uniform highp float angleFrom3;\n" +
                "uniform highp float angleFrom4;\n" +
                "uniform highp float angleFrom5;\n" +
                "uniform highp float angleFrom6;\n" +
                "uniform highp float angleFrom7;\n" +
                "\n" +
                "uniform highp vec3 colorTarget0;\n" +
                "uniform highp vec3 colorTarget1;\n" +
                "uniform highp vec3 colorTarget2;\n" +
                "uniform highp vec3 colorTarget3;\n" +
                "uniform highp vec3 colorTarget4;\n" +
                "uniform highp vec3 colorTarget5;\n" +
                "uniform highp vec3 colorTarget6;\n" +
                "uniform highp vec3 colorTarget7;\n" +
                "\n" +
                "uniform highp float sensitivity0;\n" +
                "uniform highp float sensitivity1;\n" +
                "uniform highp float sensitivity2;\n" +
                "uniform highp float sensitivity3;\n" +
                "uniform highp float sensitivity4;\n" +
                "uniform highp float sensitivity5;\n" +
                "uniform highp float sensitivity6;\n" +
                "uniform highp float sensitivity7;\n" +
                "\n" +
                "const highp vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n" +
                "\n" +
                "highp vec3 rgb2hsv(highp vec3 c)\n" +
                "{\n" +
                "\thighp vec4 K = vec4(0.0, -1.0 / 3.0, 2.0 / 3.0, -1.0);\n" +
                "\thighp vec4 p = mix(vec4(c.bg, K.wz), vec4(c.gb, K.xy), step(c.b, c.g));\n" +
                "\thighp vec4 q = mix(vec4(p.xyw, c.r), vec4(c.r, p.yzx), step(p.x, c.r));\n" +
                "\t\n" +
                "\thighp float d = q.x - min(q.w, q.y);\n" +
                "\thighp float e = 1.0e-10;\n" +
                "\treturn vec3(abs(q.z + (q.w - q.y) / (6.0 * d + e)), d / (q.x + e), q.x);\n" +
                "}\n" +
                "\n" +
                "highp vec3 hsv2rgb(highp vec3 c)\n" +
                "{\n" +
                "\thighp vec4 K = vec4(1.0, 2.0 / 3.0, 1.0 / 3.0, 3.0);\n" +
                "\thighp vec3 p = abs(fract(c.xxx + K.xyz) * 6.0 - K.www);\n" +
                "\treturn c.z * mix(K.xxx, clamp(p - K.xxx, 0.0, 1.0), c.y);\n" +
                "}\n" +
                "\n" +
                "\n" +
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
                "highp vec3 hsl2rgb(highp vec3 hsl)\n" +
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
                "  return vec3(R, G, B);\n" +
                "}\n" +
                "\n" +
                "\n" +
                "\n" +
                "highp vec3 rgb2hsl(highp vec3 rgb)\n" +
                "{\n" +
                "  highp vec3  color = rgb;\n" +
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
                "  return vec3(H, S, L);\n" +
                "}\n" +
                "\n" +
                "\n" +
                "highp vec3 updateColor(highp vec3 color,highp float angleFrom,highp vec3 colorTarget,highp float sensitivity){\n" +
                "\n" +
                "highp vec3 colorHSV =  rgb2hsl(color.rgb);\n" +
                "\n" +
                "highp float distance0 = abs(angleFrom-colorHSV[0]);\n" +
                "highp float distance1 = abs(angleFrom+1.0-colorHSV[0]);\n" +
                "highp float distance2 = abs(angleFrom-1.0-colorHSV[0]);\n" +
                "\n" +
                "highp float distance = min(distance0,distance1);\n" +
                "distance = min(distance,distance2);\n" +
                "\n" +
                "distance = 1.0 - distance;\n" +
                "\n" +
                "\n" +
                "distance = sensitivity == 0.0 ? 0.0 : pow(distance,1.0/sensitivity);\n" +
                "\n" +
                " highp float diffMax = 0.5;\n" +
                " highp float distanceSaturation = (diffMax-clamp(abs(0.5-colorHSV[1]),0.0,diffMax))/diffMax;\n" +
                " highp float distanceLight = (diffMax-clamp(abs(0.5-colorHSV[2]),0.0,diffMax))/diffMax;\n" +
                "\n" +
                "\n" +
                " highp float hue = angleFrom+colorTarget[0];\n" +
                " if (hue<0.0) hue=hue+1.0;\n" +
                " if (hue>1.0) hue=hue-1.0;\n" +
                " hue=clamp(hue,0.0,1.0);\n" +
                "\n" +
                "\n" +
                " highp vec3 targetHSV= vec3(hue,clamp(colorHSV[1]+colorTarget[1]*distanceLight,0.0,1.0),clamp(colorHSV[2]+colorTarget[2]*distanceLight,0.0,1.0));\n" +
                " highp vec3 colorTarget2 = hsl2rgb(targetHSV);\n" +
                "\n" +
                " highp vec3 colorRGB =  mix(color.rgb,colorTarget2.rgb,clamp(distance,0.0,1.0));\n" +
                "\n" +
                "\n" +
                " return colorRGB;\n" +
                "\n" +
                "}\n" +
                "\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "highp vec4 colorFull = texture2D(inputImageTexture, textureCoordinate );\n" +
                "highp vec3 color = colorFull.rgb;\n" +
                "\n" +
                " color =  updateColor(color,angleFrom0,colorTarget0,sensitivity0);\n" +
                " color =  updateColor(color,angleFrom1,colorTarget1,sensitivity1);\n" +
                " color =  updateColor(color,angleFrom2,colorTarget2,sensitivity2);\n" +
                " color =  updateColor(color,angleFrom3,colorTarget3,sensitivity3);\n" +
                " color =  updateColor(color,angleFrom4,colorTarget4,sensitivity4);\n" +
                " color =  updateColor(color,angleFrom5,colorTarget5,sensitivity5);\n" +
                " color =  updateColor(color,angleFrom6,colorTarget6,sensitivity6);\n" +
                " color =  updateColor(color,angleFrom7,colorTarget7,sensitivity7);\n" +
                "\n" +
                " gl_FragColor = vec4(color.rgb,colorFull.a);\n" +
                "}\n" +
                "\n"
    }
}
