/*
 * Holds a transform matrix that gestures edit in two spaces: rotation and scale go into the
 * matrix's source space about the centre of initialRect, and drags go into its output space,
 * multiplied by per-axis factors. The matrix, the pivot rectangle and the listener are stored as
 * given, by reference, and each can be replaced at any time.
 */
package com.torvirex.Camly.ui.edit.view.design.instasize.controller;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Applies drag, pinch and rotate gestures to a shared matrix. Every change is dropped while matrix
 * editing is disabled; each applied change is reported to the listener.
 */
public class MatrixController extends RotateController {
    public Matrix matrix = new Matrix();
    public RectF initialRect = new RectF();

    private boolean isMatrixEditEnable = true;

    private float scaleXTranslate = 1.0f;
    private float scaleYTranslate = 1.0f;

    public interface Listener {
        void update();
    }

    private Listener listener;

    public MatrixController(Context context) {
        super(context);
    }

    public float getScaleXTranslate() {
        return scaleXTranslate;
    }

    public float getScaleYTranslate() {
        return scaleYTranslate;
    }

    public boolean isMatrixEditEnable() {
        return isMatrixEditEnable;
    }

    @Override
    public void onRotation(double angle, Point p1, Point p2) {
        if (!isMatrixEditEnable) return;

        float[] res = new float[9];
        matrix.getValues(res);
        // When the x and y scales have opposite signs the image is mirrored, so the angle is
        // negated; the on-screen turn then follows the fingers.
        double correction = (res[Matrix.MSCALE_X] * res[Matrix.MSCALE_Y] < 0)? -1.0 : 1.0;
        double angleCorrected = angle * correction;
        // Pre-rotation uses source coordinates, so the pivot is initialRect's centre before the
        // matrix is applied.
        matrix.preRotate((float) Math.toDegrees(angleCorrected), initialRect.centerX(), initialRect.centerY());
        notifyListener();
    }

    public void onScale(float scaleCoef, float scale) {
        if (!isMatrixEditEnable) return;

        // The x and y factors can differ, so a caller can stretch one axis alone.
        matrix.preScale(scaleCoef, scale, initialRect.centerX(), initialRect.centerY());
        notifyListener();
    }

    @Override
    public boolean onScale(ScaleGestureDetector localScaleGestureDetector) {
        if (!isMatrixEditEnable) return true;

        // pinches arrive through onScale(float, float), which the instasize view hooks
        float scale = localScaleGestureDetector.getScaleFactor();
        // Because this call is dispatched dynamically, a subclass override of the two-argument
        // overload also controls detector pinches.
        onScale(scale, scale);
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (!isMatrixEditEnable) return true;

        // Scroll distances are the previous position minus the current one, so they are negated;
        // the factors convert pixels into the matrix's output units.
        matrix.postTranslate(-distanceX * scaleXTranslate, -distanceY * scaleYTranslate);
        notifyListener();
        return true;
    }

    private void notifyListener() {
        if (listener != null) listener.update();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setInitialRect(RectF initialRect) {
        this.initialRect = initialRect;
    }

    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
    }

    public void setMatrixEditEnable(boolean matrixEditEnable) {
        isMatrixEditEnable = matrixEditEnable;
    }

    public void setScaleXTranslate(float scaleXTranslate) {
        this.scaleXTranslate = scaleXTranslate;
    }

    public void setScaleYTranslate(float scaleYTranslate) {
        this.scaleYTranslate = scaleYTranslate;
    }
}
