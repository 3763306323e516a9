package com.torvirex.Camly.utils.gpufilters;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Tone curves for the curve filters: control points in 0..1 become 256-step curves through a
 * natural cubic spline, and three channel curves (each followed by the composite curve) become a
 * 256x1 lookup bitmap whose red, green and blue hold the three curves.
 */
public final class ToneCurveLut {

    private ToneCurveLut() {
    }

    /**
     * 256 values in 0..1. Fewer than two points give the identity; outside the first and last
     * point the curve is flat. Example: points (0,0),(0.5,0.75),(1,1) lift mid grey to 0.75.
     */
    public static float[] curve(PointF[] points) {
        float[] curve = new float[256];
        if (points == null || points.length < 2) {
            for (int i = 0; i < 256; i++) {
                curve[i] = i / 255f;
            }
            return curve;
        }
        PointF[] p = points.clone();
        Arrays.sort(p, new Comparator<PointF>() {
            @Override
            public int compare(PointF a, PointF b) {
                return Float.compare(a.x, b.x);
            }
        });
        int n = p.length;
        // Second derivatives of the natural spline (zero at both ends), by the tridiagonal sweep.
        double[] second = new double[n];
        double[] u = new double[n];
        for (int i = 1; i < n - 1; i++) {
            double sig = (p[i].x - p[i - 1].x) / (double) (p[i + 1].x - p[i - 1].x);
            double q = sig * second[i - 1] + 2.0;
            second[i] = (sig - 1.0) / q;
            double slope = (p[i + 1].y - p[i].y) / (double) (p[i + 1].x - p[i].x)
                    - (p[i].y - p[i - 1].y) / (double) (p[i].x - p[i - 1].x);
            u[i] = (6.0 * slope / (p[i + 1].x - p[i - 1].x) - sig * u[i - 1]) / q;
        }
        second[n - 1] = 0;
        for (int k = n - 2; k >= 0; k--) {
            second[k] = second[k] * second[k + 1] + u[k];
        }
        int segment = 0;
        for (int i = 0; i < 256; i++) {
            float x = i / 255f;
            double y;
            if (x <= p[0].x) {
                y = p[0].y;
            } else if (x >= p[n - 1].x) {
                y = p[n - 1].y;
            } else {
                while (x > p[segment + 1].x) {
                    segment++;
                }
                double h = p[segment + 1].x - p[segment].x;
                if (h <= 0) {
                    y = p[segment + 1].y;
                } else {
                    double a = (p[segment + 1].x - x) / h;
                    double b = (x - p[segment].x) / h;
                    y = a * p[segment].y + b * p[segment + 1].y
                            + ((a * a * a - a) * second[segment] + (b * b * b - b) * second[segment + 1]) * h * h / 6.0;
                }
            }
            curve[i] = (float) Math.min(1.0, Math.max(0.0, y));
        }
        return curve;
    }

    /**
     * Entry i holds first(i) followed by composite, per channel, at 0..255.
     */
    public static Bitmap lut(PointF[] composite, PointF[] first, PointF[] second, PointF[] third) {
        float[] all = curve(composite);
        float[] c1 = curve(first);
        float[] c2 = curve(second);
        float[] c3 = curve(third);
        int[] colors = new int[256];
        for (int i = 0; i < 256; i++) {
            colors[i] = Color.argb(255, step(all, c1[i]), step(all, c2[i]), step(all, c3[i]));
        }
        return Bitmap.createBitmap(colors, 256, 1, Bitmap.Config.ARGB_8888);
    }

    private static int step(float[] curve, float value) {
        return Math.round(curve[Math.round(value * 255f)] * 255f);
    }

    /**
     * Reads a Photoshop .acv curve file (big-endian shorts: version, curve count, then per curve a
     * point count and output/input pairs in 0..255): composite, red, green and blue, in 0..1.
     * Curves the file does not hold are null.
     */
    public static PointF[][] readAcv(InputStream input) throws IOException {
        DataInputStream in = new DataInputStream(input);
        in.readShort();
        int count = in.readShort();
        PointF[][] curves = new PointF[4][];
        for (int c = 0; c < count; c++) {
            int points = in.readShort();
            PointF[] curve = new PointF[points];
            for (int i = 0; i < points; i++) {
                float y = in.readShort() / 255f;
                float x = in.readShort() / 255f;
                curve[i] = new PointF(x, y);
            }
            if (c < curves.length) {
                curves[c] = curve;
            }
        }
        return curves;
    }
}
