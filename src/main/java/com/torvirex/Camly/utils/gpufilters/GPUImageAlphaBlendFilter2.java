package com.torvirex.Camly.utils.gpufilters;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageMixBlendFilter;

/**
 * The brush tools' mask blend. The second input is the original photo with the painted area cut
 * out (transparent), so the original covers the filtered picture except where painted. With the
 * mask visible, the painted area is also tinted red at 40% so the user sees the brush.
 */
public class GPUImageAlphaBlendFilter2 extends GPUImageMixBlendFilter {

    public static final String ALPHA_BLEND2_FRAGMENT_SHADER = "" +
            " varying highp vec2 textureCoordinate;\n" +
            " varying highp vec2 textureCoordinate2;\n" +
            " uniform sampler2D inputImageTexture;\n" +
            " uniform sampler2D inputImageTexture2;\n" +
            " uniform lowp float mixturePercent;\n" +
            " uniform lowp float maskVisible;\n" +
            " \n" +
            " void main()\n" +
            " {\n" +
            "   lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "   lowp vec4 textureColor2 = texture2D(inputImageTexture2, textureCoordinate2);\n" +
            "   lowp vec3 original = textureColor2.a > 0.0 ? textureColor2.rgb / textureColor2.a : vec3(0.0);\n" +
            "   lowp vec3 result = mix(textureColor.rgb, original, textureColor2.a * mixturePercent);\n" +
            "   result = mix(result, vec3(1.0, 0.0, 0.0), (1.0 - textureColor2.a) * 0.4 * maskVisible);\n" +
            "   gl_FragColor = vec4(result, textureColor.a);\n" +
            " }";

    private int mMaskVisibleLocation;
    private boolean mMaskVisible;

    public GPUImageAlphaBlendFilter2(float mix) {
        super(ALPHA_BLEND2_FRAGMENT_SHADER, mix);
    }

    @Override
    public void onInit() {
        super.onInit();
        mMaskVisibleLocation = GLES20.glGetUniformLocation(getProgram(), "maskVisible");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setMaskVisible(mMaskVisible);
    }

    public void setMaskVisible(boolean maskVisible) {
        mMaskVisible = maskVisible;
        setFloat(mMaskVisibleLocation, maskVisible ? 1.0f : 0.0f);
    }
}
