/*
 * Keeps colour only for hues close to a chosen one, on the GPU. The shader converts each pixel to
 * HSV, measures how far its hue lies from the angle uniform around the hue circle, and blends
 * between luminance grey and the original colour by that distance. The angle's location is fetched
 * in onInit, and the stored angle is sent again in onInitialized.
 */
package com.torvirex.Camly.utils.gpufilters;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Single tone (selective colour): keeps the colour of pixels whose hue is near angle (a hue in
 * 0..1, as picked on the hue strip) and turns the rest grey. The hue distance wraps around, so
 * 0.98 is near 0.02; colour fades out between 0.05 and 0.12 away.
 */
public class GPUImageSingleToneFilter extends GPUImageFilter {

    /**
     * The 1.0e-10 in rgb2hsv keeps the divisions finite for greys, where d is 0. Example: hue 0.98
     * and angle 0.02 give an abs of 0.96, wrapped to 0.04, which is below 0.05, so keep is 1. A
     * distance of 0.2 gives keep 0 and the pixel turns to its luminance grey.
     */
    public static final String SINGLE_TONE_FRAGMENT_SHADER = "" +
            " varying highp vec2 textureCoordinate;\n" +
            " uniform sampler2D inputImageTexture;\n" +
            " uniform highp float angle;\n" +
            " const highp vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n" +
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
            " \n" +
            " void main()\n" +
            " {\n" +
            "   highp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "   highp float hue = rgb2hsv(color.rgb).x;\n" +
            "   highp float distance = abs(hue - angle);\n" +
            "   distance = min(distance, 1.0 - distance);\n" +
            "   highp float keep = 1.0 - smoothstep(0.05, 0.12, distance);\n" +
            "   highp vec3 grey = vec3(dot(color.rgb, luminanceWeighting));\n" +
            "   gl_FragColor = vec4(mix(grey, color.rgb, keep), color.a);\n" +
            " }";

    private int mAngleLocation;
    /**
     * Starts at 0, so until setAngle is called the hues near 0 keep their colour.
     */
    private float mAngle;

    public GPUImageSingleToneFilter() {
        super(NO_FILTER_VERTEX_SHADER, SINGLE_TONE_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        mAngleLocation = GLES20.glGetUniformLocation(getProgram(), "angle");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setAngle(mAngle);
    }

    public void setAngle(float angle) {
        mAngle = angle;
        setFloat(mAngleLocation, mAngle);
    }
}
