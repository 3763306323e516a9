/*
 * Runs the clarity step on the source picture and blends its result back in by a mask. The
 * fragment shader samples the source, the blurred copy and the mask, then passes the source and
 * blurred colours to the clarity function it takes from GPUImageClarityFilter. highlights, shadows
 * and lightBarrier are cached in fields, so values given before the GL program exists are sent
 * once onInitialized runs.
 */
package com.torvirex.Camly.utils.gpufilters;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageClarityFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageInputFilterManyTextures;

/**
 * GPUImageClarityFilter limited by a mask: texture 0 is the blurred copy, texture 1 the mask,
 * whose alpha gives how much of the result replaces the pixel (a white mask applies it
 * everywhere).
 */
public class GPUImageClarityFilter_WithMask extends GPUImageInputFilterManyTextures {

    /**
     * Mask alpha sets the share of the clarity result: 0 keeps the source pixel, 1 takes the
     * result, and 0.5 lands halfway. The output alpha is always the source's.
     */
    public static final String CLARITY_WITH_MASK_FRAGMENT_SHADER = "" +
            " varying highp vec2 textureCoordinate;\n" +
            " varying highp vec2 textureCoordinate0;\n" +
            " varying highp vec2 textureCoordinate1;\n" +
            " uniform sampler2D inputImageTexture;\n" +
            " uniform sampler2D inputImageTexture0;\n" +
            " uniform sampler2D inputImageTexture1;\n" +
            GPUImageClarityFilter.CLARITY_FUNCTION +
            " \n" +
            " void main()\n" +
            " {\n" +
            "    lowp vec4 source = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    lowp vec4 blurred = texture2D(inputImageTexture0, textureCoordinate0);\n" +
            "    lowp vec4 mask = texture2D(inputImageTexture1, textureCoordinate1);\n" +
            "    gl_FragColor = vec4(mix(source.rgb, clarity(source, blurred), mask.a), source.a);\n" +
            " }";

    /**
     * Uniform handles, valid only after onInit has looked them up in the linked program.
     */
    private int mHighlightsLocation;
    private int mShadowsLocation;
    private int lightBarrierLocation;
    /**
     * Starting values that onInitialized sends: lightBarrier 0.76, highlights 1.0, shadows 0.
     */
    private float lightBarrier = 0.76f;
    private float mHighlights = 1.0f;
    private float mShadows;

    public GPUImageClarityFilter_WithMask() {
        // Two extra textures: the blurred copy (0) and the mask (1).
        super(CLARITY_WITH_MASK_FRAGMENT_SHADER, 1);
    }

    @Override
    public void onInit() {
        super.onInit();
        mHighlightsLocation = GLES20.glGetUniformLocation(getProgram(), "highlights");
        mShadowsLocation = GLES20.glGetUniformLocation(getProgram(), "shadows");
        lightBarrierLocation = GLES20.glGetUniformLocation(getProgram(), "lightBarrier");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setHighlights(mHighlights);
        setShadows(mShadows);
        setLightBarier(lightBarrier);
    }

    /**
     * Caches the value and sends it to the program; the cache is what onInitialized sends again.
     */
    public void setHighlights(float highlights) {
        mHighlights = highlights;
        setFloat(mHighlightsLocation, mHighlights);
    }

    public void setLightBarier(float value) {
        lightBarrier = value;
        setFloat(lightBarrierLocation, value);
    }

    public void setShadows(float shadows) {
        mShadows = shadows;
        setFloat(mShadowsLocation, mShadows);
    }
}
