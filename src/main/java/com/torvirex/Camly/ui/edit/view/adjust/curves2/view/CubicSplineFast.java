package com.torvirex.Camly.ui.edit.view.adjust.curves2.view;

/**
 * The sectioned curve editor's spline: the same natural cubic spline as the single-curve editor's.
 */
public class CubicSplineFast extends com.torvirex.Camly.ui.edit.view.adjust.curves.view.CubicSplineFast {
    public CubicSplineFast(double[] x, double[] y) {
        super(x, y);
    }
}
