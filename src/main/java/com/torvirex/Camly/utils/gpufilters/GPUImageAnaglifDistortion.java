/*
 * A GPUImage filter that keeps four shader parameters in fields: the band bounds, the shift and
 * ortogonalCenter. It copies each one into the uniform of the same name in the fragment shader it
 * is given. onInit looks up the uniform locations, then onInitialized sends the stored values, so
 * values set before the program exists still reach the shader. After that, each setter updates its
 * field and its uniform together.
 */
package com.torvirex.Camly.utils.gpufilters;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class GPUImageAnaglifDistortion extends GPUImageFilter {


    private float ortogonalCenter;
    private int ortogonalCenterLocation;

    private float areaFrom;
    private float areaTo;
    private int areaFromLocation;
    private int areaToLocation;

    private float mShift;
    private int mShiftLocation;

    /**
     * filtering is the fragment shader source; shift starts at 0, so nothing is displaced until
     * setShift is called.
     */
    public GPUImageAnaglifDistortion(float areaFrom, float areaTo, String filtering) {
        super(NO_FILTER_VERTEX_SHADER, filtering);
        this.areaFrom = areaFrom;
        this.areaTo = areaTo;
        this.mShift = 0f;
    }

    public GPUImageAnaglifDistortion(String filtering) {
        this(0.25f, 0.75f, filtering);
    }


    @Override
    public void onInit() {
        super.onInit();
        areaFromLocation = GLES20.glGetUniformLocation(getProgram(), "areaFrom");
        areaToLocation = GLES20.glGetUniformLocation(getProgram(), "areaTo");
        mShiftLocation = GLES20.glGetUniformLocation(getProgram(), "shift");
        ortogonalCenterLocation = GLES20.glGetUniformLocation(getProgram(), "ortogonalCenter");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setArea(areaFrom, areaTo);
        setShift(mShift);

        this.setOrtogonalCenter(ortogonalCenter);

    }

    /**
     * Order is areaFrom, areaTo, shift, ortogonalCenter.
     */
    public float[] getPosition() {
        float[] pos = new float[4];
        pos[0] = this.areaFrom;
        pos[1] = this.areaTo;
        pos[2] = this.mShift;
        pos[3] = this.ortogonalCenter;
        return pos;
    }

    /**
     * Orders the bounds so areaFrom <= areaTo, since the shader tests x against that range and
     * divides by areaTo - areaFrom; setArea(0.8, 0.2) stores 0.2 and 0.8.
     */
    public void setArea(float start, float end) {
        if (start > end) {
            float tmp = start;
            start = end;
            end = tmp;
        }

        this.areaFrom = start;
        this.areaTo = end;
        setFloat(areaFromLocation, areaFrom);
        setFloat(areaToLocation, areaTo);
    }

    public void setOrtogonalCenter(float value) {
        this.ortogonalCenter = value;
        setFloat(ortogonalCenterLocation, ortogonalCenter);
    }

    public void setShift(float shift) {
        this.mShift = shift;
        setFloat(mShiftLocation, mShift);
    }

    /**
     * Negates shift, which reverses the direction in which the shader moves the green and blue
     * samples.
     */
    public void changeShift() {
        this.mShift = -this.mShift;
        setFloat(mShiftLocation, mShift);
    }

    public void changeOrtogonal() {
        this.ortogonalCenter = -this.ortogonalCenter;
        setFloat(ortogonalCenterLocation, ortogonalCenter);
    }
}
