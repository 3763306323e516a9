/*
 * Supplies an anaglyph-style fragment shader to the base distortion filter. Inside the vertical
 * band areaFrom <= x <= areaTo, red is read in place while green and blue are read from vertically
 * displaced positions. Pixels outside the band pass through unchanged. The displacement fades to
 * zero at the band edges through a cubed sine and grows with distance from a horizontal reference
 * line, y = 1 - (ortogonalCenter - 0.5) * 2.
 */
package com.torvirex.Camly.utils.gpufilters;

/**
 * The base class binds the areaFrom, areaTo, shift and ortogonalCenter uniforms that this shader
 * declares.
 */
public class GPUImageAnaglifDistortionBotomFilter extends GPUImageAnaglifDistortion {
    public GPUImageAnaglifDistortionBotomFilter(float areaFrom, float areaTo) {
        super(areaFrom, areaTo, ANAGLIF_FRAGMENT_SHADER);
    }

    /**
     * With both bounds at 0, the band is only the column x == 0 until setArea gives it a width.
     */
    public GPUImageAnaglifDistortionBotomFilter() {
        super(0f, 0f, ANAGLIF_FRAGMENT_SHADER);
    }

    /**
     * Worked example: with band 0.25..0.75, x = 0.5 gives sinValue = sin(0.25 * 3.14 / 0.5) ≈ 1.
     * ortogonalCenter 0.5 puts the reference line at y = 1.0, so at y = 0.5 with shift 0.1 the
     * offset is 0.5 * 1 * 0.1 * 4 = 0.2. Green is then sampled at y = 0.7, and blue, moved twice
     * as far, at y = 0.9. A green or blue sample pushed below 0 or above 1 is moved back by one
     * texture height, and its own channel is inverted as 1 - value.
     */
    public static final String ANAGLIF_FRAGMENT_SHADER =
            "varying highp vec2 textureCoordinate;\n" +

                    "uniform sampler2D inputImageTexture;\n" +
                    "uniform highp float areaFrom;\n" +
                    "uniform highp float areaTo;\n" +
                    "uniform highp float ortogonalCenter;\n" +
                    "uniform highp float shift;\n" +

                    "void main()\n" +
                    "{\n" +
                    "if (textureCoordinate.x<areaFrom||textureCoordinate.x>areaTo){" +
                    "highp vec3 finalSphereColor = texture2D(inputImageTexture, textureCoordinate).rgb;" +
                    "gl_FragColor = vec4(finalSphereColor, 1.0) ;" +
                    "return;" +
                    "}" +

                    "highp vec2 textureCoordinateToUseR = textureCoordinate;\n" +
                    "highp vec2 textureCoordinateToUseG = textureCoordinate;\n" +
                    "highp vec2 textureCoordinateToUseB = textureCoordinate;\n" +

                    " highp float sinValue =  sin((textureCoordinateToUseR.x-areaFrom)*3.14/(areaTo-areaFrom));" +
                    " highp float shiftValue =  (abs(textureCoordinateToUseG.y-(1.0-(ortogonalCenter-0.5)*2.0)))*sinValue*sinValue*sinValue*shift*4.0;" +

                    "textureCoordinateToUseG.y+= shiftValue*1.0;\n" +
                    "textureCoordinateToUseB.y+= shiftValue*2.0;\n" +

                    "highp vec3 finalSphereColorG;" +
                    " if (textureCoordinateToUseG.y<0.0){" +
                    "textureCoordinateToUseG.y=textureCoordinateToUseG.y+1.0;" +
                    "finalSphereColorG = texture2D(inputImageTexture, textureCoordinateToUseG).rgb;" +
                    "finalSphereColorG.g = 1.0-finalSphereColorG.g; " +
                    "}else{" +
                    "finalSphereColorG = texture2D(inputImageTexture, textureCoordinateToUseG).rgb;" +
                    "}" +

                    "highp vec3 finalSphereColorB;" +
                    " if (textureCoordinateToUseB.y<0.0){" +
                    "textureCoordinateToUseB.y=textureCoordinateToUseB.y+1.0;" +
                    "finalSphereColorB = texture2D(inputImageTexture, textureCoordinateToUseB).rgb;" +
                    "finalSphereColorB.b = 1.0-finalSphereColorB.b; " +
                    "}else{" +
                    "finalSphereColorB = texture2D(inputImageTexture, textureCoordinateToUseB).rgb;" +
                    "}" +

                    " if (textureCoordinateToUseG.y>1.0){" +
                    "textureCoordinateToUseG.y=textureCoordinateToUseG.y-1.0;" +
                    "finalSphereColorG = texture2D(inputImageTexture, textureCoordinateToUseG).rgb;" +
                    "finalSphereColorG.g = 1.0-finalSphereColorG.g; " +
                    "}" +

                    " if (textureCoordinateToUseB.y>1.0){" +
                    "textureCoordinateToUseB.y=textureCoordinateToUseB.y-1.0;" +
                    "finalSphereColorB = texture2D(inputImageTexture, textureCoordinateToUseB).rgb;" +
                    "finalSphereColorB.b = 1.0-finalSphereColorB.b; " +
                    "}" +


                    "highp vec3 finalSphereColorR = texture2D(inputImageTexture, textureCoordinateToUseR).rgb;\n" +

                    "gl_FragColor = vec4(finalSphereColorR.r,finalSphereColorG.g,finalSphereColorB.b, 1.0) ;\n" +
                    "}\n";


}
