package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

/**
 * Clarity (local contrast): the second input is a strongly blurred copy, and each pixel's
 * difference from it is scaled by shadows (the clarity amount, -1..1). Dark areas take the
 * effect at lightBarrier (FilterApplayer passes 1 - mean brightness + 0.14, so dark photos get
 * more) and bright areas at highlights, blended by luminance. Negative amounts soften.
 * Example: luminance 0.6 against a blurred 0.5 with amount 1 and both weights 1 becomes 0.8.
 */
public class GPUImageClarityFilter extends GPUImageTwoInputFilter {

    public static final String CLARITY_FRAGMENT_SHADER = "" +
            " varying highp vec2 textureCoordinate;\n" +
            " varying highp vec2 textureCoordinate2;\n" +
            " uniform sampler2D inputImageTexture;\n" +
            " uniform sampler2D inputImageTexture2;\n" +
            "  \n" +
            " uniform lowp float shadows;\n" +
            " uniform lowp float highlights;\n" +
            " uniform lowp float lightBarrier;\n" +
            " \n" +
            " const mediump vec3 luminanceWeighting = vec3(0.3, 0.59, 0.11);\n" +
            " \n" +
            " void main()\n" +
            " {\n" +
            "    lowp vec4 source = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    lowp vec4 blurred = texture2D(inputImageTexture2, textureCoordinate2);\n" +
            "    mediump float luminance = dot(source.rgb, luminanceWeighting);\n" +
            "    mediump float detail = luminance - dot(blurred.rgb, luminanceWeighting);\n" +
            "    mediump float weight = mix(lightBarrier, highlights, luminance);\n" +
            "    mediump float target = clamp(luminance + detail * shadows * weight * 2.0, 0.0, 1.0);\n" +
            "    mediump vec3 result = luminance > 0.0 ? source.rgb * (target / luminance) : vec3(target);\n" +
            "    gl_FragColor = vec4(clamp(result, 0.0, 1.0), source.a);\n" +
            " }";

    private int mHighlightsLocation;
    private int mShadowsLocation;
    private int lightBarrierLocation;
    private float lightBarrier = 0.76f;
    private float mHighlights = 1.0f;
    private float mShadows;

    public GPUImageClarityFilter() {
        super(CLARITY_FRAGMENT_SHADER);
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
        // Values set before the program existed are sent now that the locations are known.
        setHighlights(mHighlights);
        setShadows(mShadows);
        setLightBarier(lightBarrier);
    }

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
