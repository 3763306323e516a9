package com.torvirex.Camly.ui.edit.view.adjust.curves.view;

/**
 * Natural cubic spline through points given in ascending x (second derivative 0 at both ends).
 * Outside the points it continues the end pieces.
 */
public class CubicSplineFast {
    private final double[] x;
    private final double[] y;
    private final double[] d2;

    public CubicSplineFast(double[] x, double[] y) {
        int n = x.length;
        this.x = x.clone();
        this.y = y.clone();
        d2 = new double[n];
        if (n < 3) return;
        // Tridiagonal system for the second derivatives, solved by forward elimination and back substitution
        double[] u = new double[n];
        for (int i = 1; i < n - 1; i++) {
            double h0 = x[i] - x[i - 1], h1 = x[i + 1] - x[i];
            if (h0 <= 0 || h1 <= 0) continue;
            double sig = h0 / (h1 + h0);
            double p = sig * d2[i - 1] + 2.0;
            d2[i] = (sig - 1.0) / p;
            u[i] = (y[i + 1] - y[i]) / h1 - (y[i] - y[i - 1]) / h0;
            u[i] = (6.0 * u[i] / (h1 + h0) - sig * u[i - 1]) / p;
        }
        for (int k = n - 2; k >= 0; k--) {
            d2[k] = d2[k] * d2[k + 1] + u[k];
        }
    }

    public double interpolate(double xx) {
        int n = x.length;
        if (n == 0) return 0;
        if (n == 1) return y[0];
        int lo = 0, hi = n - 1;
        while (hi - lo > 1) {
            int k = (hi + lo) >> 1;
            if (x[k] > xx) hi = k; else lo = k;
        }
        double h = x[hi] - x[lo];
        if (h <= 0) return y[lo];
        double a = (x[hi] - xx) / h;
        double b = (xx - x[lo]) / h;
        return a * y[lo] + b * y[hi] + ((a * a * a - a) * d2[lo] + (b * b * b - b) * d2[hi]) * (h * h) / 6.0;
    }
}
