package jp.co.cyberagent.android.gpuimage;

/**
 * Lays the second image over the first by its alpha, times the mix. Textures come premultiplied, so
 * the second image's colour is divided by its alpha first: a half-transparent pixel then adds its
 * true colour at half weight instead of a darkened one.
 */
public class GPUImageAlphaAntiPremultiplyBlendFilter extends GPUImageMixBlendFilter {

    public static final String ALPHA_ANTI_PREMULTIPLY_BLEND_FRAGMENT_SHADER = "" +
            " varying highp vec2 textureCoordinate;\n" +
            " varying highp vec2 textureCoordinate2;\n" +
            " uniform sampler2D inputImageTexture;\n" +
            " uniform sampler2D inputImageTexture2;\n" +
            " uniform lowp float mixturePercent;\n" +
            " \n" +
            " void main()\n" +
            " {\n" +
            "   lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "   lowp vec4 textureColor2 = texture2D(inputImageTexture2, textureCoordinate2);\n" +
            "   lowp vec3 straight = textureColor2.a > 0.0 ? textureColor2.rgb / textureColor2.a : vec3(0.0);\n" +
            "   gl_FragColor = vec4(mix(textureColor.rgb, straight, textureColor2.a * mixturePercent), textureColor.a);\n" +
            " }";

    public GPUImageAlphaAntiPremultiplyBlendFilter() {
        this(1.0f);
    }

    /**
     * mix 0 shows only the first image, 1 lays the second over it at its full alpha.
     */
    public GPUImageAlphaAntiPremultiplyBlendFilter(float mix) {
        super(ALPHA_ANTI_PREMULTIPLY_BLEND_FRAGMENT_SHADER, mix);
    }
}
