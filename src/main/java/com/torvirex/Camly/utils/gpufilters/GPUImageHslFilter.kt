/*
 * Recolors an image on the GPU. Each pixel is converted from RGB to HSL, passed through eight
 * adjustment slots in turn, and converted back to RGB with the sampled alpha kept. Each slot holds
 * a target HSL color, a vector of H, S and L offsets, and a sensitivity, and a pixel receives more
 * of the offsets the closer its hue, saturation and lightness are to the target. The Kotlin side
 * keeps the slots in fields and looks up their uniform locations in onInit, once the program
 * exists. It then re-sends every stored value in onInitialized. Callers change a slot through
 * setHslParams or the per-slot setters, each of which updates its field and pushes the value to
 * its uniform.
 */
package com.torvirex.Camly.utils.gpufilters

import android.opengl.GLES20
import androidx.core.graphics.ColorUtils
import jp.co.cyberagent.android.gpuimage.GPUImageFilter

/**
 * The vertex shader passed here hands the position and the texture coordinate's xy to the fragment
 * stage unchanged, and all of the recoloring happens in the fragment shader from the companion
 * object.
 */
class GPUImageHslFilter : GPUImageFilter(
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
        SWIRL_FRAGMENT_SHADER) {
           /**
            * Uniform locations for the hslDiffs0..7 vectors. Each stays 0 until onInit fills it
            * from the linked program.
            */
           private var mHslDiffsLocation0:Int = 0
           private var mHslDiffsLocation1:Int = 0
           private var mHslDiffsLocation2:Int = 0
           private var mHslDiffsLocation3:Int = 0
           private var mHslDiffsLocation4:Int = 0
           private var mHslDiffsLocation5:Int = 0
           private var mHslDiffsLocation6:Int = 0
           private var mHslDiffsLocation7:Int = 0
           /**
            * Uniform locations for hslNearColor0..7, filled in onInit along with the other
            * locations.
            */
           private var mHslColorLocation0:Int = 0
           private var mHslColorLocation1:Int = 0
           private var mHslColorLocation2:Int = 0
           private var mHslColorLocation3:Int = 0
           private var mHslColorLocation4:Int = 0
           private var mHslColorLocation5:Int = 0
           private var mHslColorLocation6:Int = 0
           private var mHslColorLocation7:Int = 0
           /**
            * Uniform locations for sensitivity0..7, also filled in onInit.
            */
           private var mSensitivityLocation0:Int = 0
           private var mSensitivityLocation1:Int = 0
           private var mSensitivityLocation2:Int = 0
           private var mSensitivityLocation3:Int = 0
           private var mSensitivityLocation4:Int = 0
           private var mSensitivityLocation5:Int = 0
           private var mSensitivityLocation6:Int = 0
           private var mSensitivityLocation7:Int = 0
           /**
            * Target colors as {hue, saturation, lightness}, each in [0;1] as colorToHsl yields
            * them. All start at (0, 0, 0), so until a target is set its slot best matches dark,
            * unsaturated pixels with hue near 0; with zero offsets this has no visible effect.
            */
           private var mHslColor0 = floatArrayOf(0.0f, 0.0f, 0.0f)
           private var mHslColor1 = floatArrayOf(0.0f, 0.0f, 0.0f)
           private var mHslColor2 = floatArrayOf(0.0f, 0.0f, 0.0f)
           private var mHslColor3 = floatArrayOf(0.0f, 0.0f, 0.0f)
           private var mHslColor4 = floatArrayOf(0.0f, 0.0f, 0.0f)
           private var mHslColor5 = floatArrayOf(0.0f, 0.0f, 0.0f)
           private var mHslColor6 = floatArrayOf(0.0f, 0.0f, 0.0f)
           private var mHslColor7 = floatArrayOf(0.0f, 0.0f, 0.0f)
           /**
            * Offsets for hue, saturation and lightness, which the shader multiplies by the pixel's
            * weight and adds. Saturation and lightness are then clamped to [0;1], while hue is
            * wrapped once by ±1 before clamping, so hue 0.95 plus 0.1 becomes 0.05. All start at
            * zero, so an untouched slot leaves the pixel's HSL as it was. The setters keep the
            * caller's array itself, not a copy.
            */
           private var mHslDiffs0 = floatArrayOf(0.0f, 0.0f, 0.0f)
           private var mHslDiffs1 = floatArrayOf(0.0f, 0.0f, 0.0f)
           private var mHslDiffs2 = floatArrayOf(0.0f, 0.0f, 0.0f)
           private var mHslDiffs3 = floatArrayOf(0.0f, 0.0f, 0.0f)
           private var mHslDiffs4 = floatArrayOf(0.0f, 0.0f, 0.0f)
           private var mHslDiffs5 = floatArrayOf(0.0f, 0.0f, 0.0f)
           private var mHslDiffs6 = floatArrayOf(0.0f, 0.0f, 0.0f)
           private var mHslDiffs7 = floatArrayOf(0.0f, 0.0f, 0.0f)
           /**
            * Hue width of a slot's match. The shader takes the circular hue distance, the smallest
            * of |n−h|, |n−h+1| and |n−h−1|, so a target of 0.95 and a pixel at 0.05 are 0.1 apart.
            * It then computes (1 − dH/sensitivity)·(1 − dL²)·(1 − dS²) and clamps that to [0;1] as
            * the weight. For example, sensitivity 0.1, dH 0.05, dS 0.2 and dL 0 give 0.5·0.96·1 =
            * 0.48, so a hue offset of 0.1 moves that pixel's hue by 0.048.
            */
           private var mSensitivity0 = 0.01f
           private var mSensitivity1 = 0.01f
           private var mSensitivity2 = 0.01f
           private var mSensitivity3 = 0.01f
           private var mSensitivity4 = 0.01f
           private var mSensitivity5 = 0.01f
           private var mSensitivity6 = 0.01f
           private var mSensitivity7 = 0.01f
           
    // Converts a color to HSL with all components in [0;1]
    fun colorToHsl(color: Int): FloatArray {
        // These starting contents are overwritten, because ColorUtils.colorToHSL fills all three
        // entries, with hue in degrees [0;360) and saturation and lightness in [0;1].
        val hsl = floatArrayOf(0.0f, 1.0f, 0.5f)
        ColorUtils.colorToHSL(color, hsl)
        // Only hue is rescaled, to match the shader's [0;1] hue. For example, pure blue 0xFF0000FF
        // gives hue 240 and so {0.667, 1.0, 0.5}.
        return floatArrayOf(hsl[0] / 360.0f, hsl[1], hsl[2])
    }
    override fun onInit() {
        // The lookups below need the program that super.onInit builds, so this call must come
        // first.
        super.onInit()
        // Each name must match a uniform declared in the fragment shader string.
        // glGetUniformLocation returns -1 for a name the linked program lacks, and GL ignores
        // values sent to location -1.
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
     * Runs after onInit, so every location is known by now. Setters called before that passed the
     * field's starting location 0, so re-sending every stored value here is what makes those
     * earlier settings reach the shader.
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
     * Stores the offsets for slot 0 and sends them as a vec3 through the base class;
     * setHslDiffs1..7 differ only in the slot they use. The array should hold at least three
     * floats: the hue, saturation and lightness offsets, in that order.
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
     * Stores slot 0's target color, expected as {hue, saturation, lightness} in [0;1], for example
     * from colorToHsl. setHslNearColor1..7 do the same for their own slots.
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
     * Convenience form for a packed color int: converts it with colorToHsl first, then sets the
     * slot exactly as the overload below does.
     */
    fun setHslParams(color: Int, hslDiffs: FloatArray, sensitivity: Float, index: Int) {
        setHslParams(colorToHsl(color), hslDiffs, sensitivity, index)
    }
    /**
     * Sets all three values of one slot. The index must be 0 to 7; any other value throws
     * IllegalArgumentException before any field or uniform is touched.
     */
    fun setHslParams(hslNearColor: FloatArray, hslDiffs: FloatArray, sensitivity: Float, index: Int) {
        // The shader applies the slots in index order, each on the previous slot's output. A pixel
        // shifted by slot 0 may therefore fall inside slot 1's range, so when slot ranges overlap
        // the chosen index can change the result.
        when (index) {
            0 -> {
                // Offsets, target and sensitivity each go to their own uniform, so the order of
                // these three calls does not change what the shader sees.
                setHslDiffs0(hslDiffs)
                setHslNearColor0(hslNearColor)
                setSensitivity0(sensitivity)
            }
            1 -> {
                setHslDiffs1(hslDiffs)
                setHslNearColor1(hslNearColor)
                setSensitivity1(sensitivity)
            }
            2 -> {
                setHslDiffs2(hslDiffs)
                setHslNearColor2(hslNearColor)
                setSensitivity2(sensitivity)
            }
            3 -> {
                setHslDiffs3(hslDiffs)
                setHslNearColor3(hslNearColor)
                setSensitivity3(sensitivity)
            }
            4 -> {
                setHslDiffs4(hslDiffs)
                setHslNearColor4(hslNearColor)
                setSensitivity4(sensitivity)
            }
            5 -> {
                setHslDiffs5(hslDiffs)
                setHslNearColor5(hslNearColor)
                setSensitivity5(sensitivity)
            }
            6 -> {
                setHslDiffs6(hslDiffs)
                setHslNearColor6(hslNearColor)
                setSensitivity6(sensitivity)
            }
            7 -> {
                setHslDiffs7(hslDiffs)
                setHslNearColor7(hslNearColor)
                setSensitivity7(sensitivity)
            }
            else -> throw IllegalArgumentException("index=$index not in [0;7]")
        }
    }
    /**
     * Stores slot 0's sensitivity and sends it as a single float; setSensitivity1..7 do the same
     * for their own slots.
     */
    fun setSensitivity0(sensitivity: Float) {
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
    fun setSensitivity7(sensitivity: Float) {
        mSensitivity7 = sensitivity
        setFloat(mSensitivityLocation7, sensitivity)
    }
    /**
     * Holds the fragment shader source, which is shared by every instance and passed to the base
     * constructor.
     */
    companion object {
        /**
         * For each pixel the shader samples the texture, converts RGB to HSL with every part in
         * [0;1], runs updateColor for slots 0 to 7 in order, converts back, and keeps the sampled
         * alpha. In rgb2hsl a negative hue from the red branch wraps by adding 1: rgb (1, 0, 0.5)
         * gives D=1, S=1 and H=−0.5/6, which becomes 0.917. Greys get H=0 and S=0. hsl2RGB
         * reverses this, using L directly for greys and otherwise feeding Hue_2_RGB the hue
         * shifted by +1/3, 0 and −1/3, each wrapped once into [0;1].
         */
        val SWIRL_FRAGMENT_SHADER = "" +
                "\n" +
                "uniform highp vec3 hslNearColor0;\n" +
                "uniform highp vec3 hslNearColor1;\n" +
                "uniform highp vec3 hslNearColor2;\n" +
                "uniform highp vec3 hslNearColor3;\n" +
                "uniform highp vec3 hslNearColor4;\n" +
                "uniform highp vec3 hslNearColor5;\n" +
                "uniform highp vec3 hslNearColor6;\n" +
                "uniform highp vec3 hslNearColor7;\n" +
                "uniform highp vec3 hslDiffs0;\n" +
                "uniform highp vec3 hslDiffs1;\n" +
                "uniform highp vec3 hslDiffs2;\n" +
                "uniform highp vec3 hslDiffs3;\n" +
                "uniform highp vec3 hslDiffs4;\n" +
                "uniform highp vec3 hslDiffs5;\n" +
                "uniform highp vec3 hslDiffs6;\n" +
                "uniform highp vec3 hslDiffs7;\n" +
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
                "highp vec3 updateColor(highp vec3 hslColor,highp vec3 hslNearColor,highp vec3 hslDiffs,highp float sensitivity){\n" +
                "  highp float distanceH0 = abs(hslNearColor[0]-hslColor[0]);\n" +
                "  highp float distanceH1 = abs(hslNearColor[0]-hslColor[0]+1.0);\n" +
                "  highp float distanceH2 = abs(hslNearColor[0]-hslColor[0]-1.0);\n" +
                "  highp float distanceH = min(distanceH0,distanceH1);\n" +
                "              distanceH = min(distanceH,distanceH2);\n" +
                "\n" +
                "  highp float distanceS = abs(hslNearColor[1]-hslColor[1]);\n" +
                "  highp float distanceL = abs(hslNearColor[2]-hslColor[2]);\n" +
                "\n" +
                "  highp float inverted = 1.0-distanceH/sensitivity;\n" +
                "  inverted = inverted*(1.0-distanceL*distanceL)*(1.0-distanceS*distanceS);\n" +
                "  inverted = clamp(inverted,0.0,1.0);\n" +
                "\n" +
                "\n" +
                "\n" +
                "  highp float hueChanged = hslColor[0] + inverted * hslDiffs[0];\n" +
                "  highp float satChanged = clamp(hslColor[1] + inverted * hslDiffs[1],0.0,1.0);\n" +
                "  highp float lightChanged = clamp(hslColor[2] + inverted * hslDiffs[2],0.0,1.0);\n" +
                "\n" +
                "  if (hueChanged>1.0)hueChanged=hueChanged-1.0;\n" +
                "  if (hueChanged<0.0)hueChanged=hueChanged+1.0;\n" +
                "  hueChanged = clamp(hueChanged,0.0,1.0);\n" +
                "\n" +
                "  highp vec3 changedHSLColor = vec3(hueChanged, satChanged, lightChanged);\n" +
                "\n" +
                "  return   changedHSLColor;\n" +
                "}\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "  highp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
                "  highp vec3 hslColor = rgb2hsl(color).rgb;\n" +
                "\n" +
                "  hslColor = updateColor(hslColor,hslNearColor0,hslDiffs0,sensitivity0);\n" +
                "  hslColor = updateColor(hslColor,hslNearColor1,hslDiffs1,sensitivity1);\n" +
                "  hslColor = updateColor(hslColor,hslNearColor2,hslDiffs2,sensitivity2);\n" +
                "  hslColor = updateColor(hslColor,hslNearColor3,hslDiffs3,sensitivity3);\n" +
                "  hslColor = updateColor(hslColor,hslNearColor4,hslDiffs4,sensitivity4);\n" +
                "  hslColor = updateColor(hslColor,hslNearColor5,hslDiffs5,sensitivity5);\n" +
                "  hslColor = updateColor(hslColor,hslNearColor6,hslDiffs6,sensitivity6);\n" +
                "  hslColor = updateColor(hslColor,hslNearColor7,hslDiffs7,sensitivity7);\n" +
                "\n" +
                "  highp vec4 rgb = hsl2RGB(vec4(hslColor[0],hslColor[1],hslColor[2],1.0));\n" +
                "\n" +
                "  gl_FragColor = vec4(rgb.rgb, color.a);\n" +
                "}\n" +
                "            "
    }
}
