/*
 * Keeps a pan-and-zoom Matrix for an image in a normalized space where the image, fitted and
 * centered in the view, spans -1 to 1 on both axes and y points up. The bitmap and view sizes set
 * the external rectangle (the view's bounds in that space) and the pixel-to-space factors. Pinch
 * and scroll gestures from the base controller convert pixel input with those factors, change the
 * matrix, then re-clamp its translation. Touch events also feed two helpers, a fling that spreads
 * a pan over 500 ms and a snap-back that returns the scale to 1 after a release below it, and each
 * drives its Animation by hand on the main looper.
 */
package com.torvirex.Camly.ui.edit.view.adjust.paint;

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

import com.torvirex.Camly.ui.edit.view.design.instasize.controller.RotateController;

public class MatrixControllerBaseLight extends RotateController {

    /**
     * Pinch scaling may go down to 0.9, below the resting scale of 1; on release the snap-back
     * animation brings it back up to 1.
     */
    public static final float MIN_SCALE = 0.9f;
    public static final float MAX_SCALE = 5;

    private FlingAnimationListener flingAnimationListener = new FlingAnimationListener();
    private ScaleAnimationListener scaleAnimationListener = new ScaleAnimationListener();

    /**
     * Public and replaceable via setMatrix; gestures and animations change this object in place,
     * so any holder of the same reference sees every change.
     */
    public Matrix matrix = new Matrix();
    /**
     * The view's bounds in matrix space; e.g. a 2000x1000 bitmap in a 1000x1000 view fits as
     * 1000x500, so this becomes (-1,-2,1,2). It stays the unit square until sizes are set.
     */
    private RectF externalRect = new RectF(-1, -1, 1, 1);

    /**
     * When false, onScale and onScroll return true without touching the matrix; the fling calls
     * onScroll, so it is blocked as well.
     */
    private boolean isMatrixEditEnable = true;

    private float viewWidth;
    private float viewHeight;
    private float bitmapWidth;
    private float bitmapHeight;

    /**
     * Converts a pixel distance into matrix-space units; the y factor is set negative because
     * screen y grows downward while matrix y grows upward.
     */
    private float scaleXTranslate = 1;
    private float scaleYTranslate = 1;

    public MatrixControllerBaseLight(Context context) {
        super(context);
    }

    public RectF getExternalRect() {
        return externalRect;
    }

    public Matrix getMatrix() {
        return matrix;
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
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The velocity goes to the fling helper, which pans by small deltas over time instead of
        // moving at once.
        flingAnimationListener.startScaleAnimation(velocityX, velocityY);
        return true;
    }

    /**
     * Rotation gestures are ignored, so only scale and translation ever change here.
     */
    @Override
    public void onRotation(double angle, Point p1, Point p2) {

    }

    public boolean onScale(float scaleFactor, float x, float y) {
        return onScale(scaleFactor, x, y, MIN_SCALE, MAX_SCALE);
    }

    /**
     * Scales around the focus point, then pushes the smaller axis scale up to minScale or the
     * larger down to maxScale by extra scaling around the same point, then re-clamps translation.
     * The clamp reads scale from MSCALE_X/Y, which hold the plain scale factors because this class
     * adds no rotation.
     */
    public boolean onScale(float scaleFactor, float x, float y, float minScale, float maxScale) {
        if (isMatrixEditEnable == false) {
            return true;
        }

        // Moves the focus from view pixels to matrix space with its origin at the view center,
        // e.g. x=750 in a 1000 px view with factor 0.002 gives 0.5.
        x = (x - viewWidth / 2) * scaleXTranslate;
        y = (y - viewHeight / 2) * scaleYTranslate;

        matrix.postScale(scaleFactor, scaleFactor, x, y);

        float[] data = new float[9];
        matrix.getValues(data);

        {
            float scaleX = data[Matrix.MSCALE_X];
            float scaleY = data[Matrix.MSCALE_Y];
            float scale = Math.min(scaleX, scaleY);
            float maxscale = Math.max(scaleX, scaleY);

            // Example: a gesture leaving scale 0.8 with minScale 0.9 gives s=1.125, landing
            // exactly on 0.9.
            if (scale < minScale) {
                float s = minScale / scale;
                matrix.postScale(s, s, x, y);
            }

            if (maxscale > maxScale) {
                float s = maxScale / maxscale;
                matrix.postScale(s, s, x, y);
            }
        }

        normalizeTranslation();
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        float scaleFactor = scaleGestureDetector.getScaleFactor();
        float x = scaleGestureDetector.getFocusX();
        float y = scaleGestureDetector.getFocusY();
        return onScale(scaleFactor, x, y);
    }

    public boolean onScroll(float dx, float dy) {
        if (isMatrixEditEnable == false) {
            return true;
        }

        // Mapping the unit square gives the image's current bounds in matrix space.
        RectF viewRect = new RectF(-1, -1, 1, 1);
        matrix.mapRect(viewRect);

        // An axis on which the image already fits inside the view cannot be panned, since
        // normalizeTranslation would only recenter it afterwards.
        if (viewRect.left >= externalRect.left && viewRect.right <= externalRect.right) {
            dx = 0;
        }
        if (viewRect.top >= externalRect.top && viewRect.bottom <= externalRect.bottom) {
            dy = 0;
        }

        // Scroll distances are previous minus current position, so negating them moves the image
        // with the finger; the negative y factor also flips dy into y-up space.
        matrix.postTranslate(-dx * scaleXTranslate, -dy * scaleYTranslate);
        normalizeTranslation();
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
        return onScroll(dx, dy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The helpers see the event before the base controller, so ACTION_DOWN cancels a running
        // animation before new gestures start.
        scaleAnimationListener.onTouchEvent(event);
        flingAnimationListener.onTouchEvent(event);

        return super.onTouchEvent(event);
    }

    /**
     * Both size setters recompute from whatever view and bitmap sizes are current, so the external
     * rect and factors are meaningful only once both have been set with nonzero sizes.
     */
    public void setBitmapSize(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        if (bitmap.isRecycled()) {
            return;
        }
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
        updateTranslateScaleType();
    }

    public void setBitmapSize(RectF rect) {
        if (rect == null) {
            return;
        }
        bitmapWidth = rect.width();
        bitmapHeight = rect.height();
        updateTranslateScaleType();
    }

    /**
     * Stores the given object itself, so later gestures modify the caller's matrix.
     */
    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
    }

    public void setMatrixEditEnable(boolean isEnable) {
        this.isMatrixEditEnable = isEnable;
    }

    public void setScaleXTranslate(float scaleXTranslate) {
        this.scaleXTranslate = scaleXTranslate;
    }

    public void setScaleYTranslate(float scaleYTranslate) {
        this.scaleYTranslate = scaleYTranslate;
    }

    public void setViewSize(RectF rect) {
        if (rect == null) {
            return;
        }
        this.viewWidth = rect.width();
        this.viewHeight = rect.height();

        updateTranslateScaleType();
    }

    public void setViewSize(View view) {
        if (view == null) {
            return;
        }
        this.viewWidth = view.getWidth();
        this.viewHeight = view.getHeight();

        updateTranslateScaleType();
    }

    /**
     * Does nothing here; each animation frame calls it after changing the matrix, so an override
     * can push the new state out.
     */
    public void updateMatrix() {
        
    }

    /**
     * Per axis: if the image fits inside the external rect it is centered, otherwise a gap at one
     * edge is closed by sliding that edge out to the view edge. Example: with an external x range
     * of -1..1, an image at -0.5..1.5 leaves a gap on the left, so dx=-0.5 moves it to -1..1.
     */
    private void normalizeTranslation() {
        RectF viewRect = new RectF(-1, -1, 1, 1);
        matrix.mapRect(viewRect);

        float dx = 0;
        float dy = 0;
        
        if (viewRect.left >= externalRect.left && viewRect.right <= externalRect.right) {
            dx = externalRect.centerX() - viewRect.centerX();

        } else if (viewRect.left > externalRect.left) {
            dx = externalRect.left - viewRect.left;

        } else if (viewRect.right < externalRect.right) {
            dx = externalRect.right - viewRect.right;

        }

        if (viewRect.top >= externalRect.top && viewRect.bottom <= externalRect.bottom) {
            dy = externalRect.centerY() - viewRect.centerY();

        } else if (viewRect.top > externalRect.top) {
            dy = externalRect.top - viewRect.top;

        } else if (viewRect.bottom < externalRect.bottom) {
            dy = externalRect.bottom - viewRect.bottom;

        }

        matrix.postTranslate(dx, dy);
    }

    /**
     * Fits the bitmap into the view with CENTER, then divides view size by fitted size per axis;
     * one ratio is 1 and the other at least 1, and together they stretch the unit square into the
     * external rect.
     */
    private void updateExternalRect() {
        Matrix toExternalMatrix = new Matrix();

        RectF imageRect = new RectF(0, 0, bitmapWidth, bitmapHeight);
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);

        toExternalMatrix.setRectToRect(imageRect, viewRect, Matrix.ScaleToFit.CENTER);

        toExternalMatrix.mapRect(imageRect);

        float XScale = viewRect.width() / imageRect.width();
        float YScale = viewRect.height() / imageRect.height();

        toExternalMatrix = new Matrix();
        toExternalMatrix.postScale(XScale, YScale, 0, 0);

        externalRect = new RectF(-1, -1, 1, 1);
        toExternalMatrix.mapRect(externalRect);
    }

    private void updateTranslateScaleType() {
        updateExternalRect();

        // Example: an external width of 2 over a 1000 px view gives 0.002 matrix units per pixel.
        scaleXTranslate = externalRect.width() / viewWidth;
        scaleYTranslate = -externalRect.height() / viewHeight;
    }

    /**
     * Turns a fling velocity into a decelerating pan that is applied as successive onScroll
     * deltas.
     */
    private class FlingAnimationListener {

        private Animation animation;

        public void onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                cancelScaleAnimation();
            }
        }

        public void startScaleAnimation(float vX, float vY) {
            if (animation != null) {
                animation.cancel();
            }
            float duration = 500;
            // The total pan is one twentieth of the velocity, e.g. 2000 px/s pans 100 px; it is
            // negated because onScroll treats its arguments as scroll distances.
            float mX = -vX / 20;
            float mY = -vY / 20;

            animation = new Animation() {

                private float currentX = 0;
                private float currentY = 0;

                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    if (interpolatedTime == 0) {
                        return;
                    }

                    float x = interpolatedTime * mX;
                    float y = interpolatedTime * mY;

                    // Only the change since the previous frame is passed on, because onScroll adds
                    // to the matrix rather than setting an absolute offset.
                    float dx = x - currentX;
                    float dy = y - currentY;

                    currentX = x;
                    currentY = y;

                    onScroll(null, null, dx, dy);
                    updateMatrix();

                    super.applyTransformation(interpolatedTime, t);
                }
            };
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setDuration((long) duration);
            animation.start();

            // Drives the animation manually on the main looper until it ends
            new Runnable() {
                // Runs once at once, then reposts itself every millisecond on the main looper,
                // stepping the animation by wall-clock time until it ends; the Animation is never
                // attached to a view.
                public void run() {
                    if (animation == null) {
                        return;
                    }
                    animation.getTransformation(System.currentTimeMillis(), null);
                    if (animation.hasEnded() == false) {
                        new Handler(Looper.getMainLooper()).postDelayed(this, 1);
                    }
                }
            }.run();
        }

        private void cancelScaleAnimation() {
            if (animation != null) {
                animation.cancel();
            }
        }
    }

    /**
     * After a release, animates a zoomed-out matrix back to scale 1 over 80 ms.
     */
    private class ScaleAnimationListener {

        private Animation animation;

        public void onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                cancelScaleAnimation();
            }

            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                // Needs exactly one pointer in the event, so a cancel that still carries two
                // pointers starts nothing.
                if (event.getPointerCount() == 1) {
                    startScaleAnimation();
                }
            }
        }

        private void cancelScaleAnimation() {
            if (animation != null) {
                animation.cancel();
            }
        }

        private void startScaleAnimation() {
            if (animation != null) {
                animation.cancel();
            }

            final float scale;
            {
                float[] data = new float[9];
                matrix.getValues(data);
                float scaleX = data[Matrix.MSCALE_X];
                float scaleY = data[Matrix.MSCALE_Y];
                scale = Math.min(scaleX, scaleY);
            }

            // Nothing to restore when the scale is already at or above 1.
            if (scale >= 1) {
                return;
            }

            // Animates the scale back up to 1 when zoomed out below it
            animation = new Animation() {

                private float fromScale = scale;
                private float toScale = 1;

                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    if (interpolatedTime == 0) {
                        return;
                    }

                    {
                        float[] data = new float[9];
                        matrix.getValues(data);
                        float scaleX = data[Matrix.MSCALE_X];
                        float scaleY = data[Matrix.MSCALE_Y];
                        float currentScale = Math.min(scaleX, scaleY);

                        // Linear target between the start scale and 1, e.g. from 0.9 at time 0.5
                        // gives 0.95; dividing by the current scale gives the relative step, so
                        // the frames do not compound.
                        float newScale = ((toScale - fromScale) * interpolatedTime + fromScale);

                        float s = newScale / currentScale;
                        // Scales about the matrix-space origin, which is the view center.
                        matrix.postScale(s, s, 0, 0);
                    }

                    updateMatrix();

                    super.applyTransformation(interpolatedTime, t);
                }

            };
            animation.setDuration(80);
            animation.start();

            new Runnable() {
                public void run() {
                    if (animation == null) {
                        return;
                    }
                    animation.getTransformation(System.currentTimeMillis(), null);
                    if (animation.hasEnded() == false) {
                        new Handler(Looper.getMainLooper()).postDelayed(this, 1);
                    }
                }
            }.run();
        }
    }
}
