package jp.co.cyberagent.android.gpuimage;

/**
 * The same brightness step as GPUImageBrightnessNormalizeFilter, weighted by 4c(1-c) so that
 * black and white stay put and mid tones take the full step. Example: brightness 1 moves 0.5 to
 * 0.625 and 0.1 to about 0.145.
 */
public class GPUImageBrightnessNormalizeFilter2 extends GPUImageBrightnessNormalizeFilter {

    public static final String BRIGHTNESS_NORMALIZE2_FRAGMENT_SHADER = "" +
            " varying highp vec2 textureCoordinate;\n" +
            " uniform sampler2D inputImageTexture;\n" +
            " uniform lowp float brightness;\n" +
            " \n" +
            " void main()\n" +
            " {\n" +
            "   lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "   lowp vec3 weight = 4.0 * textureColor.rgb * (1.0 - textureColor.rgb);\n" +
            "   gl_FragColor = vec4(clamp(textureColor.rgb + weight * brightness * 0.125, 0.0, 1.0), textureColor.a);\n" +
            " }";

    public GPUImageBrightnessNormalizeFilter2() {
        super(BRIGHTNESS_NORMALIZE2_FRAGMENT_SHADER);
    }
}
