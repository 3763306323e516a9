/*
 * Recolors one hue range of an image on the GPU. The shader converts each pixel to hue, saturation
 * and lightness and weights it by how close its hue lies to a chosen hue. It then blends the pixel
 * toward a replacement color built from that hue plus a shift. The Java side holds three
 * parameters and forwards them to the shader's uniforms. onInit looks up the uniform locations in
 * the linked program, and onInitialized then pushes the stored values, so values given to the
 * constructor reach the shader without an extra setter call. Alpha passes through unchanged.
 */
package com.torvirex.Camly.utils.gpufilters;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * The replacement color takes its hue from the selected hue plus colorTarget's first value, not
 * from the pixel's own hue, so matched pixels move toward one common hue. colorTarget's second and
 * third values are added to the pixel's own saturation and lightness. The result goes back through
 * hsl2rgb and is mixed with the original RGB by the hue weight, so a weight of 0 leaves the pixel
 * as it was and 1 replaces it fully.
 */
public class GPUImageHSL2 extends GPUImageFilter {

	/*
	 *  INPUT NEEDED
     * float angleFrom;
     * float colorTarget[3]; InHSL color
     * float sensitivity;
	 */

    public static final String SWIRL_FRAGMENT_SHADER = "" +
         "varying highp vec2 textureCoordinate;\n" +
         "uniform sampler2D inputImageTexture;\n" +
         "uniform highp float angleFrom;\n" +
         "uniform highp vec3 colorTarget;\n" +
         "uniform highp float sensitivity;\n" +
         "const highp vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n" +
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
         "void main()\n" +
         "{\n" +
         "highp vec4 color = texture2D(inputImageTexture, textureCoordinate );\n"+
         "highp float luminance = dot(color.rgb, luminanceWeighting);\n" +
         "highp vec3 colorHSV =  rgb2hsl(color.rgb);\n" +		 //in HSL format
         "highp float distance0 = abs(angleFrom-colorHSV[0]);"+
         "highp float distance1 = abs(angleFrom+1.0-colorHSV[0]);"+
         "highp float distance2 = abs(angleFrom-1.0-colorHSV[0]);"+
         "highp float distance = min(distance0,distance1);\n" +
         "distance = min(distance,distance2);\n" +
         "distance = 1.0 - distance;\n" +
         "distance = sensitivity == 0.0 ? 0.0 : pow(distance,1.0/sensitivity);\n" +
         " highp float diffMax = 0.5;\n" +
         " highp float distanceSaturation = (diffMax-clamp(abs(0.5-colorHSV[1]),0.0,diffMax))/diffMax;\n" +
         " highp float distanceLight = (diffMax-clamp(abs(0.5-colorHSV[2]),0.0,diffMax))/diffMax;\n" +
         " highp float hue = angleFrom+colorTarget[0];\n" +
         " if (hue<0.0) hue=hue+1.0;\n" +
         " if (hue>1.0) hue=hue-1.0;\n" +
         " hue=clamp(hue,0.0,1.0);\n" +
         " highp vec3 targetHSV= vec3(hue,clamp(colorHSV[1]+colorTarget[1]*distanceLight,0.0,1.0),clamp(colorHSV[2]+colorTarget[2]*distanceLight,0.0,1.0));\n" +
         " highp vec3 colorTarget2 = hsl2rgb(targetHSV);\n" +
         "highp vec3 colorRGB =  mix(color.rgb,colorTarget2.rgb,clamp(distance,0.0,1.0));\n" +
         "  gl_FragColor = vec4(colorRGB.rgb,color.a);\n" +
         "}\n";

    /**
     * Selected hue on the 0 to 1 scale that rgb2hsl produces. The shader measures hue distance
     * around the circle by also testing this value plus and minus one. For a pixel hue of 0.95 and
     * an angle of 0.05 the three gaps are 0.9, 0.1 and 1.9, so the distance is 0.1 and the blend
     * base is 0.9 before sensitivity is applied.
     */
    private float mAngle;
    /**
     * Holds three values: a hue offset added to the selected hue, then saturation and lightness
     * shifts. The replacement hue wraps once and is then clamped, so an angle of 0.9 with an
     * offset of 0.2 gives 1.1 and then 0.1. Both shifts are scaled by how close the pixel's
     * lightness is to 0.5, from 1 at 0.5 down to 0 at black or white, so a lightness of 0.9 keeps
     * only 0.2 of each shift. The caller's array itself is kept, not a copy.
     */
    private float mColorTarget[];
    /**
     * Blend weight is (1 - hue distance) raised to 1 / sensitivity, and 0 for a sensitivity of
     * zero, which leaves every pixel as it is; larger values widen the affected hue range. For a
     * distance of 0.1, sensitivity 1 gives 0.9, 0.5 gives 0.81, and 2 gives about 0.95.
     */
    private float mSensitivity;
    
    /**
     * Filled in onInit once the program is linked; GL returns -1 for a name the shader does not
     * declare.
     */
    private int mAngleLocation;
    private int mColorTargetLocation;
    private int mSensitivityLocation;

    /**
     * Selected hue 1.0 behaves like 0 under the wrap, there are no shifts, and a sensitivity of 1
     * makes the weight fall linearly with hue distance.
     */
    public GPUImageHSL2() {
        this(1.0f,new float[]{0.0f,0.0f,0.0f},1.0f);
    }

    /**
     * Only stores the values; the uniform locations are not known until onInit runs.
     */
    public GPUImageHSL2( final float angle, final float[] colorTarget, final float sensitivity) {
        super(NO_FILTER_VERTEX_SHADER, SWIRL_FRAGMENT_SHADER);
        mAngle = angle;
        mColorTarget = colorTarget;
        mSensitivity = sensitivity;
    }

    @Override
    public void onInit() {
        super.onInit();
        mAngleLocation = GLES20.glGetUniformLocation(getProgram(), "angleFrom");
        mColorTargetLocation = GLES20.glGetUniformLocation(getProgram(), "colorTarget");
        mSensitivityLocation = GLES20.glGetUniformLocation(getProgram(), "sensitivity");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Runs after onInit, so the stored values go to the locations just looked up.
        setAngle(mAngle);
        setColorTarget(mColorTarget);
        setSensitivity(mSensitivity);
    }

    /**
     * Keeps the value so onInitialized can send it again, and forwards it to the angleFrom
     * uniform.
     */
    public void setAngle(final float angle) {
        mAngle = angle;
        setFloat(mAngleLocation, mAngle);
    }

    /**
     * The array needs at least three floats, since it fills a vec3.
     */
    public void setColorTarget(final float[] colorTarget) {
        mColorTarget = colorTarget;
        setFloatVec3(mColorTargetLocation, mColorTarget);
    }

    /**
     * Forwards to the sensitivity uniform, which the shader uses as the reciprocal exponent
     * described on the field.
     */
    public void setSensitivity(final float sensitivity) {
        mSensitivity = sensitivity;
        setFloat(mSensitivityLocation, mSensitivity);
    }
}
