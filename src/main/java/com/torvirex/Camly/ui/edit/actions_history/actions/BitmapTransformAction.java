/*
 * Records a crop or rotation as two four-corner quads, from and to, which the setters build from
 * rectangles, a matrix or a corner rotation. applyTransform maps the to corners through the matrix
 * that carries from onto the given quad. applyWithOOM does the same with
 * UtilsRect.createStartRect10 as the target and crops the bitmap to the resulting corners.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.torvirex.Camly.utils.UtilsRect;

public class BitmapTransformAction extends BaseAction {
    /**
     * Both start with four null entries, so one of the setters must run before either transform
     * method uses them.
     */
    private PointF[] from = new PointF[4];
    private PointF[] to = new PointF[4];

    /**
     * Moves each corner one slot forward and the last one into the first, so [a, b, c, d] becomes
     * [d, a, b, c]; two calls give the 180 case and three the 270 case.
     */
    private void rotatePoints90(PointF[] points) {
        PointF tmp = points[3];
        points[3] = points[2];
        points[2] = points[1];
        points[1] = points[0];
        points[0] = tmp;
    }

    @Override
    public PointF[] applyTransform(PointF[] rect) {
        Matrix matrix = UtilsRect.getMatrixPolyToPoly(from, rect);
        PointF[] points = UtilsRect.applayMatrixToPoints(to, matrix);
        return UtilsRect.clonePoints(points);
    }

    @Override
    protected Bitmap applyWithOOM(Bitmap res) throws OutOfMemoryError {
        Matrix matrix = UtilsRect.getMatrixPolyToPoly(from, UtilsRect.createStartRect10());
        PointF[] points = UtilsRect.applayMatrixToPoints(to, matrix);
        return UtilsRect.cropBitmap(points, res);
    }

    /**
     * Keeps the given arrays as they are, without copying.
     */
    public void fromToPointsTransform(PointF[] from, PointF[] to){
        this.from = from;
        this.to = to;
    }

    public void setMatrix(Matrix matrix, RectF selectedTmpRect){
        from = UtilsRect.rectToPoints(selectedTmpRect);
        // to is the from corners moved by matrix.
        to = UtilsRect.applayMatrixToPoints(from, matrix);
    }

    public void setRectToRect(RectF start, RectF end){
        from = UtilsRect.rectToPoints(start);
        to = UtilsRect.rectToPoints(end);
    }

    public void setRotate180(RectF tmpSelectedRect){
        from = UtilsRect.rectToPoints(tmpSelectedRect);
        to = UtilsRect.rectToPoints(tmpSelectedRect);
        rotatePoints90(to);
        rotatePoints90(to);
    }

    public void setRotate270(RectF tmpSelectedRect) {
        from = UtilsRect.rectToPoints(tmpSelectedRect);
        to = UtilsRect.rectToPoints(tmpSelectedRect);
        rotatePoints90(to);
        rotatePoints90(to);
        rotatePoints90(to);
    }

    public void setRotate90(RectF tmpSelectedRect) {
        from = UtilsRect.rectToPoints(tmpSelectedRect);
        to = UtilsRect.rectToPoints(tmpSelectedRect);
        rotatePoints90(to);
    }
}
