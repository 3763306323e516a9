/*
 * A mutable control point in the curve's unit coordinates, with a package-private selection flag.
 * distanceTo returns plain Euclidean distance, and getPoint builds a new PointF on every call.
 */
package com.torvirex.Camly.ui.edit.view.adjust.curves.view;

import android.graphics.PointF;

public class CurvePoint {
    public float x;
    public float y;
    boolean isSelected;

    public CurvePoint() {

    }

    public CurvePoint( float x, float y, boolean isSelected ) {
        this.x = x;
        this.y = y;
        this.isSelected = isSelected;
    }

    public double distanceTo( float x1, float y1 ) {
        return Math.sqrt(( x - x1 ) * ( x - x1 ) + ( y - y1 ) * ( y - y1 ));
    }

    public PointF getPoint(){
        return new PointF(x, y);
    }
}
