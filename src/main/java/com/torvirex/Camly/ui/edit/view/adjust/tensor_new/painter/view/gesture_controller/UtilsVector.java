package com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.view.gesture_controller;

import com.torvirex.Camly.utils.Utils;

/**
 * 2D vector helpers: those of utils.Utils (vectorByDots, vectorLength, vectorNormal, vectorSum, ...) plus the two
 * below.
 */
public class UtilsVector extends Utils {

    /** The vector turned by 90 degrees. */
    public static double[] vectorOrthogonal(double[] a) {
        return new double[]{-a[1], a[0]};
    }

    /** Foot of the perpendicular from (px, py) onto the line through (x1, y1) and (x2, y2). */
    public static double[] normalToLineFromPoint(double x1, double y1, double x2, double y2, double px, double py) {
        double dx = x2 - x1, dy = y2 - y1;
        double t = ((px - x1) * dx + (py - y1) * dy) / (dx * dx + dy * dy);
        return new double[]{x1 + t * dx, y1 + t * dy};
    }
}
