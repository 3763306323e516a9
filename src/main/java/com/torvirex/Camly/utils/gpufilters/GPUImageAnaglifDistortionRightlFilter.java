/*
 * Supplies a mirrored variant of the left filter's band shader, with the same band test, wrap and
 * channel inversion. Here the per-pixel shift grows with distance from 1-(ortogonalCenter-0.5)*2
 * instead of shrinking with it. Both constructors pass band limits and this shader to the
 * GPUImageAnaglifDistortion base constructor. Outside areaFrom..areaTo, fragments are copied.
 * Inside the band, red is sampled in place, green one shiftValue to the right and blue two.
 */
package com.torvirex.Camly.utils.gpufilters;

public class GPUImageAnaglifDistortionRightlFilter extends GPUImageAnaglifDistortion {

    /**
     * Uses 0 and 0 as the band limits, which leaves only fragments at y exactly 0 inside the band;
     * every other fragment takes the early pass-through return.
     */
    public GPUImageAnaglifDistortionRightlFilter() {
        super(0, 0, ANAGLIF_FRAGMENT_SHADER);
    }

    /**
     * The band is areaFrom..areaTo in texture y, and sinValue divides by their difference. At
     * either limit sinValue is 0, so the band edges carry no shift.
     */
    public GPUImageAnaglifDistortionRightlFilter(float areaFrom, float areaTo) {
        super(areaFrom, areaTo, ANAGLIF_FRAGMENT_SHADER);
    }

    /**
     * Example: ortogonalCenter 0.75 puts the zero-shift column at 1-(0.25)*2 = 0.5. For x 0.9 at
     * mid-band with shift 0.1, shiftValue is 0.4*1*0.1*4 = 0.16. Green then reads x 1.06, which
     * wraps to 0.06 with green inverted, and blue reads 1.22, which wraps to 0.22 with blue
     * inverted. Because of the abs, shiftValue stays non-negative for a positive shift, so only a
     * negative shift reaches the below-zero wrap branches.
     */
    public static final String ANAGLIF_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform highp float areaFrom;\n" +
            "uniform highp float areaTo;\n" +
            "uniform highp float ortogonalCenter;\n" +
            "uniform highp float shift;\n" +
            "void main()\n" +
            "{\n" +
            "if (textureCoordinate.y<areaFrom||textureCoordinate.y>areaTo){" +
                "highp vec3 finalSphereColor = texture2D(inputImageTexture, textureCoordinate).rgb;" +
                "gl_FragColor = vec4(finalSphereColor, 1.0) ;" +
                "return;" +
            "}" +
            "highp vec2 textureCoordinateToUseR = textureCoordinate;\n" +
            "highp vec2 textureCoordinateToUseG = textureCoordinate;\n" +
            "highp vec2 textureCoordinateToUseB = textureCoordinate;\n" +
            " highp float sinValue =  sin((textureCoordinateToUseR.y-areaFrom)*3.14/(areaTo-areaFrom)); " +
            "highp float shiftValue =  abs(textureCoordinateToUseG.x-(1.0-(ortogonalCenter-0.5)*2.0))*sinValue*sinValue*sinValue*shift*4.0;" +
            "" +
            "textureCoordinateToUseG.x+= shiftValue*1.0;\n" +
            "textureCoordinateToUseB.x+= shiftValue*2.0;\n" +
            "highp vec3 finalSphereColorG; " +
            "if (textureCoordinateToUseG.x>1.0){" +
                "textureCoordinateToUseG.x=textureCoordinateToUseG.x-1.0;" +
                "finalSphereColorG = texture2D(inputImageTexture, textureCoordinateToUseG).rgb;" +
                "finalSphereColorG.g = 1.0-finalSphereColorG.g; " +
            "}else{" +
                "finalSphereColorG = texture2D(inputImageTexture, textureCoordinateToUseG).rgb;" +
            "}" +
            "highp vec3 finalSphereColorB; " +
            "if (textureCoordinateToUseB.x>1.0){" +
                "textureCoordinateToUseB.x=textureCoordinateToUseB.x-1.0;" +
                "finalSphereColorB = texture2D(inputImageTexture, textureCoordinateToUseB).rgb;" +
                "finalSphereColorB.b = 1.0-finalSphereColorB.b; " +
            "}else{" +
                "finalSphereColorB = texture2D(inputImageTexture, textureCoordinateToUseB).rgb;" +
            "} " +
            "if (textureCoordinateToUseG.x<0.0){" +
                "textureCoordinateToUseG.x=textureCoordinateToUseG.x+1.0;" +
                "finalSphereColorG = texture2D(inputImageTexture, textureCoordinateToUseG).rgb;" +
                "finalSphereColorG.g = 1.0-finalSphereColorG.g; " +
            "} " +
            "if (textureCoordinateToUseB.x<0.0){" +
                "textureCoordinateToUseB.x=textureCoordinateToUseB.x+1.0;" +
                "finalSphereColorB = texture2D(inputImageTexture, textureCoordinateToUseB).rgb;" +
                "finalSphereColorB.b = 1.0-finalSphereColorB.b; " +
            "}" +
                "highp vec3 finalSphereColorR = texture2D(inputImageTexture, textureCoordinateToUseR).rgb;\n" +
            "gl_FragColor = vec4(finalSphereColorR.r,finalSphereColorG.g,finalSphereColorB.b, 1.0) ;\n" +
            "}\n";
}
