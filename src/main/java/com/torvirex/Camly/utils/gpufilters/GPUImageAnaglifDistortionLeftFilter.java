/*
 * Defines a fragment shader that splits colour channels horizontally inside a horizontal band of
 * the image, and hands it with the band limits to the GPUImageAnaglifDistortion base constructor.
 * Fragments whose y lies outside areaFrom..areaTo are copied unchanged. Inside the band, red is
 * read in place, green is read one shiftValue to the right and blue two. The shift peaks at
 * mid-band and is strongest where x is near ortogonalCenter*2. A sample pushed past either edge
 * wraps around, and that sample's own channel is inverted.
 */
package com.torvirex.Camly.utils.gpufilters;

public class GPUImageAnaglifDistortionLeftFilter extends GPUImageAnaglifDistortion {

    /**
     * Passes 0 and 0 as the band limits, so the shader's range test keeps only fragments whose y
     * is exactly 0 and copies all others unchanged.
     */
    public GPUImageAnaglifDistortionLeftFilter() {
        super(0, 0, ANAGLIF_FRAGMENT_SHADER);
    }

    /**
     * areaFrom and areaTo are texture y coordinates in 0..1 that bound the distorted band; the
     * shader divides by areaTo minus areaFrom.
     */
    public GPUImageAnaglifDistortionLeftFilter(float areaFrom, float areaTo) {
        super(areaFrom, areaTo, ANAGLIF_FRAGMENT_SHADER);
    }

    /**
     * With ortogonalCenter 0.25, shift 0.1 and a fragment at mid-band (sinValue near 1) with x
     * 0.5, shiftValue is (1-|0.5-0.5|)*1*0.1*4 = 0.4. Green is then read at x 0.9, and blue at
     * 1.3, which wraps to 0.3 with blue inverted. Cubing sinValue takes the shift to zero at both
     * band edges, so the band has no hard seam. When |x - 2*ortogonalCenter| exceeds 1 the shift
     * turns negative and the below-zero wrap applies.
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
            "highp float shiftValue =  (1.0-(abs(textureCoordinateToUseG.x-(ortogonalCenter*2.0))))*sinValue*sinValue*sinValue*shift*4.0;" +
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
