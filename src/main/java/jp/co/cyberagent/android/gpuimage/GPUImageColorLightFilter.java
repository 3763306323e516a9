/*
 * Brightens or darkens the first input image by a ratio taken from the luminance of the second
 * input, with the ratio's effect weighted separately per RGB channel. The shader derives a shadow
 * lift and a highlight cut from that luminance and divides the adjusted luminance by the original.
 * Alpha comes from the first input. onInit resolves the uniform locations and onInitialized pushes
 * every stored value; each setter records its value in a field and then calls setFloat.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Color;
import android.opengl.GLES20;

public class GPUImageColorLightFilter extends GPUImageTwoInputFilter {

    /**
     * The luminance weights sum to 0.9, so pure white in the second input yields 0.9. Zero
     * luminance gives a ratio of 1, which leaves the pixel unchanged and avoids dividing by zero.
     * sign(shadows) and sign(highlights) pick each term's direction, so a setting of 0 drops that
     * term.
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
            "   lowp float shadowsAbs=abs(shadows); " +
            "  lowp float highlightsAbs=abs(highlights); \n" +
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
    private float lightBarrier = 0.76f;
    private int rConstLocation , gConstLocation, bConstLocation;
    /**
     * Each weight blends the ratio toward 1, as in limeDiffR = 1-(1-limeDiff)*rConst. With
     * limeDiff 1.2 and rConst 0.5, red is scaled by 1.1. A weight of 0 leaves that channel
     * untouched.
     */
    private float rConst = 1.0f, gConst=1.0f, bConst=1.0f;

    private float mHighlights;
    private float mShadows;

    public GPUImageColorLightFilter() {
        this(0.0f, 0.0f);
    }
    /**
     * Shadows comes first and highlights second, the reverse of the order in which they are
     * assigned.
     */
    public GPUImageColorLightFilter(float shadows, float highlights) {
        super(HIGHLIGHT_SHADOW_FRAGMENT_SHADER);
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
        rConstLocation = GLES20.glGetUniformLocation(getProgram(), "rConst");
        gConstLocation = GLES20.glGetUniformLocation(getProgram(), "gConst");
        bConstLocation = GLES20.glGetUniformLocation(getProgram(), "bConst");
    }

    /**
     * Re-sends every stored value so that settings made before initialization reach the shader.
     */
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
    public void setBConst(float value) {
        bConst=value;
        setFloat(bConstLocation, value);
    }


    /**
     * Maps each 0–255 channel of the colour to 0–1 and ignores alpha; for example, 0xFFFF8000
     * gives weights 1.0, about 0.502 and 0.0. The locals shadow the fields, but the setters update
     * the fields.
     */
    public void setColor( final  int color )
    {
        float rConst= (float)Color.red(color)*1.0f/255.0f ;
        float gConst= (float)Color.green(color)*1.0f/255.0f ;
        float bConst= (float)Color.blue(color)*1.0f/255.0f ;
        setRConst(rConst);
        setGConst(gConst);
        setBConst(bConst);
    }

    public void setGConst(float value) {
        gConst =value;
        setFloat(gConstLocation, value);
    }

    public void setHighlights(float highlights) {
        mHighlights = highlights;
        setFloat(mHighlightsLocation, mHighlights);
    }

    public void setLightBarier(float value) {
        lightBarrier=value;
        setFloat(lightBarrierLocation, value);
    }

    public void setRConst(float value) {
        rConst =value;
        setFloat(rConstLocation, value);
    }

    public void setShadows(float shadows) {
        mShadows = shadows;
        setFloat(mShadowsLocation, mShadows);
    }
}
