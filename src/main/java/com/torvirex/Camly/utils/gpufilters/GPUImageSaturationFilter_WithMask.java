/*
 * Changes saturation on the GPU only where a mask allows it. The shader blends each pixel between
 * its luminance grey and its own colour by the saturation uniform, then mixes that result into the
 * original by the mask's alpha. The uniform's location is found in onInit, and the stored value is
 * sent again in onInitialized.
 */
package com.torvirex.Camly.utils.gpufilters;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageInputFilterManyTextures;

/**
 * Saturation inside a mask (texture 0, its alpha): 1 keeps the colour, 0 turns grey, 2 doubles
 * the distance from grey. Outside the mask the pixel is untouched.
 */
public class GPUImageSaturationFilter_WithMask extends GPUImageInputFilterManyTextures {

    /**
     * Example: rgb (0.8, 0.4, 0.2) has a grey of about 0.47. Saturation 2 gives red 0.47 + 2*0.33
     * = 1.13, which is clamped to 1.0, and a mask alpha of 0.5 keeps half of the change.
     */
    public static final String SATURATION_WITH_MASK_FRAGMENT_SHADER = "" +
            " varying highp vec2 textureCoordinate;\n" +
            " varying highp vec2 textureCoordinate0;\n" +
            " uniform sampler2D inputImageTexture;\n" +
            " uniform sampler2D inputImageTexture0;\n" +
            " uniform lowp float saturation;\n" +
            " const mediump vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n" +
            " \n" +
            " void main()\n" +
            " {\n" +
            "   lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "   lowp vec4 mask = texture2D(inputImageTexture0, textureCoordinate0);\n" +
            "   lowp vec3 grey = vec3(dot(textureColor.rgb, luminanceWeighting));\n" +
            "   lowp vec3 saturated = clamp(mix(grey, textureColor.rgb, saturation), 0.0, 1.0);\n" +
            "   gl_FragColor = vec4(mix(textureColor.rgb, saturated, mask.a), textureColor.a);\n" +
            " }";

    private int mSaturationLocation;
    private float mSaturation = 1.0f;

    public GPUImageSaturationFilter_WithMask() {
        super(SATURATION_WITH_MASK_FRAGMENT_SHADER, 0);
    }

    @Override
    public void onInit() {
        super.onInit();
        mSaturationLocation = GLES20.glGetUniformLocation(getProgram(), "saturation");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Pushes the stored value again now that the location is known.
        setSaturation(mSaturation);
    }

    public void setSaturation(float saturation) {
        mSaturation = saturation;
        setFloat(mSaturationLocation, mSaturation);
    }
}
