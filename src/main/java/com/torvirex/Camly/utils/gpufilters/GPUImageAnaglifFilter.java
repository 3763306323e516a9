/*
 * Produces a stereo-like image by sampling the texture at two horizontally shifted coordinates and
 * taking red from one and green and blue from the other. The shift between the two grows with
 * shift and with how far angle is from 1. A skew term that depends on x and on the distance from
 * the vertical centre makes the split uneven across the image. The angle and shift values are
 * cached in fields so that values set before initialization are uploaded in onInitialized.
 */
package com.torvirex.Camly.utils.gpufilters;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class GPUImageAnaglifFilter extends GPUImageFilter {
    /**
     * With angle 1 and shift 0, both coordinates equal the pixel's own, so the output matches the
     * input. With angle 0.8 and shift 0, the first coordinate starts at x-0.03 and the second at
     * x+0.03 before the skew is added. Both skew terms read the first coordinate's already-shifted
     * x.
     */
    public static final String ANAGLIF_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform highp float angle;\n" +
            "uniform highp float shift;\n" +
            "void main()\n" +
            "{\n" +
            "highp vec2 textureCoordinateToUse2 = textureCoordinate;\n" +
            "highp vec2 textureCoordinateToUse = textureCoordinate;\n" +
            "textureCoordinateToUse.x = textureCoordinateToUse.x + ((angle-1.0)*0.3)*0.5+shift;\n" +
            "textureCoordinateToUse2.x = textureCoordinateToUse2.x -((angle-1.0)*0.3)*0.5-shift;\n" +
            "if (angle > 1.0){\n"+
            "    textureCoordinateToUse += vec2(-((angle-1.0)*0.3)*textureCoordinateToUse.x,textureCoordinateToUse.x*(angle-1.0)*0.5*(0.5-textureCoordinateToUse.y));\n"+
            "   textureCoordinateToUse2 += vec2(((angle-1.0)*0.3)*(1.0-textureCoordinateToUse.x),(1.0-textureCoordinateToUse.x)*(angle-1.0)*0.5*(0.5-textureCoordinateToUse.y));\n"+
            " }else{\n"+
            "    textureCoordinateToUse2 += vec2(-((1.0-angle)*0.3)*textureCoordinateToUse.x,textureCoordinateToUse.x*(1.0-angle)*0.5*(0.5-textureCoordinateToUse.y));\n"+
            "   textureCoordinateToUse += vec2(((1.0-angle)*0.3)*(1.0-textureCoordinateToUse.x),(1.0-textureCoordinateToUse.x)*(1.0-angle)*0.5*(0.5-textureCoordinateToUse.y));\n"+
            "}\n"+
            "highp vec3 finalSphereColor2 = texture2D(inputImageTexture, textureCoordinateToUse2).rgb;\n" +
            "highp vec3 finalSphereColor = texture2D(inputImageTexture, textureCoordinateToUse).rgb;\n" +
            "finalSphereColor.r = finalSphereColor2.r;"+
            "gl_FragColor = vec4(finalSphereColor, 1.0) ;\n" +
            "}\n";
    /**
     * Kept alongside the uniform location so that setAngle before onInit is not lost.
     */
    private float mAngle;
    private int mAngleLocation;

    private float mShift;
    private int mShiftLocation;

    public GPUImageAnaglifFilter() {
        // Default angle 0.8 gives a visible split even with zero shift.
        this(0.8F);
    }

    public GPUImageAnaglifFilter(final float angle) {
        super(NO_FILTER_VERTEX_SHADER, ANAGLIF_FRAGMENT_SHADER);
        mAngle = angle;
        mShift = 0.0f;
    }

    @Override
    public void onInit() {
        super.onInit();
        // Locations are looked up by the uniform names declared in ANAGLIF_FRAGMENT_SHADER.
        mAngleLocation = GLES20.glGetUniformLocation(getProgram(), "angle");
        mShiftLocation = GLES20.glGetUniformLocation(getProgram(), "shift");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Pushes the cached values now that the uniform locations exist.
        setAngle(mAngle);
        setShift(mShift);
    }

    /**
     * Values above 1 and below 1 take different skew branches in the shader.
     */
    public void setAngle(final float angle) {
        mAngle = angle;
        setFloat(mAngleLocation, mAngle);
    }

    /**
     * Added directly to the opposite horizontal offsets of the two sampling coordinates.
     */
    public void setShift(final float shift) {
        mShift = shift;
        setFloat(mShiftLocation, mShift);
    }

}
