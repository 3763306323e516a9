/*
 * Bends the image around a horizontal axis, like tilting it in depth, by offsetting each texture
 * coordinate by an amount that grows toward the top or bottom. angle is the only uniform; it is
 * stored on construction and pushed in onInitialized after onInit finds its location.
 */
package com.torvirex.Camly.utils.gpufilters;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class GPUImageSkewVerticalFilter extends GPUImageFilter {

	/*
	 * Properties
     * float angle;  // 1.0 means no skew
	 */

    public static final String SWIRL_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform highp float angle;\n" +
            "void main()\n" +
            "{\n" +
            "highp vec2 textureCoordinateToUse = textureCoordinate;\n" +
            "if (angle > 1.0){\n"+
                " textureCoordinateToUse += vec2(textureCoordinateToUse.y*(angle-1.0)*0.5*(0.5-textureCoordinateToUse.x),-((angle-1.0)*0.3)*textureCoordinateToUse.y);\n"+
            "}else{\n"+
                " textureCoordinateToUse += vec2((1.0-textureCoordinateToUse.y)*(1.0-angle)*0.5*(0.5-textureCoordinateToUse.x),((1.0-angle)*0.3)*(1.0-textureCoordinateToUse.y));\n"+
            "}\n"+
            "gl_FragColor = texture2D(inputImageTexture, textureCoordinateToUse );\n" +
            "}\n";

    /**
     * A value of 1.0 leaves the image unchanged. Above 1 the row at y = 0 stays put and the row at
     * y = 1 changes: at 2.0 it samples from y = 0.7 and its x range of 0 to 1 shrinks to 0.25 to
     * 0.75, which enlarges that side. Below 1 the same happens at y = 0, scaled by 1 - angle.
     */
    private float mAngle;
    private int mAngleLocation;

    public GPUImageSkewVerticalFilter() {
        this(1.0f);
    }

    public GPUImageSkewVerticalFilter(final float angle) {
        super(NO_FILTER_VERTEX_SHADER, SWIRL_FRAGMENT_SHADER);
        mAngle = angle;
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

    public void setAngle(final float angle) {
        mAngle = angle;
        setFloat(mAngleLocation, mAngle);
    }
}
