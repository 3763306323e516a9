/*
 * Keeps a pan-and-zoom matrix for a bitmap in a unit space where the fitted bitmap spans -1 to 1
 * on each axis, limits zoom, and keeps the mapped square either centred in the visible area or
 * filling it. The view and bitmap sizes, given by the callers, set externalRect (the visible
 * extent in those units) and the pixel-to-unit factors. Pinch and scroll callbacks change the
 * matrix and then re-anchor it with normalizeTranslation. A fling replays scroll steps, and
 * lifting the last finger animates any zoom below 1 back to 1; both animations are stepped by hand
 * from a main-thread runnable.
 */
package com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.view.gesture_controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

public class MatrixControllerBaseLight extends RotateController {

    /**
     * These bounds are checked against the smaller diagonal scale after each pinch; a minimum
     * below 1 allows a slight zoom out, which the release animation then returns to 1.
     */
    public static final float MAX_SCALE = 5.0f;
    public static final float MIN_SCALE = 0.9f;

    private FlingAnimationListener flingAnimationListener = new FlingAnimationListener();
    private ScaleAnimationListener scaleAnimationListener = new ScaleAnimationListener();

    /**
     * Public and replaceable through setMatrix; gestures and both animations always act on
     * whichever instance the field holds at that moment.
     */
    public Matrix matrix = new Matrix();
    /**
     * Visible area in unit space; it stays equal to the unit square until updateExternalRect runs.
     */
    private RectF externalRect = new RectF(-1.0f, -1.0f, 1.0f, 1.0f);

    private float viewWidth, viewHeight;
    private float bitmapWidth, bitmapHeight;

    private boolean isMatrixEditEnable = true;

    /**
     * Convert pixels to unit-space distance; the y factor is negative, so the screen's downward y
     * runs upward in unit space.
     */
    private float scaleXTranslate = 1.0f;
    private float scaleYTranslate = 1.0f;

    public MatrixControllerBaseLight(Context context) {
        super(context);
    }

    public RectF getExternalRect() {
        return externalRect;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    /**
     * Called after every animation step; as written it does nothing.
     */
    public void updateMatrix() {
        // do nothing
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

    /**
     * Rotation gestures leave this matrix unchanged.
     */
    @Override
    public void onRotation(double v, Point p1, Point p2) {

    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (!isMatrixEditEnable) return true;

        float scale = detector.getScaleFactor();
        // The pivot is the focus point's pixel offset from the view centre, converted to unit
        // space, whose origin is the view centre.
        float x = (detector.getFocusX() - viewWidth / 2) * scaleXTranslate;
        float y = (detector.getFocusY() - viewHeight / 2) * scaleYTranslate;
        matrix.postScale(scale, scale, x, y);

        // correct min / max
        float[] f = new float[9];
        matrix.getValues(f);
        float mRight  = f[Matrix.MSCALE_X];
        float mBottom = f[Matrix.MSCALE_Y];
        // Scale is read from the diagonal entries only, and the smaller and larger values are kept
        // for the two bounds.
        float currentScale = Math.min(mRight, mBottom);
        float currentScaleMax = Math.max(mRight, mBottom);

        // For example, a current scale of 0.6 gives a factor of 1.5, which brings the smaller axis
        // back to exactly 0.9 about the same pivot.
        if (currentScale < MIN_SCALE) {
            float preScale = MIN_SCALE / currentScale;
            matrix.postScale(preScale, preScale, x, y);
        }
        // The test uses the smaller axis, but the correction divides by the larger one, so the
        // larger axis ends at MAX_SCALE.
        if (currentScale > MAX_SCALE) {
            float preScale = MAX_SCALE / currentScaleMax;
            matrix.postScale(preScale, preScale, x, y);
        }

        // Zooming about an off-centre pivot can open gaps at the edges, so the position is
        // re-anchored after every pinch.
        normalizeTranslation();
        return true;
    }

    /**
     * On each axis, a mapped square that fits inside externalRect is centred; otherwise the side
     * that has pulled inside the boundary is pushed back to it. Example with an x extent of -1 to
     * 1 and a square mapped to -0.5 to 2.5: the left edge is inside, so tx = -1 - (-0.5) = -0.5,
     * and the square ends at -1 to 2.
     */
    private void normalizeTranslation() {
        RectF r = new RectF(-1.0f, -1.0f, 1.0f, 1.0f);
        matrix.mapRect(r);

        float tx = 0;
        float ty = 0;

        if (r.left >= externalRect.left && r.right <= externalRect.right) {
            tx = externalRect.centerX() - r.centerX();
        } else if (r.left > externalRect.left) {
            tx = externalRect.left - r.left;
        } else if (r.right < externalRect.right) {
            tx = externalRect.right - r.right;
        }

        if (r.top >= externalRect.top && r.bottom <= externalRect.bottom) {
            ty = externalRect.centerY() - r.centerY();
        } else if(r.top > externalRect.top) {
            ty = externalRect.top - r.top;
        } else if(r.bottom < externalRect.bottom) {
            ty = externalRect.bottom - r.bottom;
        }
        matrix.postTranslate(tx, ty);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (!isMatrixEditEnable) return true;

        // The unit square mapped through the matrix gives the bitmap's current bounds in unit
        // space.
        RectF r = new RectF(-1.0f, -1.0f, 1.0f, 1.0f);
        matrix.mapRect(r);
        // On an axis where the bitmap already fits, the drag is ignored so that it stays centred.
        if (r.left >= externalRect.left && r.right <= externalRect.right)
            distanceX = 0;
        if (r.top >= externalRect.top && r.bottom <= externalRect.bottom)
            distanceY = 0;

        matrix.postTranslate(-distanceX * scaleXTranslate, -distanceY * scaleYTranslate);

        normalizeTranslation();
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Flings are turned into a run of scroll steps, so the edit-enable check and the edge
        // limits in onScroll also apply to them.
        flingAnimationListener.startScaleAnimation(velocityX, velocityY);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both helpers see the event before the parent does; an ACTION_DOWN cancels any running
        // animation, so a new touch stops it.
        scaleAnimationListener.onTouchEvent(event);
        flingAnimationListener.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    public void setViewSize(View view) {
        // A null view is ignored; the factors are recomputed each time either size changes, so the
        // two setters can be called in any order.
        if (view == null) return;
        this.viewWidth = view.getWidth();
        this.viewHeight = view.getHeight();

        updateTranslateScaleType();
    }

    public void setBitmapSize(Bitmap bitmap) {
        if (bitmap == null) return;
        // Null or recycled bitmaps leave the previous size in place.
        if (bitmap.isRecycled()) return;
        this.bitmapWidth = bitmap.getWidth();
        this.bitmapHeight = bitmap.getHeight();

        updateTranslateScaleType();
    }

    private void updateTranslateScaleType() {
        updateExternalRect();

        // Both sizes must be nonzero for these factors to be finite. Example: a 1000x500 view with
        // a 1000x1000 bitmap gives an externalRect of -2..2 by -1..1, so the x factor is 4 / 1000
        // = 0.004 and the y factor is -2 / 500 = -0.004.
        scaleXTranslate =  (externalRect.width() / viewWidth);
        scaleYTranslate =  (-externalRect.height() / viewHeight);
    }

    /**
     * The bitmap is fitted into the view with centre-fit; the view size divided by the fitted size
     * gives how far the view reaches beyond the unit square on each axis. In the 1000x500 example
     * the bitmap fits as 500x500, so externalRect becomes 2 units wide each side by 1 tall.
     */
    private void updateExternalRect() {
        Matrix m = new Matrix();
        RectF src = new RectF(0, 0, bitmapWidth, bitmapHeight);
        RectF view = new RectF(0, 0, viewWidth, viewHeight);
        m.setRectToRect(src, view, Matrix.ScaleToFit.CENTER);
        m.mapRect(src);

        float widthScale = view.width() / src.width();
        float heightScale = view.height() / src.height();

        m = new Matrix();
        m.postScale(widthScale, heightScale, 0, 0);
        externalRect = new RectF(-1.0f, -1.0f, 1.0f, 1.0f);
        m.mapRect(externalRect);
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


    /**
     * After the last finger lifts, eases a zoom below 1 back to a scale of exactly 1.
     */
    private class ScaleAnimationListener {
        private Animation animation;

        private void cancelScaleAnimation() {
            if (animation != null) animation.cancel();
        }

        public void onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                cancelScaleAnimation();
            }

            boolean isUpEvent =
                    (event.getAction() == MotionEvent.ACTION_UP) ||
                    (event.getAction() == MotionEvent.ACTION_CANCEL) ||
                    (event.getAction() == MotionEvent.ACTION_OUTSIDE);

            // Only the final pointer's release starts the animation; a lift that leaves other
            // fingers down does not.
            if (isUpEvent && event.getPointerCount() == 1) {
                startScaleAnimation();
            }
        }

        // if scale < 1, return it normalized
        private void startScaleAnimation() {
            if (animation != null) animation.cancel();

            float[] f = new float[9];
            matrix.getValues(f);
            float mRight  = f[Matrix.MSCALE_X];
            float mBottom = f[Matrix.MSCALE_Y];
            final float scaleMin =  Math.min(mRight, mBottom);
            // At a scale of 1 or more there is nothing to restore.
            if (scaleMin >= 1) return;

            animation = new Animation() {
                private float fromScale = scaleMin;

                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {

                    // At time 0 the target equals the starting scale, so that step is skipped.
                    if (interpolatedTime == 0) return;

                    float[] f = new float[9];
                    matrix.getValues(f);
                    float mRight  = f[Matrix.MSCALE_X];
                    float mBottom = f[Matrix.MSCALE_Y];
                    float scaleMin =  Math.min(mRight, mBottom);
                    float scaleMax =  Math.max(mRight, mBottom);

                    // Linear blend from the starting scale to 1. Example: starting at 0.9 with the
                    // current scale 0.9, at t = 0.5 the target is 0.95, so the step factor is 0.95
                    // / 0.9 ≈ 1.056.
                    float newScale = fromScale * (1.0f - interpolatedTime) + 1.0f * interpolatedTime;

                    // scale
                    float scale = newScale / scaleMin;
                    // Scaling about the origin keeps the unit-space centre fixed; translation is
                    // not re-normalized here.
                    matrix.postScale(scale, scale, 0, 0);
                    updateMatrix();

                    super.applyTransformation(interpolatedTime, t);
                }
            };
            // The 80 ms runs with the default interpolator.
            animation.setDuration(80);
            animation.start();

            // The animation is not attached to a view, so this runnable pulls frames from it. It
            // runs once at once, then reposts itself every millisecond on the main looper until
            // the animation reports it has ended; cancel ends the loop the same way.
            new Runnable() {
                @Override
                public void run() {
                    if (animation == null) return;
                    animation.getTransformation(System.currentTimeMillis(), null);
                    if (!animation.hasEnded()) new Handler(Looper.getMainLooper()).postDelayed(this, 1);
                }
            }.run();
        }
    }

    /**
     * Turns a fling velocity into a decelerating pan over 500 ms.
     */
    private class FlingAnimationListener {
        private Animation animation;

        private void cancelScaleAnimation() {
            if (animation != null) animation.cancel();
        }

        public void onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                cancelScaleAnimation();
            }
        }

        public void startScaleAnimation(float _velocityX, float _velocityY) {
            if (animation != null) animation.cancel();

            final float velocityDumpFactor = 20.0f;

            // Example: a velocity of 2000 px/s on x gives -100, which onScroll turns into 100 ×
            // 0.004 = 0.4 units of travel with the factors from the earlier example.
            final float totalX = -_velocityX / velocityDumpFactor;
            final float totalY = -_velocityY / velocityDumpFactor;

            animation = new Animation() {
                private float currentX = 0;
                private float currentY = 0;

                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {

                    if (interpolatedTime == 0) return;
                    // Only the change since the previous frame is passed on, so the steps add up
                    // to exactly the total.
                    float x = totalX * interpolatedTime;
                    float y = totalY * interpolatedTime;
                    float dx = x - currentX;
                    float dy = y - currentY;
                    currentX = x;
                    currentY = y;

                    // onScroll does not read the event arguments, so nulls are accepted; each step
                    // is still clamped by normalizeTranslation and dropped while editing is
                    // disabled.
                    onScroll(null, null, dx, dy);
                    updateMatrix();

                    super.applyTransformation(interpolatedTime, t);
                }
            };
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setDuration(500);
            animation.start();

            new Runnable() {
                @Override
                public void run() {
                    if (animation == null) return;
                    animation.getTransformation(System.currentTimeMillis(), null);
                    if (!animation.hasEnded()) new Handler(Looper.getMainLooper()).postDelayed(this, 1);
                }
            }.run();
        }
    }
}
