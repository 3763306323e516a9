/*
 * Recolors an image on the GPU by shifting the hue, saturation and lightness of pixels whose Lab
 * color lies near up to eight reference colors. Callers fill a slot 0..7 through setHslParams with
 * a reference color and an HSL offset. The reference color is either an ARGB int, which colorToHsl
 * turns into Lab, or Lab values given directly. Each setter keeps its array in a field and passes
 * it to the base class as a shader uniform. onInit looks up uniform locations once the program
 * exists, and onInitialized then resends every stored value, so settings made earlier reach the
 * shader.
 */
package com.torvirex.Camly.utils.gpufilters

import android.opengl.GLES20
import jp.co.cyberagent.android.gpuimage.GPUImageFilter

/**
 * The fragment shader text is passed to the base constructor once, when the object is built; the
 * vertex shader is the library's pass-through one.
 */
class GPUImageHslFilter_LabDistance : GPUImageFilter(GPUImageFilter.NO_FILTER_VERTEX_SHADER,
    SWIRL_FRAGMENT_SHADER
) {

    companion object {

        /**
         * The uniform names here must match the strings looked up in onInit. The output keeps the
         * input alpha; hsl2RGB's own alpha of 1.0 is not used.
         * For each slot the weight is clamp(1 - d²·sensitivity/500, 0, 1), where d² is the squared
         * Lab distance. Slots run in order 0..7. Every slot measures distance from the pixel's
         * unchanged Lab color, but the HSL shifts add up. S and L are clamped after each slot, so
         * slot order can change the result once a value hits 0 or 1. Hue is in turns (0..1) and
         * wraps once: 0.9 + 0.2 gives 0.1.
         */
        var SWIRL_FRAGMENT_SHADER =
                "\nuniform highp vec3 hslNearColor0;\nuniform highp vec3 hslNearColor1;\nuniform highp vec3 hslNearColor2;\nuniform highp vec3 hslNearColor3;\nuniform highp vec3 hslNearColor4;\nuniform highp vec3 hslNearColor5;\nuniform highp vec3 hslNearColor6;\nuniform highp vec3 hslNearColor7;\nuniform highp vec3 hslDiffs0;\nuniform highp vec3 hslDiffs1;\nuniform highp vec3 hslDiffs2;\nuniform highp vec3 hslDiffs3;\nuniform highp vec3 hslDiffs4;\nuniform highp vec3 hslDiffs5;\nuniform highp vec3 hslDiffs6;\nuniform highp vec3 hslDiffs7;\n\nuniform highp float sensitivity;\n\nvarying highp vec2 textureCoordinate;\nuniform sampler2D inputImageTexture;\n\n\n\n\nhighp vec3 RGB2Lab(highp vec3 rgb){\n   highp  float R = rgb.x;\n   highp  float G = rgb.y;\n   highp  float B = rgb.z;\n    // threshold\n   highp  float T = 0.008856;\n\n   highp  float X = R * 0.412453 + G * 0.357580 + B * 0.180423;\n   highp  float Y = R * 0.212671 + G * 0.715160 + B * 0.072169;\n   highp  float Z = R * 0.019334 + G * 0.119193 + B * 0.950227;\n\n    // Normalize for D65 white point\n    X = X / 0.950456;\n    Y = Y;\n    Z = Z / 1.088754;\n\n    bool XT, YT, ZT;\n    XT = false; YT=false; ZT=false;\n    if(X > T) XT = true;\n    if(Y > T) YT = true;\n    if(Z > T) ZT = true;\n\n   highp  float Y3 = pow(Y,1.0/3.0);\n   highp  float fX, fY, fZ;\n    if(XT){ fX = pow(X, 1.0/3.0);} else{ fX = 7.787 * X + 16.0/116.0; }\n    if(YT){ fY = Y3; } else{ fY = 7.787 * Y + 16.0/116.0 ; }\n    if(ZT){ fZ = pow(Z,1.0/3.0); } else{ fZ = 7.787 * Z + 16.0/116.0; }\n\n   highp  float L; if(YT){ L = (116.0 * Y3) - 16.0; }else { L = 903.3 * Y; }\n   highp  float a = 500.0 * ( fX - fY );\n   highp  float b = 200.0 * ( fY - fZ );\n\n    return   vec3(L,a,b);\n//return vec3(1.0,1.0,1.0);\n}\n\n\n\n\nhighp float Hue_2_RGB(highp float v1,highp float v2,highp float vH)\n{\n  highp float ret;\n  vH = ( vH < 0.0 )? (vH + 1.0) : vH;\n  vH = (vH > 1.0) ? (vH - 1.0) : vH;\n\n  if ( ( 6.0 * vH ) < 1.0 )\n    ret = ( v1 + ( v2 - v1 ) * 6.0 * vH );\n  else if ( ( 2.0 * vH ) < 1.0 )\n    ret = ( v2 );\n  else if ( ( 3.0 * vH ) < 2.0 )\n    ret = ( v1 + ( v2 - v1 ) * ( ( 2.0 / 3.0 ) - vH ) * 6.0 );\n  else\n    ret = v1;\n\n  return ret;\n}\n\n\nhighp vec4 hsl2RGB(highp vec4 hsl)\n{\n  // convert back to RGB\n  highp float R, G, B;\n\n  highp float H = hsl[0];\n  highp float S = hsl[1];\n  highp float L = hsl[2];\n\n  if (S == 0.0)\n  {\n    R = L;\n    G = L;\n    B = L;\n  }\n  else\n  {\n    highp float var_2 = ( L < 0.5 ) ? (L * ( 1.0 + S )) : (( L + S ) - ( S * L ));\n\n    highp float var_1 = 2.0 * L - var_2;\n\n    R = Hue_2_RGB( var_1, var_2, H + ( 1.0 / 3.0 ) );\n    G = Hue_2_RGB( var_1, var_2, H );\n    B = Hue_2_RGB( var_1, var_2, H - ( 1.0 / 3.0 ) );\n  }\n  return vec4(R, G, B, 1.0);\n}\n\n\n\nhighp vec4 rgb2hsl(highp vec4 rgb)\n{\n  highp vec4  color = rgb;\n\n  highp float Cmax, Cmin;\n\n  highp float D;\n\n  highp float H, S, L;\n\n  highp float R = color.r;\n  highp float G = color.g;\n  highp float B = color.b;\n\n  // convert to HSL\n\n  Cmax = max (R, max (G, B));\n  Cmin = min (R, min (G, B));\n\n  // calculate lightness\n  L = (Cmax + Cmin) / 2.0;\n\n  if (Cmax == Cmin) // it's grey\n  {\n    H = 0.0; // it's actually undefined\n    S = 0.0;\n  }\n  else\n  {\n    D = Cmax - Cmin; // we know D != 0 so we cas safely divide by it\n\n    // calculate Saturation\n    S = (L < 0.5) ?  (D / (Cmax + Cmin)) : (D / (2.0 - (Cmax + Cmin)));\n\n    // calculate Hue\n    if (R == Cmax)\n    {\n      H = (G - B) / D;\n    }\n    else\n    {\n      H = (G == Cmax) ?   (2.0 + (B - R) /D) : (4.0 + (R - G) / D);\n    }\n\n    H = H / 6.0;\n  }\n\n  H  = (H < 0.0) ? (H + 1.0) : H;\n\n  H = clamp(H, 0.0, 1.0);\n  S = clamp(S, 0.0, 1.0);\n  L = clamp(L, 0.0, 1.0);\n\n  return vec4(H, S, L, 1.0);\n}\n\n\nhighp vec3 updateColor(highp vec3 hslColor,highp vec3 labColor,highp vec3 labNearColor,highp vec3 hslDiffs){\n  highp float distance =\n  (labNearColor.x-labColor.x)*(labNearColor.x-labColor.x)+\n  (labNearColor.y-labColor.y)*(labNearColor.y-labColor.y)+\n  (labNearColor.z-labColor.z)*(labNearColor.z-labColor.z);\n\n  highp float inverted = 1.0-distance*sensitivity/500.0;\n  inverted = clamp(inverted,0.0,1.0);\n\n\n\n  highp float hueChanged = hslColor[0] + inverted * hslDiffs[0];\n  highp float satChanged = clamp(hslColor[1] + inverted * hslDiffs[1],0.0,1.0);\n  highp float lightChanged = clamp(hslColor[2] + inverted * hslDiffs[2],0.0,1.0);\n\n  if (hueChanged>1.0)hueChanged=hueChanged-1.0;\n  if (hueChanged<0.0)hueChanged=hueChanged+1.0;\n  hueChanged = clamp(hueChanged,0.0,1.0);\n\n  highp vec3 changedHSLColor = vec3(hueChanged, satChanged, lightChanged);\n\n  return   changedHSLColor;\n}\n\nvoid main()\n{\n  highp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n  highp vec3 hslColor = rgb2hsl(color).rgb;\n\n  highp vec3 labColor = RGB2Lab(color.rgb);\n\n\n  hslColor = updateColor(hslColor,labColor,hslNearColor0,hslDiffs0);\n  hslColor = updateColor(hslColor,labColor,hslNearColor1,hslDiffs1);\n  hslColor = updateColor(hslColor,labColor,hslNearColor2,hslDiffs2);\n  hslColor = updateColor(hslColor,labColor,hslNearColor3,hslDiffs3);\n  hslColor = updateColor(hslColor,labColor,hslNearColor4,hslDiffs4);\n  hslColor = updateColor(hslColor,labColor,hslNearColor5,hslDiffs5);\n  hslColor = updateColor(hslColor,labColor,hslNearColor6,hslDiffs6);\n  hslColor = updateColor(hslColor,labColor,hslNearColor7,hslDiffs7);\n\n  highp vec4 rgb = hsl2RGB(vec4(hslColor[0],hslColor[1],hslColor[2],1.0));\n\n  gl_FragColor = vec4(rgb.rgb, color.a);\n}\n            "
            /**
             * The setter is private, so only this class could reassign the text, and a later
             * reassignment would not reach a filter that is already built, because the constructor
             * has already read the value.
             */
            private set
    }

    /**
     * Uniform locations for the eight reference colors. They stay 0 until onInit fills them from
     * the linked program.
     */
    private var mHslColorLocation0: Int = 0
    private var mHslColorLocation1: Int = 0
    private var mHslColorLocation2: Int = 0
    private var mHslColorLocation3: Int = 0
    private var mHslColorLocation4: Int = 0
    private var mHslColorLocation5: Int = 0
    private var mHslColorLocation6: Int = 0
    private var mHslColorLocation7: Int = 0

    /**
     * Uniform locations for the eight HSL offsets, filled in onInit like the color locations.
     */
    private var mHslDiffsLocation0: Int = 0
    private var mHslDiffsLocation1: Int = 0
    private var mHslDiffsLocation2: Int = 0
    private var mHslDiffsLocation3: Int = 0
    private var mHslDiffsLocation4: Int = 0
    private var mHslDiffsLocation5: Int = 0
    private var mHslDiffsLocation6: Int = 0
    private var mHslDiffsLocation7: Int = 0

    private var mSensitivityLocation: Int = 0

    /**
     * Reference color per slot. The shader compares it against the pixel's Lab color, so it holds
     * Lab values despite the name. Every slot starts at (0, 0, 0).
     */
    private var mHslColor0 = FloatArray(3)
    private var mHslColor1 = FloatArray(3)
    private var mHslColor2 = FloatArray(3)
    private var mHslColor3 = FloatArray(3)
    private var mHslColor4 = FloatArray(3)
    private var mHslColor5 = FloatArray(3)
    private var mHslColor6 = FloatArray(3)
    private var mHslColor7 = FloatArray(3)

    /**
     * HSL offset per slot. The all-zero default makes a slot do nothing: the weighted shift is
     * zero, hue is not moved, and S and L are already within 0..1, so the clamps leave them
     * unchanged.
     */
    private var mHslDiffs0 = FloatArray(3)
    private var mHslDiffs1 = FloatArray(3)
    private var mHslDiffs2 = FloatArray(3)
    private var mHslDiffs3 = FloatArray(3)
    private var mHslDiffs4 = FloatArray(3)
    private var mHslDiffs5 = FloatArray(3)
    private var mHslDiffs6 = FloatArray(3)
    private var mHslDiffs7 = FloatArray(3)

    /**
     * Scales squared Lab distance before the fade. With the default 0.01, a pixel 50 units away
     * (d² = 2500) gets weight 1 - 2500·0.01/500 = 0.95, and the weight reaches 0 at d² = 50000,
     * about 224 units. At 0 every pixel gets full weight from every slot, and a negative value
     * also clamps to 1.
     */
    private var mSensitivity: Float = 0.01f


    // Despite the name, returns the color's Lab components (L, a, b)
    fun colorToHsl(color: Int): FloatArray {
        // Computed the same way as RGB2Lab in the shader, which applies its XYZ matrix to the
        // channels without sRGB linearization. All three entries are overwritten, so the
        // starting values are never read. The output L is in 0..100; a and b are signed.
        val lab = doubleArrayOf(0.0, 1.0, 0.0)
        // Red, green and blue come from bits 16..23, 8..15 and 0..7, and the alpha byte is
        // dropped. Example: opaque white gives r = g = b = 1. Each divisor below equals its matrix
        // row sum, so x, y and z all come out as 1, which gives L = 100 and a = b = 0.
        val r = ((color shr 16) and 0xFF) / 255.0
        val g = ((color shr 8) and 0xFF) / 255.0
        val b = (color and 0xFF) / 255.0
        val x = (r * 0.412453 + g * 0.357580 + b * 0.180423) / 0.950456
        val y = r * 0.212671 + g * 0.715160 + b * 0.072169
        val z = (r * 0.019334 + g * 0.119193 + b * 0.950227) / 1.088754
        // fy is computed once and shared by all three components, as fY and Y3 are in the shader.
        val fy = labF(y)
        lab[0] = if (y > 0.008856) 116.0 * fy - 16.0 else 903.3 * y
        lab[1] = 500.0 * (labF(x) - fy)
        lab[2] = 200.0 * (fy - labF(z))

        return floatArrayOf(
            lab[0].toFloat(),
            lab[1].toFloat(),
            lab[2].toFloat()
        )
    }

    /**
     * Cube root above the threshold and a linear segment below it. The two meet at the threshold,
     * where both give about 0.2069 (7.787·0.008856 + 16/116 ≈ 0.0690 + 0.1379), so the curve has
     * no jump.
     */
    private fun labF(t: Double): Double =
        if (t > 0.008856) Math.cbrt(t) else 7.787 * t + 16.0 / 116.0



    /**
     * The names looked up here have to match the shader's uniform declarations exactly.
     * glGetUniformLocation returns -1 for a name the program does not have, and values sent to -1
     * are ignored by GL.
     */
    override fun onInit() {
        // Must come first, because the program handle used by every lookup below is built there.
        super.onInit()

        mHslDiffsLocation0 = GLES20.glGetUniformLocation(program, "hslDiffs0")
        mHslDiffsLocation1 = GLES20.glGetUniformLocation(program, "hslDiffs1")
        mHslDiffsLocation2 = GLES20.glGetUniformLocation(program, "hslDiffs2")
        mHslDiffsLocation3 = GLES20.glGetUniformLocation(program, "hslDiffs3")
        mHslDiffsLocation4 = GLES20.glGetUniformLocation(program, "hslDiffs4")
        mHslDiffsLocation5 = GLES20.glGetUniformLocation(program, "hslDiffs5")
        mHslDiffsLocation6 = GLES20.glGetUniformLocation(program, "hslDiffs6")
        mHslDiffsLocation7 = GLES20.glGetUniformLocation(program, "hslDiffs7")

        mHslColorLocation0 = GLES20.glGetUniformLocation(program, "hslNearColor0")
        mHslColorLocation1 = GLES20.glGetUniformLocation(program, "hslNearColor1")
        mHslColorLocation2 = GLES20.glGetUniformLocation(program, "hslNearColor2")
        mHslColorLocation3 = GLES20.glGetUniformLocation(program, "hslNearColor3")
        mHslColorLocation4 = GLES20.glGetUniformLocation(program, "hslNearColor4")
        mHslColorLocation5 = GLES20.glGetUniformLocation(program, "hslNearColor5")
        mHslColorLocation6 = GLES20.glGetUniformLocation(program, "hslNearColor6")
        mHslColorLocation7 = GLES20.glGetUniformLocation(program, "hslNearColor7")

        mSensitivityLocation = GLES20.glGetUniformLocation(program, "sensitivity");
    }

    /**
     * Runs after onInit, when the locations are known. It pushes every stored array and the
     * sensitivity again, including the zero defaults, so the shader's uniforms match the fields no
     * matter when the setters were first called.
     */
    override fun onInitialized() {
        super.onInitialized()

        setHslDiffs0(mHslDiffs0)
        setHslDiffs1(mHslDiffs1)
        setHslDiffs2(mHslDiffs2)
        setHslDiffs3(mHslDiffs3)
        setHslDiffs4(mHslDiffs4)
        setHslDiffs5(mHslDiffs5)
        setHslDiffs6(mHslDiffs6)
        setHslDiffs7(mHslDiffs7)

        setHslNearColor0(mHslColor0)
        setHslNearColor1(mHslColor1)
        setHslNearColor2(mHslColor2)
        setHslNearColor3(mHslColor3)
        setHslNearColor4(mHslColor4)
        setHslNearColor5(mHslColor5)
        setHslNearColor6(mHslColor6)
        setHslNearColor7(mHslColor7)

        setSensitivity(mSensitivity)
    }

    /**
     * Keeps the caller's array itself rather than a copy, so later edits to that array change what
     * onInitialized resends. The array is read as a vec3 of hue, saturation and lightness offsets,
     * with hue in turns.
     */
    fun setHslDiffs0(hslDiffs: FloatArray) {
        mHslDiffs0 = hslDiffs
        setFloatVec3(mHslDiffsLocation0, mHslDiffs0)
    }

    fun setHslDiffs1(hslDiffs: FloatArray) {
        mHslDiffs1 = hslDiffs
        setFloatVec3(mHslDiffsLocation1, mHslDiffs1)
    }

    fun setHslDiffs2(hslDiffs: FloatArray) {
        mHslDiffs2 = hslDiffs
        setFloatVec3(mHslDiffsLocation2, mHslDiffs2)
    }

    fun setHslDiffs3(hslDiffs: FloatArray) {
        mHslDiffs3 = hslDiffs
        setFloatVec3(mHslDiffsLocation3, mHslDiffs3)
    }

    fun setHslDiffs4(hslDiffs: FloatArray) {
        mHslDiffs4 = hslDiffs
        setFloatVec3(mHslDiffsLocation4, mHslDiffs4)
    }

    fun setHslDiffs5(hslDiffs: FloatArray) {
        mHslDiffs5 = hslDiffs
        setFloatVec3(mHslDiffsLocation5, mHslDiffs5)
    }

    fun setHslDiffs6(hslDiffs: FloatArray) {
        mHslDiffs6 = hslDiffs
        setFloatVec3(mHslDiffsLocation6, mHslDiffs6)
    }

    fun setHslDiffs7(hslDiffs: FloatArray) {
        mHslDiffs7 = hslDiffs
        setFloatVec3(mHslDiffsLocation7, mHslDiffs7)
    }

    /**
     * Takes a Lab triple despite the name, because the shader measures Lab distance to it.
     * setHslParams with an Int fills it from colorToHsl.
     */
    fun setHslNearColor0(hsl: FloatArray) {
        mHslColor0 = hsl
        setFloatVec3(mHslColorLocation0, mHslColor0)
    }

    fun setHslNearColor1(hsl: FloatArray) {
        mHslColor1 = hsl
        setFloatVec3(mHslColorLocation1, mHslColor1)
    }

    fun setHslNearColor2(hsl: FloatArray) {
        mHslColor2 = hsl
        setFloatVec3(mHslColorLocation2, mHslColor2)
    }

    fun setHslNearColor3(hsl: FloatArray) {
        mHslColor3 = hsl
        setFloatVec3(mHslColorLocation3, mHslColor3)
    }

    fun setHslNearColor4(hsl: FloatArray) {
        mHslColor4 = hsl
        setFloatVec3(mHslColorLocation4, mHslColor4)
    }

    fun setHslNearColor5(hsl: FloatArray) {
        mHslColor5 = hsl
        setFloatVec3(mHslColorLocation5, mHslColor5)
    }

    fun setHslNearColor6(hsl: FloatArray) {
        mHslColor6 = hsl
        setFloatVec3(mHslColorLocation6, mHslColor6)
    }

    fun setHslNearColor7(hsl: FloatArray) {
        mHslColor7 = hsl
        setFloatVec3(mHslColorLocation7, mHslColor7)
    }

    /**
     * color is an ARGB int, and only its RGB bytes matter. The Lab conversion runs on the CPU once
     * per call, not once per pixel.
     */
    fun setHslParams(color: Int, hslDiffs: FloatArray, index: Int) {
        setHslParams(colorToHsl(color), hslDiffs, index)
    }

    /**
     * Sets both halves of one slot. An index outside 0..7 throws before anything is stored, which
     * leaves every slot as it was. The offset and the reference color are separate uniforms, so
     * the order in which they are set does not change the image.
     */
    fun setHslParams(hslNearColor: FloatArray, hslDiffs: FloatArray, index: Int) {
        when (index) {
            0 -> {
                setHslDiffs0(hslDiffs)
                setHslNearColor0(hslNearColor)
            }
            1 -> {
                setHslDiffs1(hslDiffs)
                setHslNearColor1(hslNearColor)
            }
            2 -> {
                setHslDiffs2(hslDiffs)
                setHslNearColor2(hslNearColor)
            }
            3 -> {
                setHslDiffs3(hslDiffs)
                setHslNearColor3(hslNearColor)
            }
            4 -> {
                setHslDiffs4(hslDiffs)
                setHslNearColor4(hslNearColor)
            }
            5 -> {
                setHslDiffs5(hslDiffs)
                setHslNearColor5(hslNearColor)
            }
            6 -> {
                setHslDiffs6(hslDiffs)
                setHslNearColor6(hslNearColor)
            }
            7 -> {
                setHslDiffs7(hslDiffs)
                setHslNearColor7(hslNearColor)
            }
            else -> throw IllegalArgumentException("index=$index not in [0;7]")
        }
    }

    /**
     * Stores the value for onInitialized and sends it to the single sensitivity uniform, which all
     * eight slots share, so it cannot be tuned per slot.
     */
    fun setSensitivity(sensitivity: Float) {
        mSensitivity = sensitivity
        setFloat(mSensitivityLocation, sensitivity)
    }

}
