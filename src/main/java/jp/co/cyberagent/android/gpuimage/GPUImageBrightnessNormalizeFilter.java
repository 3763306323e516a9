package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

/**
 * Brightness on the scale of the saved "brightness" action: every channel moves by brightness *
 * 0.125, the step FilterApplayer gives that action, so the preview matches the saved picture.
 * Example: 1 lifts mid grey 0.5 to 0.625; -1 lowers it to 0.375.
 */
public class GPUImageBrightnessNormalizeFilter extends GPUImageFilter {

    public static final String BRIGHTNESS_NORMALIZE_FRAGMENT_SHADER = "" +
            " varying highp vec2 textureCoordinate;\n" +
            " uniform sampler2D inputImageTexture;\n" +
            " uniform lowp float brightness;\n" +
            " \n" +
            " void main()\n" +
            " {\n" +
            "   lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "   gl_FragColor = vec4(clamp(textureColor.rgb + vec3(brightness * 0.125), 0.0, 1.0), textureColor.a);\n" +
            " }";

    private int mBrightnessLocation;
    private float mBrightness;

    public GPUImageBrightnessNormalizeFilter() {
        this(BRIGHTNESS_NORMALIZE_FRAGMENT_SHADER);
    }

    protected GPUImageBrightnessNormalizeFilter(String fragmentShader) {
        super(NO_FILTER_VERTEX_SHADER, fragmentShader);
    }

    @Override
    public void onInit() {
        super.onInit();
        mBrightnessLocation = GLES20.glGetUniformLocation(getProgram(), "brightness");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // The value set before the program existed is sent now that the location is known.
        setBrightness(mBrightness);
    }

    public void setBrightness(float brightness) {
        mBrightness = brightness;
        setFloat(mBrightnessLocation, mBrightness);
    }
}
