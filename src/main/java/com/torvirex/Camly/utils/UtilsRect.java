package com.torvirex.Camly.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.Arrays;

/**
 * Geometry of the edit history's crop data: four corners in the order top-left, top-right,
 * bottom-right, bottom-left, in units of the source image (the whole image is the unit square
 * from createStartRect10; a crop may be rotated, skewed or reach outside the image).
 */
public class UtilsRect {

    /** The whole image: (0,0), (1,0), (1,1), (0,1). */
    public static PointF[] createStartRect10() {
        return rectToPoints(new RectF(0, 0, 1, 1));
    }

    public static PointF[] rectToPoints(RectF rect) {
        return new PointF[]{
                new PointF(rect.left, rect.top),
                new PointF(rect.right, rect.top),
                new PointF(rect.right, rect.bottom),
                new PointF(rect.left, rect.bottom)};
    }

    public static PointF[] clonePoints(PointF[] points) {
        if (points == null) return null;
        PointF[] result = new PointF[points.length];
        for (int i = 0; i < points.length; i++) {
            result[i] = points[i] == null ? null : new PointF(points[i].x, points[i].y);
        }
        return result;
    }

    /** New points: each point mapped through the matrix. */
    public static PointF[] applayMatrixToPoints(PointF[] points, Matrix matrix) {
        float[] values = toArray(points);
        matrix.mapPoints(values);
        return toPoints(values);
    }

    /** The matrix taking src[i] to dst[i] (up to four pairs: a perspective map for four). */
    public static Matrix getMatrixPolyToPoly(PointF[] src, PointF[] dst) {
        Matrix matrix = new Matrix();
        int count = Math.min(4, Math.min(src.length, dst.length));
        matrix.setPolyToPoly(toArray(src), 0, toArray(dst), 0, count);
        return matrix;
    }

    public static double distance(PointF a, PointF b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }

    /** The bounding rectangle of the points. */
    public static RectF getExternalRect(PointF[] points) {
        RectF rect = new RectF(points[0].x, points[0].y, points[0].x, points[0].y);
        for (PointF point : points) {
            rect.union(point.x, point.y);
        }
        return rect;
    }

    /** Crop data in pixels of a width x height image. */
    public static PointF[] getScaled(PointF[] cropData, int width, int height) {
        return scaled(cropData, width, height);
    }

    /**
     * Maps a width x height image onto the cropped picture: corner 0 of the crop goes to (0,0),
     * corner 1 along the top edge and corner 3 down the left edge, each edge keeping its length.
     */
    public static Matrix getMatrixForDraw(PointF[] cropData, double width, int height) {
        PointF[] points = scaled(cropData, width, height);
        RectF result = new RectF(0, 0, (float) distance(points[0], points[1]), (float) distance(points[0], points[3]));
        return getMatrixPolyToPoly(points, rectToPoints(result));
    }

    /**
     * The cropped picture of the bitmap (the bitmap itself when the crop is the whole image).
     * Parts of the crop outside the bitmap stay transparent.
     */
    public static Bitmap cropBitmap(PointF[] cropData, Bitmap bitmap) {
        if (Arrays.equals(cropData, createStartRect10())) {
            return bitmap;
        }
        PointF[] points = scaled(cropData, bitmap.getWidth(), bitmap.getHeight());
        int width = Math.max(1, (int) Math.round(distance(points[0], points[1])));
        int height = Math.max(1, (int) Math.round(distance(points[0], points[3])));
        Bitmap result = Bitmap.createBitmap(width, height,
                bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888);
        Matrix matrix = getMatrixPolyToPoly(points, rectToPoints(new RectF(0, 0, width, height)));
        new Canvas(result).drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        return result;
    }

    private static PointF[] scaled(PointF[] cropData, double width, double height) {
        PointF[] result = new PointF[cropData.length];
        for (int i = 0; i < cropData.length; i++) {
            result[i] = new PointF((float) (cropData[i].x * width), (float) (cropData[i].y * height));
        }
        return result;
    }

    private static float[] toArray(PointF[] points) {
        float[] values = new float[points.length * 2];
        for (int i = 0; i < points.length; i++) {
            values[2 * i] = points[i].x;
            values[2 * i + 1] = points[i].y;
        }
        return values;
    }

    private static PointF[] toPoints(float[] values) {
        PointF[] points = new PointF[values.length / 2];
        for (int i = 0; i < points.length; i++) {
            points[i] = new PointF(values[2 * i], values[2 * i + 1]);
        }
        return points;
    }
}
