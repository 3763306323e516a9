/*
 * Recolours only the pixels whose hue, saturation and lightness lie near one chosen HSL colour,
 * and blends that change in through a mask texture. The Kotlin side holds the target colour, the
 * HSL offsets and the hue sensitivity, and sends them to the fragment shader as uniforms. In the
 * shader, each pixel goes from RGB to HSL. It gets a weight from how close it is to the target,
 * has the offsets added in proportion to that weight, and goes back to RGB. The mask's red channel
 * then decides how much of the result replaces the original pixel.
 */
package com.torvirex.Camly.utils.gpufilters

import android.opengl.GLES20
import androidx.core.graphics.ColorUtils
import jp.co.cyberagent.android.gpuimage.GPUImageInputFilterManyTextures

class GPUImageHslFilter_WithMask : GPUImageInputFilterManyTextures(SWIRL_FRAGMENT_SHADER, 1) {
    private var mHslDiffsLocation0: Int = 0
    private var mHslColorLocation0: Int = 0
    private var mSensitivityLocation0: Int = 0

    private var mHslColor0: FloatArray = floatArrayOf( 0f,0f,0f)
    private var mHslDiffs0: FloatArray = floatArrayOf( 0f,0f,0f)
    private var mSensitivity0: Float = 0.01f



    /**
     * Returns hue, saturation and lightness all in 0..1, matching the range the shader uses. For
     * example, opaque pure green gives hue 120 from ColorUtils, which becomes 0.333, with
     * saturation 1 and lightness 0.5.
     */
    fun colorToHsl (color:Int ):FloatArray{
        val _hsl= floatArrayOf(0f, 1f, 0.5f) //HSL the 0th index is hue which ranges from 0<->360 the 1st index is Saturation 0<->1.0 and the 2nd is Luminance 0<->1.0
        ColorUtils.colorToHSL(color, _hsl)
        // Hue is divided by 360 because the shader's rgb2hsl yields hue in 0..1.
        return floatArrayOf (_hsl[0]/360f,_hsl[1],_hsl[2])
    }

    companion object {
        /**
         * The public getter exposes the shader source and the private setter keeps it fixed. In
         * updateColor, hue distance wraps around the circle. For target 0.0, pixel 0.95 and
         * sensitivity 0.1, the candidates are 0.95, 0.05 and 1.95, so distance is 0.05. The weight
         * is 1-0.05/0.1 = 0.5, scaled by (1-dL²)(1-dS²) and clamped to 0..1. A mask red value of 0
         * keeps the original pixel, 1 uses the full change, and alpha is kept.
         */
        var SWIRL_FRAGMENT_SHADER = """
uniform highp vec3 hslNearColor0;
uniform highp vec3 hslDiffs0;

uniform highp float sensitivity0;

varying highp vec2 textureCoordinate;
varying highp vec2 textureCoordinate0;
uniform sampler2D inputImageTexture;
uniform sampler2D inputImageTexture0;

highp float Hue_2_RGB(highp float v1,highp float v2,highp float vH)
{
  highp float ret;
  vH = ( vH < 0.0 )? (vH + 1.0) : vH;
  vH = (vH > 1.0) ? (vH - 1.0) : vH;

  if ( ( 6.0 * vH ) < 1.0 )
    ret = ( v1 + ( v2 - v1 ) * 6.0 * vH );
  else if ( ( 2.0 * vH ) < 1.0 )
    ret = ( v2 );
  else if ( ( 3.0 * vH ) < 2.0 )
    ret = ( v1 + ( v2 - v1 ) * ( ( 2.0 / 3.0 ) - vH ) * 6.0 );
  else
    ret = v1;

  return ret;
}


highp vec4 hsl2RGB(highp vec4 hsl)
{
  // convert back to RGB
  highp float R, G, B;

  highp float H = hsl[0];
  highp float S = hsl[1];
  highp float L = hsl[2];

  if (S == 0.0)
  {
    R = L;
    G = L;
    B = L;
  }
  else
  {
    highp float var_2 = ( L < 0.5 ) ? (L * ( 1.0 + S )) : (( L + S ) - ( S * L ));

    highp float var_1 = 2.0 * L - var_2;

    R = Hue_2_RGB( var_1, var_2, H + ( 1.0 / 3.0 ) );
    G = Hue_2_RGB( var_1, var_2, H );
    B = Hue_2_RGB( var_1, var_2, H - ( 1.0 / 3.0 ) );
  }
  return vec4(R, G, B, 1.0);
}



highp vec4 rgb2hsl(highp vec4 rgb)
{
  highp vec4  color = rgb;

  highp float Cmax, Cmin;

  highp float D;

  highp float H, S, L;

  highp float R = color.r;
  highp float G = color.g;
  highp float B = color.b;

  // convert to HSL

  Cmax = max (R, max (G, B));
  Cmin = min (R, min (G, B));

  // calculate lightness
  L = (Cmax + Cmin) / 2.0;

  if (Cmax == Cmin) // it's grey
  {
    H = 0.0; // it's actually undefined
    S = 0.0;
  }
  else
  {
    D = Cmax - Cmin; // we know D != 0 so we cas safely divide by it

    // calculate Saturation
    S = (L < 0.5) ?  (D / (Cmax + Cmin)) : (D / (2.0 - (Cmax + Cmin)));

    // calculate Hue
    if (R == Cmax)
    {
      H = (G - B) / D;
    }
    else
    {
      H = (G == Cmax) ?   (2.0 + (B - R) /D) : (4.0 + (R - G) / D);
    }

    H = H / 6.0;
  }

  H  = (H < 0.0) ? (H + 1.0) : H;

  H = clamp(H, 0.0, 1.0);
  S = clamp(S, 0.0, 1.0);
  L = clamp(L, 0.0, 1.0);

  return vec4(H, S, L, 1.0);
}


highp vec3 updateColor(highp vec3 hslColor,highp vec3 hslNearColor,highp vec3 hslDiffs,highp float sensitivity){
  highp float distanceH0 = abs(hslNearColor[0]-hslColor[0]);
  highp float distanceH1 = abs(hslNearColor[0]-hslColor[0]+1.0);
  highp float distanceH2 = abs(hslNearColor[0]-hslColor[0]-1.0);
  highp float distanceH = min(distanceH0,distanceH1);
              distanceH = min(distanceH,distanceH2);

  highp float distanceS = abs(hslNearColor[1]-hslColor[1]);
  highp float distanceL = abs(hslNearColor[2]-hslColor[2]);

  highp float inverted = 1.0-distanceH/sensitivity;
  inverted = inverted*(1.0-distanceL*distanceL)*(1.0-distanceS*distanceS);
  inverted = clamp(inverted,0.0,1.0);



  highp float hueChanged = hslColor[0] + inverted * hslDiffs[0];
  highp float satChanged = clamp(hslColor[1] + inverted * hslDiffs[1],0.0,1.0);
  highp float lightChanged = clamp(hslColor[2] + inverted * hslDiffs[2],0.0,1.0);

  if (hueChanged>1.0)hueChanged=hueChanged-1.0;
  if (hueChanged<0.0)hueChanged=hueChanged+1.0;
  hueChanged = clamp(hueChanged,0.0,1.0);

  highp vec3 changedHSLColor = vec3(hueChanged, satChanged, lightChanged);

  return   changedHSLColor;
}

void main()
{
  highp vec4 color = texture2D(inputImageTexture, textureCoordinate);  
  highp vec3 hslColor = rgb2hsl(color).rgb;

  hslColor = updateColor(hslColor,hslNearColor0,hslDiffs0,sensitivity0);
  
  highp vec4 rgb = hsl2RGB(vec4(hslColor[0],hslColor[1],hslColor[2],1.0));


  lowp vec4 textureColor0 = texture2D(inputImageTexture0, textureCoordinate0);
  
  gl_FragColor = mix(color,vec4(rgb.rgb,color.a),textureColor0.r);
}
            """
            private set
    }

    /**
     * Uniform locations can only be looked up once super.onInit has built the program.
     */
    override fun onInit() {
        super.onInit()
        mHslDiffsLocation0 = GLES20.glGetUniformLocation(program, "hslDiffs0")
        mHslColorLocation0 = GLES20.glGetUniformLocation(program, "hslNearColor0")
        mSensitivityLocation0= GLES20.glGetUniformLocation(program, "sensitivity0")
    }

    /**
     * Re-sends the stored values to the newly found locations, so defaults and values set before
     * initialisation reach the shader.
     */
    override fun onInitialized() {
        super.onInitialized()
        setHslDiffs0(mHslDiffs0)
        setHslNearColor0(mHslColor0)
        setSensitivity0(mSensitivity0)
    }

    fun setHslDiffs0(hslDiffs: FloatArray) {
        // The array is kept by reference, so later changes made by the caller to it are re-sent by
        // onInitialized.
        mHslDiffs0=hslDiffs
        setFloatVec3(mHslDiffsLocation0, mHslDiffs0)
    }

    fun setHslNearColor0(hsl: FloatArray) {
        mHslColor0=hsl
        setFloatVec3(mHslColorLocation0, mHslColor0)
    }

    /**
     * Converts an ARGB colour int to normalised HSL and then sets all three uniforms.
     */
    fun setHslParams(color:Int, hslDiffs: FloatArray, sensitivity:Float ){
        setHslParams( colorToHsl(color), hslDiffs,sensitivity )
    }

    /**
     * Hue and saturation offsets are added to the pixel's 0..1 values scaled by the weight. The
     * shader wraps hue back into 0..1 and clamps saturation and lightness.
     */
    fun setHslParams(hslNearColor: FloatArray, hslDiffs: FloatArray, sensitivity:Float ){
        setHslDiffs0(hslDiffs)
        setHslNearColor0(hslNearColor)
        setSensitivity0(sensitivity)
    }


    fun setSensitivity0(sensitivity: Float) {
        mSensitivity0=sensitivity
        setFloat(mSensitivityLocation0, sensitivity)
    }


}
