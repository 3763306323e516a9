package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

/**
 * Clarity (local contrast): the second input is a strongly blurred copy, and each pixel's
 * difference from it is scaled by shadows (the clarity amount, -1..1). Dark areas take the
 * effect at lightBarrier (FilterApplayer passes 1 - mean brightness + 0.14, so dark photos get
 * more) and bright areas at highlights, blended by luminance. Negative amounts soften.
 * Example: luminance 0.6 against a blurred 0.5 with amount 1 and both weights 1 becomes 0.8.
 * The three uniforms and their setters are GPUImageHighlightShadowBlurFilterHDR's.
 */
public class GPUImageClarityFilter extends GPUImageHighlightShadowBlurFilterHDR {

    /** The uniforms and the clarity of a source pixel against its blurred copy; also used by GPUImageClarityFilter_WithMask. */
    public static final String CLARITY_FUNCTION = "" +
            " uniform lowp float shadows;\n" +
            " uniform lowp float highlights;\n" +
            " uniform lowp float lightBarrier;\n" +
            " \n" +
            " const mediump vec3 luminanceWeighting = vec3(0.3, 0.59, 0.11);\n" +
            " \n" +
            " mediump vec3 clarity(lowp vec4 source, lowp vec4 blurred)\n" +
            " {\n" +
            "    mediump float luminance = dot(source.rgb, luminanceWeighting);\n" +
            "    mediump float detail = luminance - dot(blurred.rgb, luminanceWeighting);\n" +
            "    mediump float weight = mix(lightBarrier, highlights, luminance);\n" +
            "    mediump float target = clamp(luminance + detail * shadows * weight * 2.0, 0.0, 1.0);\n" +
            "    mediump vec3 result = luminance > 0.0 ? source.rgb * (target / luminance) : vec3(target);\n" +
            "    return clamp(result, 0.0, 1.0);\n" +
            " }\n";

    public static final String CLARITY_FRAGMENT_SHADER = "" +
            " varying highp vec2 textureCoordinate;\n" +
            " varying highp vec2 textureCoordinate2;\n" +
            " uniform sampler2D inputImageTexture;\n" +
            " uniform sampler2D inputImageTexture2;\n" +
            CLARITY_FUNCTION +
            " \n" +
            " void main()\n" +
            " {\n" +
            "    lowp vec4 source = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    gl_FragColor = vec4(clarity(source, texture2D(inputImageTexture2, textureCoordinate2)), source.a);\n" +
            " }";

    public GPUImageClarityFilter() {
        super(CLARITY_FRAGMENT_SHADER, 0f, 1.0f);
    }
}
