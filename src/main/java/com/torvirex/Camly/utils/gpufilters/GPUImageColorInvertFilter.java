/*
 * Blends each pixel's RGB toward its inverse on the GPU by a force value. The uniform's location
 * is found once the program exists, and the stored force is sent again after initialisation.
 */
package com.torvirex.Camly.utils.gpufilters;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Inverts the colours by force: 0 leaves the picture, 1 inverts it fully, 0.5 gives grey.
 */
public class GPUImageColorInvertFilter extends GPUImageFilter {

    /**
     * Alpha is kept as it is. With force 0.5, a channel of 0.2 becomes 0.2*0.5 + 0.8*0.5 = 0.5.
     */
    public static final String COLOR_INVERT_FRAGMENT_SHADER = "" +
            " varying highp vec2 textureCoordinate;\n" +
            " uniform sampler2D inputImageTexture;\n" +
            " uniform lowp float force;\n" +
            " \n" +
            " void main()\n" +
            " {\n" +
            "   lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "   gl_FragColor = vec4(mix(textureColor.rgb, 1.0 - textureColor.rgb, force), textureColor.a);\n" +
            " }";

    private int mForceLocation;
    private float mForce = 1.0f;

    public GPUImageColorInvertFilter() {
        super(NO_FILTER_VERTEX_SHADER, COLOR_INVERT_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        mForceLocation = GLES20.glGetUniformLocation(getProgram(), "force");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Sends the stored force again now that mForceLocation holds the program's real location.
        setForce(mForce);
    }

    public void setForce(float force) {
        mForce = force;
        setFloat(mForceLocation, mForce);
    }
}
