/*
 * Fragment filter that converts each pixel to HSV, scales its saturation by a factor chosen from
 * its hue, and converts back with alpha untouched. The two percents are kept in mWarm and mCold as
 * well as in the shader. onInitialized sends them again once onInit has looked up the uniform
 * locations, so values set before the GL program exists still reach it.
 */
package com.torvirex.Camly.ui.edit.view.adjust.hsl;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Chroma of warm and cold colours apart. Each centre percent is 0..1 with 0.5 neutral: the
 * saturation of warm hues (reds to yellows) is multiplied by 2 * centrePercentWarm, that of cold
 * hues (cyans to blues) by 2 * centrePercentCold, and hues in between take a blend. Example: warm
 * 0.75 gives oranges 1.5 times their saturation and leaves blues alone.
 */
public class GPUImageChromaFilter extends GPUImageFilter {

    /**
     * Warmth comes from the circular hue distance to 0.08 on the 0..1 hue scale: distances up to
     * 0.1 are fully warm, distances from 0.4 on are fully cold, and smoothstep blends between
     * them. Example: green at hue 0.333 lies 0.253 away, giving warmth about 0.49, so its factor
     * is close to the average of the two; the clamp keeps saturation in 0..1.
     */
    public static final String CHROMA_FRAGMENT_SHADER = "" +
            " varying highp vec2 textureCoordinate;\n" +
            " uniform sampler2D inputImageTexture;\n" +
            " uniform lowp float centrePercentWarm;\n" +
            " uniform lowp float centrePercentCold;\n" +
            " \n" +
            " highp vec3 rgb2hsv(highp vec3 c)\n" +
            " {\n" +
            "   highp vec4 K = vec4(0.0, -1.0 / 3.0, 2.0 / 3.0, -1.0);\n" +
            "   highp vec4 p = mix(vec4(c.bg, K.wz), vec4(c.gb, K.xy), step(c.b, c.g));\n" +
            "   highp vec4 q = mix(vec4(p.xyw, c.r), vec4(c.r, p.yzx), step(p.x, c.r));\n" +
            "   highp float d = q.x - min(q.w, q.y);\n" +
            "   highp float e = 1.0e-10;\n" +
            "   return vec3(abs(q.z + (q.w - q.y) / (6.0 * d + e)), d / (q.x + e), q.x);\n" +
            " }\n" +
            " highp vec3 hsv2rgb(highp vec3 c)\n" +
            " {\n" +
            "   highp vec4 K = vec4(1.0, 2.0 / 3.0, 1.0 / 3.0, 3.0);\n" +
            "   highp vec3 p = abs(fract(c.xxx + K.xyz) * 6.0 - K.www);\n" +
            "   return c.z * mix(K.xxx, clamp(p - K.xxx, 0.0, 1.0), c.y);\n" +
            " }\n" +
            " \n" +
            " void main()\n" +
            " {\n" +
            "   highp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "   highp vec3 hsv = rgb2hsv(color.rgb);\n" +
            "   highp float fromOrange = abs(hsv.x - 0.08);\n" +
            "   fromOrange = min(fromOrange, 1.0 - fromOrange);\n" +
            "   highp float warmth = 1.0 - smoothstep(0.1, 0.4, fromOrange);\n" +
            "   hsv.y = clamp(hsv.y * mix(centrePercentCold, centrePercentWarm, warmth) * 2.0, 0.0, 1.0);\n" +
            "   gl_FragColor = vec4(hsv2rgb(hsv), color.a);\n" +
            " }";

    /**
     * Uniform locations, valid only after onInit.
     */
    private int mWarmLocation;
    private int mColdLocation;
    private float mWarm = 0.5f;
    private float mCold = 0.5f;

    public GPUImageChromaFilter() {
        super(NO_FILTER_VERTEX_SHADER, CHROMA_FRAGMENT_SHADER);
    }

    /**
     * Locations are looked up by uniform name, so these strings must match the names declared in
     * the shader.
     */
    @Override
    public void onInit() {
        super.onInit();
        mWarmLocation = GLES20.glGetUniformLocation(getProgram(), "centrePercentWarm");
        mColdLocation = GLES20.glGetUniformLocation(getProgram(), "centrePercentCold");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setCentrePercentWarm(mWarm);
        setCentrePercentCold(mCold);
    }

    /**
     * The setters may run before init; the value stored here is what onInitialized sends again.
     */
    public void setCentrePercentWarm(float percent) {
        mWarm = percent;
        setFloat(mWarmLocation, mWarm);
    }

    public void setCentrePercentCold(float percent) {
        mCold = percent;
        setFloat(mColdLocation, mCold);
    }
}
