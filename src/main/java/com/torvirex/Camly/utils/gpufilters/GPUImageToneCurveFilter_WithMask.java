package com.torvirex.Camly.utils.gpufilters;

import android.graphics.PointF;

import jp.co.cyberagent.android.gpuimage.GPUImageInputFilterManyTextures;

/**
 * RGB tone curves applied only inside a mask: texture 0 is the curves' 256x1 lookup (rebuilt on
 * each setter), texture 1 the mask, whose alpha gives how much of the curved colour is used.
 */
public class GPUImageToneCurveFilter_WithMask extends GPUImageInputFilterManyTextures {

    public static final String TONE_CURVE_WITH_MASK_FRAGMENT_SHADER = "" +
            " varying highp vec2 textureCoordinate;\n" +
            " varying highp vec2 textureCoordinate1;\n" +
            " uniform sampler2D inputImageTexture;\n" +
            " uniform sampler2D inputImageTexture0;\n" +
            " uniform sampler2D inputImageTexture1;\n" +
            " \n" +
            " highp float lookup(highp float value)\n" +
            " {\n" +
            "   return (value * 255.0 + 0.5) / 256.0;\n" +
            " }\n" +
            " \n" +
            " void main()\n" +
            " {\n" +
            "   lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "   lowp vec4 mask = texture2D(inputImageTexture1, textureCoordinate1);\n" +
            "   lowp vec3 curved = vec3(texture2D(inputImageTexture0, vec2(lookup(textureColor.r), 0.5)).r,\n" +
            "                           texture2D(inputImageTexture0, vec2(lookup(textureColor.g), 0.5)).g,\n" +
            "                           texture2D(inputImageTexture0, vec2(lookup(textureColor.b), 0.5)).b);\n" +
            "   gl_FragColor = vec4(mix(textureColor.rgb, curved, mask.a), textureColor.a);\n" +
            " }";

    private PointF[] rgbComposite;
    private PointF[] red;
    private PointF[] green;
    private PointF[] blue;

    public GPUImageToneCurveFilter_WithMask() {
        super(TONE_CURVE_WITH_MASK_FRAGMENT_SHADER, 1);
        updateCurves();
    }

    public void setRgbCompositeControlPoints(PointF[] points) {
        rgbComposite = points;
        updateCurves();
    }

    public void setRedControlPoints(PointF[] points) {
        red = points;
        updateCurves();
    }

    public void setGreenControlPoints(PointF[] points) {
        green = points;
        updateCurves();
    }

    public void setBlueControlPoints(PointF[] points) {
        blue = points;
        updateCurves();
    }

    private void updateCurves() {
        setBitmap(0, ToneCurveLut.lut(rgbComposite, red, green, blue));
    }
}
