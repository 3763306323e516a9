package com.torvirex.Camly.utils.gpufilters;

/**
 * Bulge with one force in -1..1, mapped as com.tormeren.BulgeDistortionFilter maps it for the
 * RenderScript path: a negative force pinches with scale force * 0.4 in radius 0.40, a positive
 * one bulges with scale force * 0.75 in radius 0.82.
 */
public class GPUImageBulgeDistortionFilter extends jp.co.cyberagent.android.gpuimage.GPUImageBulgeDistortionFilter {

    public void setForce(float force) {
        if (force < 0) {
            setScale(force * 0.4f);
            setRadius(0.40f);
        } else {
            setScale(force * 0.75f);
            setRadius(0.82f);
        }
    }
}
