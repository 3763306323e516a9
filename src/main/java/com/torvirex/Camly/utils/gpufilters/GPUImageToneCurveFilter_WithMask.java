/*
 * Applies per-channel tone curves inside a mask on the GPU. Each setter stores its control points
 * and calls updateCurves, which builds a 256-entry table with ToneCurveFilter, packs it into a
 * 256x1 bitmap and hands it over as texture 0. The shader looks up each channel in that bitmap and
 * blends the result over the original by the mask's alpha. Subclasses pass their own shader and
 * texture count through the protected constructor and reuse the curve fields.
 */
package com.torvirex.Camly.utils.gpufilters;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

import com.tormeren.ToneCurveFilter;

import java.util.Arrays;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageInputFilterManyTextures;

/**
 * RGB tone curves applied only inside a mask: texture 0 is the curves' 256x1 lookup (rebuilt on
 * each setter, through ToneCurveFilter's table), texture 1 the mask, whose alpha gives how much of
 * the curved colour is used. GPUImageHCLToneCurveFilter reuses the curves with its own shader.
 */
public class GPUImageToneCurveFilter_WithMask extends GPUImageInputFilterManyTextures {

    /**
     * lookup maps a 0..1 value to the centre of its texel, so 0 reads at 0.5/256 and 1 reads at
     * 255.5/256. Each channel reads only its own component of the table.
     */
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

    protected List<PointF> rgbComposite;
    protected List<PointF> red;
    protected List<PointF> green;
    protected List<PointF> blue;

    public GPUImageToneCurveFilter_WithMask() {
        this(TONE_CURVE_WITH_MASK_FRAGMENT_SHADER, 1);
    }

    protected GPUImageToneCurveFilter_WithMask(String fragmentShader, int texturesCount) {
        super(fragmentShader, texturesCount);
        // updateCurves is overridable, so a subclass's override runs here before that subclass's
        // own fields are initialised.
        updateCurves();
    }

    public void setRgbCompositeControlPoints(PointF[] points) {
        rgbComposite = list(points);
        updateCurves();
    }

    public void setRedControlPoints(PointF[] points) {
        red = list(points);
        updateCurves();
    }

    public void setGreenControlPoints(PointF[] points) {
        green = list(points);
        updateCurves();
    }

    public void setBlueControlPoints(PointF[] points) {
        blue = list(points);
        updateCurves();
    }

    private static List<PointF> list(PointF[] points) {
        // Arrays.asList wraps the array without copying it, and null stays null.
        return points == null ? null : Arrays.asList(points);
    }

    /** Texture 0: entry i holds the table's composite(channel(i)) for red, green and blue. */
    protected void updateCurves() {
        byte[] table = ToneCurveFilter.createToneCurveTable(rgbComposite, red, green, blue);
        int[] colors = new int[256];
        for (int i = 0; i < 256; i++) {
            // Each table entry takes 4 bytes, and only the first three are used here. The & 0xff
            // turns a signed byte such as -1 into 255.
            colors[i] = Color.argb(255, table[i * 4] & 0xff, table[i * 4 + 1] & 0xff, table[i * 4 + 2] & 0xff);
        }
        setBitmap(0, Bitmap.createBitmap(colors, 256, 1, Bitmap.Config.ARGB_8888));
    }
}
