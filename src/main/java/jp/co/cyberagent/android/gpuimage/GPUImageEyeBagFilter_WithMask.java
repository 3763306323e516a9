package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

/**
 * Eye-bag removal. Texture 0 is the eye-bag mask (its alpha), texture 1 a lightly blurred copy of
 * the photo and texture 2 a heavily blurred skin-only copy (premultiplied, alpha 0 off the skin).
 * Inside the mask the pixel keeps its fine detail (photo minus light blur) over the surrounding
 * skin colour, so the dark bag takes the skin's tone; mix scales the whole effect.
 */
public class GPUImageEyeBagFilter_WithMask extends GPUImageInputFilterManyTextures {

    public static final String EYE_BAG_FRAGMENT_SHADER = "" +
            " varying highp vec2 textureCoordinate;\n" +
            " varying highp vec2 textureCoordinate0;\n" +
            " varying highp vec2 textureCoordinate1;\n" +
            " varying highp vec2 textureCoordinate2;\n" +
            " uniform sampler2D inputImageTexture;\n" +
            " uniform sampler2D inputImageTexture0;\n" +
            " uniform sampler2D inputImageTexture1;\n" +
            " uniform sampler2D inputImageTexture2;\n" +
            " uniform lowp float mixturePercent;\n" +
            " \n" +
            " void main()\n" +
            " {\n" +
            "   lowp vec4 source = texture2D(inputImageTexture, textureCoordinate);\n" +
            "   lowp vec4 mask = texture2D(inputImageTexture0, textureCoordinate0);\n" +
            "   lowp vec4 lightBlur = texture2D(inputImageTexture1, textureCoordinate1);\n" +
            "   lowp vec4 skin = texture2D(inputImageTexture2, textureCoordinate2);\n" +
            "   lowp vec3 skinColor = skin.a > 0.0 ? skin.rgb / skin.a : source.rgb;\n" +
            "   lowp vec3 target = clamp(skinColor + (source.rgb - lightBlur.rgb), 0.0, 1.0);\n" +
            "   gl_FragColor = vec4(mix(source.rgb, target, mask.a * step(0.001, skin.a) * mixturePercent), source.a);\n" +
            " }";

    private int mMixLocation;
    private float mMix = 1.0f;

    public GPUImageEyeBagFilter_WithMask() {
        // Three extra textures: slots 0, 1 and 2.
        super(EYE_BAG_FRAGMENT_SHADER, 2);
    }

    @Override
    public void onInit() {
        super.onInit();
        mMixLocation = GLES20.glGetUniformLocation(getProgram(), "mixturePercent");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setMix(mMix);
    }

    /**
     * 0 leaves the photo as it is, 1 applies the full correction inside the mask.
     */
    public void setMix(float mix) {
        mMix = mix;
        setFloat(mMixLocation, mMix);
    }
}
