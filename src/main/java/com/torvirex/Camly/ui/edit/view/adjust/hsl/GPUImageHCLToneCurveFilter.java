package com.torvirex.Camly.ui.edit.view.adjust.hsl;

import android.graphics.PointF;

import com.tormeren.ToneCurveFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageToneCurveFilter_WithMask;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Tone curves in HCL (CIE LCh) instead of RGB: the "red" curve maps hue, "green" chroma and
 * "blue" lightness, each followed by the composite curve, all on 0..1 (hue turns once, chroma is
 * scaled by 150, lightness by 100). Texture 0 is the curves' 256x1 lookup, rebuilt on each setter
 * (the setters and lookup of GPUImageToneCurveFilter_WithMask, without its mask).
 */
public class GPUImageHCLToneCurveFilter extends GPUImageToneCurveFilter_WithMask {

    public static final String HCL_TONE_CURVE_FRAGMENT_SHADER = "" +
            " varying highp vec2 textureCoordinate;\n" +
            " uniform sampler2D inputImageTexture;\n" +
            " uniform sampler2D inputImageTexture0;\n" +
            " const highp vec3 white = vec3(0.95047, 1.0, 1.08883);\n" +
            " \n" +
            " highp float lookup(highp float value)\n" +
            " {\n" +
            "   return (clamp(value, 0.0, 1.0) * 255.0 + 0.5) / 256.0;\n" +
            " }\n" +
            " highp float labF(highp float t)\n" +
            " {\n" +
            "   return t > 0.008856 ? pow(t, 1.0 / 3.0) : 7.787 * t + 16.0 / 116.0;\n" +
            " }\n" +
            " highp float labInv(highp float t)\n" +
            " {\n" +
            "   highp float t3 = t * t * t;\n" +
            "   return t3 > 0.008856 ? t3 : (t - 16.0 / 116.0) / 7.787;\n" +
            " }\n" +
            " \n" +
            " void main()\n" +
            " {\n" +
            "   highp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "   highp vec3 rgb = pow(color.rgb, vec3(2.2));\n" +
            "   highp vec3 xyz = vec3(dot(rgb, vec3(0.4124, 0.3576, 0.1805)),\n" +
            "                         dot(rgb, vec3(0.2126, 0.7152, 0.0722)),\n" +
            "                         dot(rgb, vec3(0.0193, 0.1192, 0.9505))) / white;\n" +
            "   highp float fx = labF(xyz.x);\n" +
            "   highp float fy = labF(xyz.y);\n" +
            "   highp float fz = labF(xyz.z);\n" +
            "   highp float a = 500.0 * (fx - fy);\n" +
            "   highp float b = 200.0 * (fy - fz);\n" +
            "   highp float h = fract(atan(b, a) / 6.2831853 + 1.0);\n" +
            "   highp float c = length(vec2(a, b)) / 150.0;\n" +
            "   highp float l = (116.0 * fy - 16.0) / 100.0;\n" +
            "   h = texture2D(inputImageTexture0, vec2(lookup(h), 0.5)).r;\n" +
            "   c = texture2D(inputImageTexture0, vec2(lookup(c), 0.5)).g * 150.0;\n" +
            "   l = texture2D(inputImageTexture0, vec2(lookup(l), 0.5)).b * 100.0;\n" +
            "   fy = (l + 16.0) / 116.0;\n" +
            "   fx = fy + c * cos(h * 6.2831853) / 500.0;\n" +
            "   fz = fy - c * sin(h * 6.2831853) / 200.0;\n" +
            "   xyz = vec3(labInv(fx), labInv(fy), labInv(fz)) * white;\n" +
            "   rgb = vec3(dot(xyz, vec3(3.2406, -1.5372, -0.4986)),\n" +
            "              dot(xyz, vec3(-0.9689, 1.8758, 0.0415)),\n" +
            "              dot(xyz, vec3(0.0557, -0.2040, 1.0570)));\n" +
            "   gl_FragColor = vec4(pow(clamp(rgb, 0.0, 1.0), vec3(1.0 / 2.2)), color.a);\n" +
            " }";

    public GPUImageHCLToneCurveFilter() {
        super(HCL_TONE_CURVE_FRAGMENT_SHADER, 0);
    }

    /**
     * Takes the four curves of a .acv file (composite, red, green, blue); an unreadable file
     * leaves the curves as they were.
     */
    public void setFromCurveFileInputStream(InputStream input) {
        try {
            List<ArrayList<PointF>> curves = ToneCurveFilter.readCurveFile(input);
            rgbComposite = curves.get(0);
            red = curves.get(1);
            green = curves.get(2);
            blue = curves.get(3);
            updateCurves();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
