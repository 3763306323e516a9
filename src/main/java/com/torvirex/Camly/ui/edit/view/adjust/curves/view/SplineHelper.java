/*
 * Copies the control points' x and y into parallel arrays and rebuilds a CubicSplineFast from them
 * on every updatePoints call. Until the first update, interpolate returns 0.
 */
package com.torvirex.Camly.ui.edit.view.adjust.curves.view;

import java.util.List;

public class SplineHelper {
    private CubicSplineFast spline;

    public float interpolate(float x){
        return spline == null ? 0f : (float) spline.interpolate(x);
    }

    public void updatePoints(List<CurvePoint> points){
        double x[] = new double[points.size()];
        double y[] = new double[points.size()];
        for (int i=0;i<points.size();i++){
            CurvePoint point = points.get(i);
            x[i] = point.x;
            y[i] = point.y;
        }
        spline = new CubicSplineFast( x, y);
    }
}
