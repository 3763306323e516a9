/*
 * Recolors the first input by a luminance-driven gain computed from the second input. Shadow and
 * highlight strength, a curve parameter and per-channel weights are passed as uniforms. Values
 * live in fields: onInit looks up the uniform locations and onInitialized sends every stored
 * value, so setters called before initialization still take effect. Each setter updates its field
 * and forwards the value through setFloat.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Color;
import android.opengl.GLES20;

public class GPUImageToonLightFilter extends GPUImageTwoInputFilter {
    /**
     * Luminance L is the second texture's rgb dotted with 0.3 each. The gain is (L +
     * sign(shadows)*shadow + 2*sign(highlights)*highlight)/L, or 1 when L is 0, and each channel's
     * constant blends it toward 1, so a constant of 0 leaves that channel unchanged. With shadows
     * 0 and highlights 0 both sign terms vanish and the output equals the source. Example: shadows
     * 1, highlights 0, lightBarrier 0.76 and L 0.25 give shadow 0.5 - 0.19 - 0.25 = 0.06 and gain
     * 0.31/0.25 = 1.24.
     */
    public static final String HIGHLIGHT_SHADOW_FRAGMENT_SHADER = " varying highp vec2 textureCoordinate;\n" +
            " varying highp vec2 textureCoordinate2;\n" +
            " uniform sampler2D inputImageTexture;\n" +
            " uniform sampler2D inputImageTexture2;\n" +
            "  \n" +
            " uniform lowp float shadows;\n" +
            " uniform lowp float highlights;\n" +
            " uniform lowp float lightBarrier;\n" +
            " uniform mediump float rConst;\n" +
            " uniform mediump float gConst;\n" +
            " uniform mediump float bConst;\n" +
            " \n" +
            " const mediump vec3 luminanceWeighting = vec3(0.3, 0.3, 0.3);\n" +
            " \n" +
            " void main()\n" +
            " {\n" +
            "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    lowp vec4 textureColor2 = texture2D(inputImageTexture2, textureCoordinate2);\n" +
            " \tlowp vec4 source = textureColor;\n" +
            " \tmediump float luminance = dot(textureColor2.rgb, luminanceWeighting);\n" +
            "" +
            "   lowp float shadowsAbs=abs(shadows);" +
            "   lowp float highlightsAbs=abs(highlights); \n" +

            " \tmediump float shadow = clamp((pow(luminance, 1.0/(shadowsAbs+1.0)) + (-lightBarrier)*pow(luminance, 2.0/(shadowsAbs+1.0))) - luminance, 0.0, 1.0);\n" +
            " \tmediump float highlight = clamp((1.0 - (pow(1.0-luminance, 1.0/(2.0-highlightsAbs)) + (lightBarrier-1.0)*pow(1.0-luminance, 2.0/(2.0-highlightsAbs)))) - luminance, -1.0, 0.0);\n" +
            "   highp float limeDiff = luminance > 0.0 ? (luminance + sign(shadows)*shadow + sign(highlights)*highlight*2.0) / luminance : 1.0;\n" +
            "   highp float limeDiffR = 1.0-(1.0-limeDiff)*rConst;\n" +
            "   highp float limeDiffG = 1.0-(1.0-limeDiff)*gConst;\n" +
            "   highp float limeDiffB = 1.0-(1.0-limeDiff)*bConst;\n" +
            " \tlowp vec3 result = vec3( limeDiffR * source.r, limeDiffG * source.g,limeDiffB * source.b) ;\n" +
            " \n" +
            " \tgl_FragColor = vec4(result.rgb, source.a);\n" +
            " }";
    private int mHighlightsLocation;
    private int mShadowsLocation;
    private int lightBarrierLocation;
    private int rConstLocation;
    private int gConstLocation;
    private int bConstLocation;
    /**
     * These are the default curve parameter and channel weights; weights of 1 apply the full gain
     * to every channel.
     */
    private float lightBarrier = 0.76f;
    private float rConst = 1f;
    private float gConst = 1f;
    private float bConst = 1f;
    private float mHighlights;
    private float mShadows;

    public GPUImageToonLightFilter() {
        this(0.0f, 0.0f);
    }

    /**
     * The order is shadows first, then highlights; 0 for both leaves the image unchanged.
     */
    public GPUImageToonLightFilter(final float shadows, final float highlights) {
        super(HIGHLIGHT_SHADOW_FRAGMENT_SHADER);
        mHighlights = highlights;
        mShadows = shadows;
    }

    @Override
    public void onInit() {
        super.onInit();
        mHighlightsLocation = GLES20.glGetUniformLocation(getProgram(), "highlights");
        mShadowsLocation = GLES20.glGetUniformLocation(getProgram(), "shadows");
        lightBarrierLocation = GLES20.glGetUniformLocation(getProgram(), "lightBarrier");
        rConstLocation = GLES20.glGetUniformLocation(getProgram(), "rConst");
        gConstLocation = GLES20.glGetUniformLocation(getProgram(), "gConst");
        bConstLocation = GLES20.glGetUniformLocation(getProgram(), "bConst");

    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setHighlights(mHighlights);
        setShadows(mShadows);
        setLightBarier(lightBarrier);
        setRConst(rConst);
        setGConst(gConst);
        setBConst(bConst);
    }


    public void setBConst(final float bConst) {
        this.bConst = bConst;
        setFloat(bConstLocation, this.bConst);
    }

    /**
     * Maps a packed color's 0-255 components to 0-1 channel weights: red 255, green 128, blue 0
     * give 1, about 0.502 and 0, so the effect hits red fully, green about half and blue not at
     * all.
     */
    public void setColor(int color) {
        setRConst(Color.red(color) * 1.0f / 255.0f);
        setGConst(Color.green(color) * 1.0f / 255.0f);
        setBConst(Color.blue(color) * 1.0f / 255.0f);
    }

    public void setGConst(final float gConst) {
        this.gConst = gConst;
        setFloat(gConstLocation, this.gConst);
    }

    public void setHighlights(final float highlights) {
        mHighlights = highlights;
        setFloat(mHighlightsLocation, mHighlights);
    }

    /**
     * Enters the shadow curve as -lightBarrier and the highlight curve as lightBarrier-1,
     * weighting their squared-power terms.
     */
    public void setLightBarier(final float lightBarier) {
        this.lightBarrier = lightBarier;
        setFloat(lightBarrierLocation, this.lightBarrier);
    }

    public void setRConst(final float rConst) {
        this.rConst = rConst;
        setFloat(rConstLocation, this.rConst);
    }

    public void setShadows(final float shadows) {
        mShadows = shadows;
        setFloat(mShadowsLocation, mShadows);
    }

}
