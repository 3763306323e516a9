/*
 * Records a fixed geometric change (a matrix, a rect-to-rect mapping, or a quarter-turn rotation)
 * as two four-point sets: from, the corners of the source area, and to, where those corners go.
 * Each setter overwrites both sets, so only the last call counts. applyTransform replays the
 * change in the caller's frame, while applyWithOOM maps to into the start-point frame and crops
 * the bitmap to that quadrilateral.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.torvirex.Camly.utils.UtilsRect;

public class PresetTransformAction extends BaseAction {
    private PointF[] from = new PointF[4];
    private PointF[] to = new PointF[4];

    /**
     * Shifts the four corner points cyclically by one position.
     */
    private void rotatePoints90(PointF[] fromTo) {
        // After one call, index 0 holds the old corner 3 and each other index the corner before
        // it; the turning sense follows the corner order rectToPoints returns.
        PointF tmp = fromTo[3];
        fromTo[3] = fromTo[2];
        fromTo[2] = fromTo[1];
        fromTo[1] = fromTo[0];
        fromTo[0] = tmp;
    }

    public void setMatrix(Matrix matrix, RectF bitmapProportion) {
        from = UtilsRect.rectToPoints(bitmapProportion);
        to = UtilsRect.applayMatrixToPoints(from, matrix);
    }

    public void setRectToRect(RectF fromBitmapProportion, RectF destBitmapProportion) {
        from = UtilsRect.rectToPoints(fromBitmapProportion);
        to = UtilsRect.rectToPoints(destBitmapProportion);
    }

    public void setRotate90(RectF bitmapProportion) {
        from = UtilsRect.rectToPoints(bitmapProportion);
        to = UtilsRect.rectToPoints(bitmapProportion);
        rotatePoints90(to);
    }

    public void setRotate180(RectF bitmapProportion) {
        from = UtilsRect.rectToPoints(bitmapProportion);
        to = UtilsRect.rectToPoints(bitmapProportion);
        // Two shifts place each corner on the opposite one.
        rotatePoints90(to);
        rotatePoints90(to);
    }

    public void setRotate270(RectF bitmapProportion) {
        from = UtilsRect.rectToPoints(bitmapProportion);
        to = UtilsRect.rectToPoints(bitmapProportion);
        // Three single shifts equal one shift in the other direction.
        rotatePoints90(to);
        rotatePoints90(to);
        rotatePoints90(to);
    }

    @Override
    public PointF[] applyTransform(PointF[] fromTo) {
        PointF[] input = from;

        // This matrix maps from onto the caller's fromTo points; applying it to to yields the
        // destination corners in that frame, returned as a clone.
        Matrix matrix = UtilsRect.getMatrixPolyToPoly(input, fromTo);
        PointF[] output = UtilsRect.applayMatrixToPoints(to, matrix);
        return UtilsRect.clonePoints(output);
    }

    @Override
    protected Bitmap applyWithOOM(Bitmap src) throws OutOfMemoryError {
        PointF[] output = UtilsRect.createStartRect10();
        // from is mapped onto the start points so that to is expressed in the same frame
        // cropBitmap receives.
        Matrix matrix = UtilsRect.getMatrixPolyToPoly(from, output);

        PointF[] startPoints = UtilsRect.applayMatrixToPoints(to, matrix);
        return UtilsRect.cropBitmap(startPoints, src);
    }

}
