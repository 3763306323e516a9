/*
 * Rescales the first input's colour by a factor derived from the second input's luminance, moving
 * luminance toward an S-curve target in proportion to the shadows value. Channels pushed past 1
 * are reflected back below it instead of being clamped. onInit resolves the uniform locations and
 * onInitialized pushes the stored values. Setters keep each value in a field before calling
 * setFloat. A protected constructor lets a subclass supply its own shader while reusing this
 * wiring.
 */
package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

public class GPUImageHighlightShadowBlurFilterHDR extends GPUImageTwoInputFilter {

    /**
     * Worked case: luminance 0.25 with shadows 1 gives arg1 -0.5, lightNeed 0.484375, aditional
     * 0.234375 and scaleK 1.9375. A channel of 0.6 then becomes 1.1625, which is reflected to
     * 0.8375. Zero luminance keeps scaleK at 1.
     */
    public static final String HIGHLIGHT_SHADOW_FRAGMENT_SHADER = " varying highp vec2 textureCoordinate;\n" +
            " varying highp vec2 textureCoordinate2;\n" +
            " uniform sampler2D inputImageTexture;\n" +
            " uniform sampler2D inputImageTexture2;\n" +
            "  \n" +
            " uniform lowp float shadows;\n" +
            " uniform lowp float highlights;\n" +
            " uniform lowp float lightBarrier;\n" +
            " \n" +
            " const mediump vec3 luminanceWeighting = vec3(0.3, 0.3, 0.3);\n" +
            " \n" +
            " void main()\n" +
            " {\n" +
            "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    lowp vec4 textureColor2 = texture2D(inputImageTexture2, textureCoordinate2);\n" +
            "   highp vec4 color =texture2D(inputImageTexture, textureCoordinate);\n" +
            " \thighp float luminance = dot(textureColor2.rgb, luminanceWeighting);\n" +
            "   highp float arg1 = (luminance*2.0-1.0);\n" +
            "   highp float lightNeed = (arg1*arg1*arg1*arg1*arg1+1.0)/2.0;\n" +
            "   highp float aditional =(lightNeed-luminance)*shadows;\n" +
            "   highp float scaleK = luminance > 0.0 ? (aditional+luminance)/luminance : 1.0;\n" +
            "   highp float b = color.b*scaleK;\n" +
            "   if (b>1.0){b=1.0-(b-1.0);};\n" +
            "   highp float g = color.g*scaleK;\n" +
            "   if (g>1.0){g=1.0-(g-1.0);};\n" +
            "   highp float r = color.r*scaleK;\n" +
            "   if (r>1.0){r=1.0-(r-1.0);};\n" +
            "   color.r=r;" +
            "   color.g=g;" +
            "   color.b=b; " +
             "   gl_FragColor = color;\n" +
            " }";

    private int mHighlightsLocation;
    private int mShadowsLocation;
    private int lightBarrierLocation;
    /**
     * Default value that onInitialized sends to the lightBarrier uniform unless it has been
     * changed first.
     */
    private float lightBarrier = 0.76f;



    private float mHighlights;
    private float mShadows;

    public GPUImageHighlightShadowBlurFilterHDR() {
        this(0.0f, 0.0f);
    }
    public GPUImageHighlightShadowBlurFilterHDR(float shadows, float highlights) {
        super(HIGHLIGHT_SHADOW_FRAGMENT_SHADER);
        mHighlights = highlights;
        mShadows = shadows;
    }

    /** For a filter with its own shader on the same uniforms (GPUImageClarityFilter). */
    protected GPUImageHighlightShadowBlurFilterHDR(String fragmentShader, float shadows, float highlights) {
        // onInit looks up the supplied shader's uniforms by the names shadows, highlights and
        // lightBarrier, so the shader should declare them to receive these values.
        super(fragmentShader);
        mHighlights = highlights;
        mShadows = shadows;
    }

    /**
     * The uniform lookups need the program that super.onInit builds, so they must follow that
     * call.
     */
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



    public void setHighlights(float highlights) {
        mHighlights = highlights;
        setFloat(mHighlightsLocation, mHighlights);
    }

    public void setLightBarier(float value) {
        lightBarrier=value;
        setFloat(lightBarrierLocation, value);
    }



    /**
     * Sets how strongly luminance is pulled toward lightNeed. A value of 0 gives scaleK 1 and
     * leaves colours unchanged, and negative values push luminance away from the target.
     */
    public void setShadows(float shadows) {
        mShadows = shadows;
        setFloat(mShadowsLocation, mShadows);
    }
}
