/*
 * Applies a skew or perspective matrix to a bitmap. setResultMatrix stores the view matrix scaled
 * down by the view's bitmap rect, as nine floats. applyWithOOM rebuilds that matrix scaled up to
 * the real bitmap size and draws the image into bitmapRect on a white background. from and to, set
 * by setTransformRotation, serve only applyTransform.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.torvirex.Camly.utils.UtilsRect;

public class SkewAction extends BaseAction {
    private PointF[] from = new PointF[4];
    private PointF[] to = new PointF[4];

    /**
     * Transient, so it is lost on serialization; matrixValues holds the same numbers and is what
     * applyWithOOM reads.
     */
    private transient Matrix matrix = new Matrix();
    private float[] matrixValues = new float[9];
    private RectF bitmapRect = new RectF(0, 0, 1, 1);

    @Override
    public PointF[] applyTransform(PointF[] fromTo) {
        Matrix matrix = UtilsRect.getMatrixPolyToPoly(from, fromTo);
        PointF[] output = UtilsRect.applayMatrixToPoints(to, matrix);
        return UtilsRect.clonePoints(output);
    }

    public void setResultMatrix(Matrix matrix, RectF bitmapRect) {
        // The copy leaves the caller's matrix unchanged; post-scaling by the reciprocal of the
        // rect size makes the stored mapping independent of display size.
        Matrix matrixCopy = new Matrix(matrix);
        matrixCopy.postScale(
                1f / bitmapRect.width(),
                1f / bitmapRect.height());
        float[] matrixValues = new float[9];
        matrixCopy.getValues(matrixValues);

        this.matrix = matrixCopy;
        this.matrixValues = matrixValues;
        this.bitmapRect = bitmapRect;
    }

    public void setTransformRotation(Matrix matrix, RectF bitmapRect) {
        from = UtilsRect.rectToPoints(bitmapRect);
        to = UtilsRect.applayMatrixToPoints(from, matrix);
    }

    @Override
    protected Bitmap applyWithOOM(Bitmap originalBitmap) throws OutOfMemoryError {
        Bitmap bitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);

        // Covers the copied pixels so areas the transformed image leaves uncovered end up white.
        canvas.drawColor(Color.WHITE);

        Matrix matrix = new Matrix();
        matrix.setValues(matrixValues);
        // Undoes the earlier normalization at the real size: with a 1000-wide rect and a 2000-wide
        // bitmap, the x factor is 1/1000 then 2000, a net 2.
        matrix.postScale(originalBitmap.getWidth(), originalBitmap.getHeight());

        canvas.concat(matrix);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        Rect src = new Rect(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight());
        // The whole source is drawn into bitmapRect, in the coordinates the matrix was saved in.
        canvas.drawBitmap(originalBitmap, src, bitmapRect, paint);

        return bitmap;
    }
}
