/*
 * Remaps texture coordinates through a 3x3 android.graphics.Matrix so the image can be skewed,
 * scaled or shifted on the GPU. setMatrix stores the matrix and uploads its nine values, and
 * onInitialized repeats that once onInit has found the uniform.
 */
package com.torvirex.Camly.utils.gpufilters;

import android.graphics.Matrix;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class GPUImageSkewFilter extends GPUImageFilter {

    /**
     * getValues lists the values row by row, GL reads them column by column, and the shader puts
     * the vector on the left. The two transposes cancel, so (x, y, 1) is mapped by the Matrix as
     * written, from output to source position in 0 to 1 units. Only x and y of the result are
     * used.
     */
    public static final String SWIRL_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform highp mat3 matrix;\n" +
            "void main(){\n"+
            "highp vec2 textureCoordinateToUse = textureCoordinate;\n"+
            "highp vec3 textureCoordinateToUse2 = vec3(textureCoordinate.x,textureCoordinate.y,1.0);\n" +
            "highp vec3 textureCoordinateToUse3 = textureCoordinateToUse2*matrix;\n"+
            "gl_FragColor = texture2D(inputImageTexture, textureCoordinateToUse3.xy );\n" +
            "}\n";

    private int mMatrixLocation;
    private Matrix mMatrix = new Matrix();

    public GPUImageSkewFilter() {
        super(NO_FILTER_VERTEX_SHADER, SWIRL_FRAGMENT_SHADER);
        mMatrix = new Matrix();
    }

    public float[] getMatrixValues(){
        float matrixKoef[] = new float[9];
        mMatrix.getValues(matrixKoef);
        return matrixKoef;
    }

    @Override
    public void onInit() {
        super.onInit();
        mMatrixLocation = GLES20.glGetUniformLocation(getProgram(), "matrix");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setMatrix(mMatrix);
    }

    /**
     * Keeps the caller's Matrix itself, and its values are copied at this call, so later edits
     * reach the shader only through another setMatrix or onInitialized.
     */
    public void setMatrix(final Matrix mtrx){
        mMatrix = mtrx;
        setUniformMatrix3f(mMatrixLocation, getMatrixValues());
    }
}
