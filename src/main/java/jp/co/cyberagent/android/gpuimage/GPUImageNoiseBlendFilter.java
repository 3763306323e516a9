/*
 * Shifts each pixel's HSV brightness of the first input by a noise sample read from the second
 * texture, tiled by a scale and offset by a seed. onInit looks up the four extra uniform
 * locations, then onInitialized uploads the stored scale and seed. The setters keep their values
 * in fields and upload them, so values set before the program exists are applied again once it is
 * initialized.
 */
package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

public class GPUImageNoiseBlendFilter extends GPUImageMixBlendFilter {
    // NOTE: In this filter brightness (HSV value) of texture is shifted to corresponding value of noise
    public static final String ALPHA_BLEND_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            " varying highp vec2 textureCoordinate2;\n" +
            "\n" +
            " uniform highp float randomX; " +
            "uniform highp float randomY; " +
            "uniform sampler2D inputImageTexture;\n" +
            " uniform sampler2D inputImageTexture2;\n" +
            " \n" +
            " uniform lowp float mixturePercent;\n" +
            " uniform lowp float scaleX;\n" +
            " uniform lowp float scaleY;\n" +
            "\n" +
            " highp vec3 rgb2hsv(highp vec3 c)\n" +
            "{\n" +
            "\thighp vec4 K = vec4(0.0, -1.0 / 3.0, 2.0 / 3.0, -1.0);\n" +
            "\thighp vec4 p = mix(vec4(c.bg, K.wz), vec4(c.gb, K.xy), step(c.b, c.g));\n" +
            "\thighp vec4 q = mix(vec4(p.xyw, c.r), vec4(c.r, p.yzx), step(p.x, c.r));\n" +
            "\t\n" +
            "\thighp float d = q.x - min(q.w, q.y);\n" +
            "\thighp float e = 1.0e-10;\n" +
            "\treturn vec3(abs(q.z + (q.w - q.y) / (6.0 * d + e)), d / (q.x + e), q.x);\n" +
            "}\n" +
            "\n" +
            "highp vec3 hsv2rgb(highp vec3 c)\n" +
            "{\n" +
            "\thighp vec4 K = vec4(1.0, 2.0 / 3.0, 1.0 / 3.0, 3.0);\n" +
            "\thighp vec3 p = abs(fract(c.xxx + K.xyz) * 6.0 - K.www);\n" +
            "\treturn c.z * mix(K.xxx, clamp(p - K.xxx, 0.0, 1.0), c.y);\n" +
            "}\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "\thighp vec4 currentColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "\thighp vec3 colorInHSV  = rgb2hsv(currentColor.rgb);\n" +
            "   lowp vec2 textureCoordinate3 = vec2(fract(textureCoordinate2.x*scaleX+randomX),fract(textureCoordinate2.y*scaleY+randomY));\n" +
            "   lowp vec4 textureColor2 = texture2D(inputImageTexture2, textureCoordinate3);\n" +
            "\thighp float randomValue = textureColor2.r;\n" +
            "\thighp float distanceColor = (randomValue -0.5)* mixturePercent;\n" +
            "\t\n" +
            "\tlowp int componentIndex = 2;//Тон - 0 насыщенность - 1 яркость - 2\n" +
            "\t\n" +
            "\tcolorInHSV[componentIndex] = colorInHSV[componentIndex] + distanceColor;\n" +
            "\tif (colorInHSV[componentIndex] < 0.0)\n" +
            "\t{\n" +
            "\t\tcolorInHSV[componentIndex] = 0.0;\n" +
            "\t}\n" +
            "\tif (colorInHSV[componentIndex] > 1.0)\n" +
            "\t{\n" +
            "\t\tcolorInHSV[componentIndex] = 1.0;\n" +
            "\t}\n" +
            "\thighp vec4 toColor = vec4(hsv2rgb(colorInHSV), 1.0);\n" +
            "\n" +
            "\tgl_FragColor = toColor;\n" +
            "}";
    /**
     * Uniform locations for the program; they are meaningful only after onInit has run.
     */
    private int mScaleXLocation;
    private int mScaleYLocation;
    private int mRandomXLocation;
    private int mRandomYLocation;

    /**
     * Default seed and scale are 1. Because the seed is added inside fract, a seed of 1 shifts the
     * lookup no more than 0 would, and a scale of 1 maps the noise texture once over the image.
     */
    private float mRandomX = 1 / (float) 1;
    private float mRandomY = 1 / (float) 1;
    private float mScaleX = 1 / (float) 1;
    private float mScaleY = 1 / (float) 1;

    public GPUImageNoiseBlendFilter() {
        super(ALPHA_BLEND_FRAGMENT_SHADER);
    }

    public GPUImageNoiseBlendFilter(float mixture) {
        super(ALPHA_BLEND_FRAGMENT_SHADER, mixture);
    }

    @Override
    public void onInit() {
        super.onInit();

        mScaleXLocation = GLES20.glGetUniformLocation(getProgram(), "scaleX");
        mScaleYLocation = GLES20.glGetUniformLocation(getProgram(), "scaleY");
        mRandomXLocation = GLES20.glGetUniformLocation(getProgram(), "randomX");
        mRandomYLocation = GLES20.glGetUniformLocation(getProgram(), "randomY");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();

        // Re-sends values that may have been set before the program and uniform locations existed.
        setScale(mScaleX, mScaleY);
        setRandomSeed(mRandomX, mRandomY);
    }

    /**
     * Offsets the noise lookup. Only the fractional part matters, so seeds 0.3 and 1.3 give the
     * same pattern.
     */
    public void setRandomSeed(final float randomX, final float randomY) {
        mRandomX = randomX;
        mRandomY = randomY;
        setFloat(mRandomXLocation, mRandomX);
        setFloat(mRandomYLocation, mRandomY);
    }

    /**
     * Sets how many times the noise texture repeats along each axis. For example, scaleX 2 tiles
     * it twice horizontally.
     */
    public void setScale(final float scaleX, final float scaleY) {
        mScaleX = scaleX;
        mScaleY = scaleY;
        setFloat(mScaleXLocation, mScaleX);
        setFloat(mScaleYLocation, mScaleY);
    }
}
