/*
 * Produces a grayscale mask of how closely each pixel's colour matches a target colour. The
 * fragment shader converts the pixel to HSL and measures its hue, saturation and lightness
 * distance from the hslSearchColor uniform. It writes the resulting weight, from 0 to 1, into red,
 * green and blue. The target colour and a hue tolerance are kept in fields, and their uniform
 * locations are read in onInit. onInitialized pushes the stored values so that values set earlier
 * take effect. colorToHsl turns an Android colour int into the 0..1 HSL form the shader expects.
 */
package com.torvirex.Camly.ui.edit.view.adjust.lightSpot

import android.opengl.GLES20

import androidx.core.graphics.ColorUtils

import jp.co.cyberagent.android.gpuimage.GPUImageFilter

class GPUImageSkinSelector : GPUImageFilter(NO_FILTER_VERTEX_SHADER, SWIRL_FRAGMENT_SHADER) {
    /**
     * Target colour as hue, saturation and lightness, each in 0..1; it starts as black.
     */
    private var mHslSearchColor = floatArrayOf(0f, 0f, 0f)
    /**
     * Hue tolerance as a fraction of the hue circle. A pixel whose hue is this far or farther from
     * the target gets weight 0.
     */
    private var mHslSearchSensitivity = 2f / 10f

    private var mHslSearchColorLocation = 0
    private var mHslSearchSensitivityLocation = 0

    override fun onInit() {
        super.onInit()
        mHslSearchColorLocation = GLES20.glGetUniformLocation(program, "hslSearchColor")
        mHslSearchSensitivityLocation = GLES20.glGetUniformLocation(program, "hslSearchSensitivity")
    }

    override fun onInitialized() {
        // The values are pushed before super.onInitialized, once the uniform locations from onInit
        // are known.
        setHslSearchColor(mHslSearchColor)
        setHslSearchSensitivity(mHslSearchSensitivity)
        super.onInitialized()
    }

    fun setHslSearchColor(color: Int) {
        setHslSearchColor(colorToHsl(color))
    }

    fun setHslSearchColor(hslSearchColor: FloatArray) {
        mHslSearchColor = hslSearchColor
        setFloatVec3(mHslSearchColorLocation, mHslSearchColor)
    }

    fun setHslSearchSensitivity(hslSearchSensitivity: Float) {
        mHslSearchSensitivity = hslSearchSensitivity
        setFloat(mHslSearchSensitivityLocation, mHslSearchSensitivity)
    }

    companion object {
        /**
         * In updateColor the hue distance wraps around the circle, so a pixel hue of 0.95 against
         * a target of 0.02 counts as 0.07. The weight is (1 - hueDistance/sensitivity) * (1 -
         * lightnessDistance²) * (1 - saturationDistance²), clamped to 0..1. With sensitivity 0.2
         * and distances 0.05, 0.2 and 0.1, this gives 0.75*0.96*0.99 ≈ 0.71. Pixels with lightness
         * below 0.3 always get 0.
         */
        var SWIRL_FRAGMENT_SHADER = """
uniform highp vec3 hslSearchColor;
uniform highp float hslSearchSensitivity;

varying highp vec2 textureCoordinate;
uniform sampler2D inputImageTexture;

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


highp float updateColor(highp vec3 hslColor,highp vec3 hslNearColor){
  highp float distanceH0 = abs(hslNearColor[0]-hslColor[0]);
  highp float distanceH1 = abs(hslNearColor[0]-hslColor[0]+1.0);
  highp float distanceH2 = abs(hslNearColor[0]-hslColor[0]-1.0);
  highp float distanceH = min(distanceH0,distanceH1);
              distanceH = min(distanceH,distanceH2);

  highp float distanceS = abs(hslNearColor[1]-hslColor[1]);
  highp float distanceL = abs(hslNearColor[2]-hslColor[2]);

  highp float inverted = 1.0-distanceH/hslSearchSensitivity;
  inverted = inverted*(1.0-distanceL*distanceL)*(1.0-distanceS*distanceS);
  inverted = clamp(inverted,0.0,1.0);

if (hslColor[2]<0.3){return 0.0;}

  return inverted;
}

void main()
{
  highp vec4 colorStart = texture2D(inputImageTexture, textureCoordinate);
  highp vec4 color = colorStart;
  highp vec3 hslColor = rgb2hsl(color).rgb;
  highp float hslForce = updateColor(hslColor,hslSearchColor);

  gl_FragColor = vec4(hslForce,hslForce,hslForce,1.0);

}
            """
            private set

        fun colorToHsl(color: Int): FloatArray {
            // ColorUtils overwrites these starting values. Pure red 0xFFFF0000 comes back as (0,
            // 1, 0.5), and pure green comes back with hue 120, which is stored as 0.333.
            val hslColor = floatArrayOf(0f, 1f, 0.5f)
            ColorUtils.colorToHSL(color, hslColor)

            // ColorUtils gives the hue in degrees; the shader works with 0..1
            return floatArrayOf(hslColor[0] / 360.0f, hslColor[1], hslColor[2])
        }
    }
}
