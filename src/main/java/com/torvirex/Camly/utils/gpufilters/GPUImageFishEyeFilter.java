package com.torvirex.Camly.utils.gpufilters;

import jp.co.cyberagent.android.gpuimage.GPUImageSphereRefractionFilter;

/**
 * Fish eye: a centred refracting sphere whose refractive index is the force and whose radius
 * follows it by the same table as com.tormeren.FishEyeDistortion (the RenderScript path), so
 * index 1.0 gives radius 0.5 and index 0 the full 1.0.
 */
public class GPUImageFishEyeFilter extends GPUImageSphereRefractionFilter {

    private static final float[] RADIUS = {0.50f, 0.50f, 0.50f, 0.50f, 0.51f, 0.52f, 0.53f, 0.55f, 0.56f, 0.57f, 0.60f,
            0.63f, 0.66f, 0.69f, 0.73f, 0.77f, 0.81f, 0.85f, 0.89f, 0.93f, 0.97f, 1.00f};
    private static final float[] INDEX = {1.00f, 0.94f, 0.90f, 0.83f, 0.77f, 0.72f, 0.69f, 0.65f, 0.63f, 0.60f, 0.55f,
            0.50f, 0.45f, 0.40f, 0.35f, 0.30f, 0.25f, 0.20f, 0.15f, 0.10f, 0.05f, 0.00f};

    public void setForce(float force) {
        setRefractiveIndex(force);
        // The index table descends; the radius is interpolated between its neighbours.
        float radius = RADIUS[RADIUS.length - 1];
        for (int i = 0; i < INDEX.length - 1; i++) {
            if (force <= INDEX[i] && force >= INDEX[i + 1]) {
                float t = (force - INDEX[i + 1]) / (INDEX[i] - INDEX[i + 1]);
                radius = RADIUS[i + 1] + (RADIUS[i] - RADIUS[i + 1]) * t;
                break;
            }
        }
        setRadius(radius);
    }
}
