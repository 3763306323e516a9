/*
 * Wraps a CubicSplineFast built from curve points and evaluates it as float; interpolate returns 0
 * for every x until updatePoints has been called, and points enter the spline in list order.
 */
package com.torvirex.Camly.ui.edit.view.adjust.curves2.view;

import java.util.List;

public class SplineHelper {

    private CubicSplineFast spline;

    public float interpolate(float x) {
        if (spline != null) {
            return (float) spline.interpolate(x);
        }
        return 0f;
    }

    public void updatePoints(List<CurvePoint> points) {
        double[] x = new double[points.size()];
        double[] y = new double[points.size()];
        for (int i = 0; i < points.size(); i++) {
            CurvePoint point = points.get(i);
            x[i] = point.x;
            y[i] = point.y;
        }
        spline = new CubicSplineFast(x, y);
    }
}
