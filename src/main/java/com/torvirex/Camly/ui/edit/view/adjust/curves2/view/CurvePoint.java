/*
 * Mutable control point in unit-square coordinates with a package-visible selection flag that
 * CurveDrawer.drawPoints reads and CurveModel clears.
 */
package com.torvirex.Camly.ui.edit.view.adjust.curves2.view;

import android.graphics.PointF;

public class CurvePoint {

    public float x;
    public float y;
    boolean isSelected;

    public CurvePoint() {
    }

    public CurvePoint(float x, float y, boolean isSelected) {
        this.x = x;
        this.y = y;
        this.isSelected = isSelected;
    }

    /**
     * Euclidean distance, e.g. from 0,0 to 0.3,0.4 it is 0.5.
     */
    public double distanceTo(float ix, float iy) {
        return Math.sqrt((x - ix) * (x - ix) + (y - iy) * (y - iy));
    }

    /**
     * Returns a new PointF on each call, so changing it leaves this point unchanged.
     */
    public PointF getPoint() {
        return new PointF(x, y);
    }

}
