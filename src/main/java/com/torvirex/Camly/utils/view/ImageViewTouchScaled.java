package com.torvirex.Camly.utils.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

/**
 * The editor's zoomable image view, and the base of the tool image views: pinch zooms, one finger
 * pans, a double tap zooms in and back out. Subclasses take over gestures by overriding onScroll,
 * onFling and onSingleTapUp, and set themselves up in init() (which their constructors call).
 */
public class ImageViewTouchScaled extends ImageViewTouchBase {
    private static final float DOUBLE_TAP_ZOOM = 3f;
    private static final int FLING_MIN_VELOCITY = 800;
    private static final int ANIMATION_DURATION = 200;

    protected ScaleGestureDetector mScaleDetector;
    protected GestureDetector mGestureDetector;
    protected boolean mDoubleTapEnabled = true;
    /** The main-thread handler the tool views (paint, inpaint) post their redraws to, as imagezoom 1.x's base had. */
    protected final Handler mHandler = new Handler(Looper.getMainLooper());

    public ImageViewTouchScaled(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Called from ImageViewTouchBase's constructor, before this class's fields are set. */
    @Override
    protected void init(Context context, AttributeSet attrs, int defStyle) {
        super.init(context, attrs, defStyle);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                ImageViewTouchScaled.this.onSingleTapUp(e);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return ImageViewTouchScaled.this.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!mDoubleTapEnabled)
                    return false;
                float target = getScale() > getMinScale() + 0.01f ? getMinScale() : Math.min(getMaxScale(), DOUBLE_TAP_ZOOM);
                zoomTo(target, e.getX(), e.getY(), ANIMATION_DURATION);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return ImageViewTouchScaled.this.onScroll(e1, e2, distanceX, distanceY);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return ImageViewTouchScaled.this.onFling(e1, e2, velocityX, velocityY);
            }
        });
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = Math.max(getMinScale(), Math.min(getMaxScale(), getScale() * detector.getScaleFactor()));
                zoomTo(scale, detector.getFocusX(), detector.getFocusY());
                mUserScaled = true;
                invalidate();
                return true;
            }
        });
    }

    /**
     * A drawable without an intrinsic size (the loading spinner, WaiterDrawable) would give a negative max zoom, to which
     * a zoomTo(1) still running when the picture arrives would shrink it out of sight; 1 then, as for no drawable.
     */
    @Override
    protected float computeMaxZoom() {
        return getDrawable() != null && getDrawable().getIntrinsicWidth() <= 0 ? 1f : super.computeMaxZoom();
    }

    /** The subclasses' own set-up; they call it from their constructors. */
    protected void init() {
    }

    /** A finished single tap (also the first tap of a double tap). */
    protected void onSingleTapUp(MotionEvent e) {
    }

    public boolean onSingleTapConfirmed(MotionEvent e) {
        return true;
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (e1 == null || e2 == null || e2.getPointerCount() > 1 || mScaleDetector.isInProgress())
            return false;
        mUserScaled = true;
        scrollBy(-distanceX, -distanceY);
        invalidate();
        return true;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null || e2 == null || e2.getPointerCount() > 1 || mScaleDetector.isInProgress())
            return false;
        if (Math.abs(velocityX) < FLING_MIN_VELOCITY && Math.abs(velocityY) < FLING_MIN_VELOCITY)
            return false;
        mUserScaled = true;
        scrollBy((e2.getX() - e1.getX()) / 2, (e2.getY() - e1.getY()) / 2, ANIMATION_DURATION);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getBitmapChanged())
            return false;
        mScaleDetector.onTouchEvent(event);
        if (!mScaleDetector.isInProgress())
            mGestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Shows another bitmap; with reset false the current zoom and pan stay (the editor swaps in a
     * new result of the same image).
     */
    public void setImageBitmap(Bitmap bitmap, boolean reset) {
        if (reset)
            setImageBitmap(bitmap);
        else
            setImageBitmap(bitmap, getDisplayMatrix(), ZOOM_INVALID, ZOOM_INVALID);
    }

    /** Puts back a zoom and pan read earlier with getDisplayMatrix(). */
    public void setSuppMatrix(Matrix matrix) {
        mSuppMatrix.set(matrix);
        setImageMatrix(getImageViewMatrix());
        invalidate();
    }
}
