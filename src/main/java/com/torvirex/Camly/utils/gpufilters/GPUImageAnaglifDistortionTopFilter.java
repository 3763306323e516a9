/*
 * Builds a filter whose fragment shader splits colour channels inside a vertical band of the
 * image, and hands that shader to GPUImageAnaglifDistortion with the band's bounds. Pixels with x
 * outside areaFrom..areaTo are drawn unchanged. Inside the band, red is sampled at the pixel
 * itself, while green and blue are sampled further down by an offset that peaks mid-band and fades
 * to near zero at both edges. Blue always moves twice as far as green. The constructors only
 * choose the bounds and pass them on with the shader text.
 */
package com.torvirex.Camly.utils.gpufilters;

public class GPUImageAnaglifDistortionTopFilter extends GPUImageAnaglifDistortion {

    /**
     * Offset is (1 - |y - 2*ortogonalCenter|) * sin^3 * shift * 4, where sin runs from 0 at
     * areaFrom to about 1 mid-band. Example: x mid-band, y equal to 2*ortogonalCenter and shift
     * 0.05 give an offset of 0.2, so green moves by 0.2 and blue by 0.4. A shifted coordinate that
     * leaves 0..1 wraps by one, and only that channel is then inverted.
     */
    public static final String ANAGLIF_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform highp float areaFrom;\n"+
            "uniform highp float areaTo;\n"+
            "uniform highp float ortogonalCenter;\n"+
            "uniform highp float shift;\n"+
            "void main()\n" +
            "{\n" +
            "if (textureCoordinate.x<areaFrom||textureCoordinate.x>areaTo){" +
                "highp vec3 finalSphereColor = texture2D(inputImageTexture, textureCoordinate).rgb;" +
                "gl_FragColor = vec4(finalSphereColor, 1.0) ;" +
                "return;" +
            "}" +
            "highp vec2 textureCoordinateToUseR = textureCoordinate;\n" +
            "highp vec2 textureCoordinateToUseG = textureCoordinate;\n"+
            "highp vec2 textureCoordinateToUseB = textureCoordinate;\n" +
            " highp float sinValue =  sin((textureCoordinateToUseR.x-areaFrom)*3.14/(areaTo-areaFrom)); " +
            "highp float shiftValue =  (1.0-(abs(textureCoordinateToUseG.y-(ortogonalCenter*2.0))))*sinValue*sinValue*sinValue*shift*4.0;" +
            "textureCoordinateToUseG.y+= shiftValue*1.0;\n"+
            "textureCoordinateToUseB.y+= shiftValue*2.0;\n"+
            "highp vec3 finalSphereColorG; " +
                "if (textureCoordinateToUseG.y<0.0){" +
                    "textureCoordinateToUseG.y=textureCoordinateToUseG.y+1.0;" +
                    "finalSphereColorG = texture2D(inputImageTexture, textureCoordinateToUseG).rgb;" +
                    "finalSphereColorG.g = 1.0-finalSphereColorG.g; " +
                "}else{" +
                    "finalSphereColorG = texture2D(inputImageTexture, textureCoordinateToUseG).rgb;" +
                "}"+
            "highp vec3 finalSphereColorB; " +
            "if (textureCoordinateToUseB.y<0.0){" +
                "textureCoordinateToUseB.y=textureCoordinateToUseB.y+1.0;" +
                "finalSphereColorB = texture2D(inputImageTexture, textureCoordinateToUseB).rgb;" +
                "finalSphereColorB.b = 1.0-finalSphereColorB.b; " +
                "}else{" +
                "finalSphereColorB = texture2D(inputImageTexture, textureCoordinateToUseB).rgb;" +
            "}"+
            " if (textureCoordinateToUseG.y>1.0){" +
                "textureCoordinateToUseG.y=textureCoordinateToUseG.y-1.0;" +
                "finalSphereColorG = texture2D(inputImageTexture, textureCoordinateToUseG).rgb;" +
                "finalSphereColorG.g = 1.0-finalSphereColorG.g; " +
            "}"+
            " if (textureCoordinateToUseB.y>1.0){" +
                "textureCoordinateToUseB.y=textureCoordinateToUseB.y-1.0;" +
                "finalSphereColorB = texture2D(inputImageTexture, textureCoordinateToUseB).rgb;" +
                "finalSphereColorB.b = 1.0-finalSphereColorB.b; " +
            "}"+
            "highp vec3 finalSphereColorR = texture2D(inputImageTexture, textureCoordinateToUseR).rgb;\n" +

            "gl_FragColor = vec4(finalSphereColorR.r,finalSphereColorG.g,finalSphereColorB.b, 1.0) ;\n" +
            "}\n";

    /**
     * With both bounds at 0, the shader's range test sends every pixel whose x is not exactly 0
     * down the unchanged path.
     */
    public GPUImageAnaglifDistortionTopFilter() {
        super(0.0f,0.0f,ANAGLIF_FRAGMENT_SHADER);
    }
    /**
     * The bounds are compared with textureCoordinate.x, so they are in normalized texture units
     * along x.
     */
    public GPUImageAnaglifDistortionTopFilter(final float areaFrom, final float areaTo) {
        super(areaFrom,areaTo,ANAGLIF_FRAGMENT_SHADER);
    }

}
