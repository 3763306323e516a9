/*
 * Shows a bitmap fitted inside its parent with a 10 dp margin, overlays a grid and a white border,
 * and lets the user tilt it within plus or minus 25 degrees. One-finger circular drags and
 * two-finger rotations both pass through the anonymous RotateController into setRotateDiff, which
 * clamps the angle and reports it to the RotateViewFragment's seek bar and percent scroller. The
 * image itself changes only in setRotationCustom, which stores the applied angle in oldRotation.
 * Each tilt is paired with a scale from getScaleNeeded so the rotated image still covers the whole
 * view, and getRotateMatrix builds the same rotation and scale for an output size.
 */
package com.torvirex.Camly.ui.edit.view.design;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.torvirex.Camly.ui.edit.view.design.stickersView.RotateController;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.view.GreedViewPainter;

public class ImageViewRotate extends AppCompatImageView {
    private RotateController rotateController;
    private Paint paint = new Paint();
    private int colorGrid = Color.argb(40*255/100, 0xff, 0xff, 0xff);
    private int colorRect = Color.WHITE;
    Rect rectInt = new Rect();
    private GreedViewPainter greedViewPainter;
    /**
     * Has to be set before any rotation gesture, because setRotationCustomNotify dereferences it.
     */
    private RotateViewFragment rotateViewFragment;

    private boolean isDrawGrid = true;

    /**
     * Last angle applied by setRotationCustom; each gesture delta is added to it.
     */
    private float oldRotation = 0f;
    private float oldScale    = 1f;

    public ImageViewRotate(Context context) {
        super(context);
        init();
    }

    public ImageViewRotate(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ImageViewRotate(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        rotateController = new RotateController(getContext()) {
            // Previous one-finger touch point; while it is null the next scroll only records a
            // start point.
            private PointF lastScroll = null;
            private boolean isInRotation = false;

            // Wraps the delta into [-180, 180] so crossing the 0/360 seam counts as a small turn:
            // 359 to 1 gives 358, wrapped to -2. The delta is then added to the applied angle and
            // clamped, so with oldRotation 20 and delta 10 the reported angle is 25.
            private void setRotateDiff(float diff){
                if (diff < -180.0f) {
                    diff += 360.0f;
                }

                if (diff > 180.0f) {
                    diff -= 360.0f;
                }

                diff += oldRotation;

                if(diff > 25f) diff = 25f;
                if(diff < -25f) diff = -25f;

                setRotationCustomNotify(diff);
            }

            @Override
            public boolean onDown(MotionEvent e) {
                lastScroll = null;
                return super.onDown(e);
            }

            @Override
            public void onRotation(double angleRadians, Point a, Point b) {
                // Radians to degrees: π/6 gives 30 before setRotateDiff.
                setRotateDiff((float) (180.0 * angleRadians / Math.PI));
                super.onRotation(angleRadians, a, b);
            }

            @Override
            public void onRotationGestureEnded(double angleRadians, double velocity, Point a, Point b) {
                isInRotation = false;
                lastScroll = null;
                super.onRotationGestureEnded(angleRadians, velocity, a, b);
            }

            @Override
            public void onRotationGestureStarted(double angleRadians, Point a, Point b) {
                // Clearing lastScroll at the start and end of a two-finger rotation keeps the next
                // one-finger step from measuring an angle across that jump.
                isInRotation = true;
                lastScroll = null;
                super.onRotationGestureStarted(angleRadians, a, b);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Angles around the view center use atan2(dx, dy), so 0 is straight below the
                // center and 90 is to its right; both are shifted into [0, 360). The difference is
                // positive when the finger sweeps clockwise.
                if(! isInRotation) {

                    if(lastScroll != null) {
                        Point centerPoint = new Point(ImageViewRotate.this.getWidth()/2, ImageViewRotate.this.getHeight()/2);

                        float angle1 = (float) Math.toDegrees(Math.atan2(lastScroll.x - centerPoint.x, lastScroll.y - centerPoint.y));
                        float angle2 = (float) Math.toDegrees(Math.atan2(e2.getX() - centerPoint.x, e2.getY() - centerPoint.y));

                        if(angle1 < 0) angle1 += 360f;
                        if(angle2 < 0) angle2 += 360f;

                        float diff = (angle1 - angle2);

                        setRotateDiff(diff);
                    }

                    lastScroll = new PointF(e2.getX(), e2.getY());
                }

                return super.onScroll(e1, e2, distanceX, distanceY);
            }
        };

        getGreedView();
    }

    /**
     * Scale about the view center that brings a point left of or above the view inside the image:
     * width 200 gives center 100, and x = -10 needs (100 + 10) / 100 = 1.1. The result never drops
     * below last_scale.
     */
    private float scaleDot(float x, float y, float last_scale){
        float scaleNeeded = last_scale;

        if(x < 0f) {
            float center = getWidth() / 2;
            float scaleFound = (center - x) / center;

            if (scaleFound > last_scale) {
                scaleNeeded = scaleFound;
            }
        }

        if(y <= 0f) {
            float center = getHeight() / 2;
            float scaleFound = (center - y) / center;

            if (scaleFound > scaleNeeded) {
                scaleNeeded = scaleFound;
            }
        }

        return scaleNeeded;
    }

    public Bitmap getBitmap(){
        Drawable d = getDrawable();

        if(d instanceof BitmapDrawable){
            return ((BitmapDrawable) d).getBitmap();
        } else {
            return null;
        }
    }

    public GreedViewPainter getGreedView() {
        if(greedViewPainter == null){
            greedViewPainter = new GreedViewPainter(getContext());
        }

        return greedViewPainter;
    }

    public float getOldRotation() {
        return oldRotation;
    }

    /**
     * The scale is computed from this view's width and height, not from widthOut and heightOut;
     * both steps pivot on the output center.
     */
    public Matrix getRotateMatrix(int widthOut, int heightOut) {
        float scale = getScaleNeeded(oldRotation);

        Matrix mx = new Matrix();
        mx.postRotate(oldRotation, widthOut/2, heightOut/2);
        mx.postScale(scale, scale, widthOut/2, heightOut/2);

        return mx;
    }

    /**
     * Maps three view corners through the inverse rotation into the unrotated frame and keeps the
     * largest cover scale. Only left and top overflow is tested: rotation about the center sends
     * opposite corners to mirrored points, so a corner past the right or bottom edge means its
     * partner is past the left or top. At 0 degrees the result is 1.
     */
    public float getScaleNeeded(float rotate){
        Matrix mx = new Matrix();
        Matrix tmx = new Matrix();

        mx.postRotate(rotate, getWidth() / 2, getHeight() / 2);
        mx.invert(tmx);

        float[] pts = new float[6];
        pts[0] = 0;
        pts[1] = 0;
        pts[2] = getWidth();
        pts[3] = 0;
        pts[4] = 0;
        pts[5] = getHeight();

        tmx.mapPoints(pts);

        float scale = 1.0f;
        scale = scaleDot(pts[0], pts[1], scale);
        scale = scaleDot(pts[2], pts[3], scale);
        scale = scaleDot(pts[4], pts[5], scale);

        return scale;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Any failure while drawing is printed rather than thrown.
        try{
            super.onDraw(canvas);

            if(getDrawable() == null) return;

            if(! isDrawGrid) return;

            // Inset by one pixel so the right and bottom border lines fall inside the view bounds.
            rectInt.set(0, 0, getWidth()-1, getHeight()-1);
            getGreedView().drawGrid(canvas, new RectF(rectInt));

            paint.setColor(colorRect);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3.0f);
            canvas.drawLine(rectInt.left, rectInt.top, rectInt.left, rectInt.bottom, paint);
            canvas.drawLine(rectInt.left, rectInt.top, rectInt.right, rectInt.top, paint);
            canvas.drawLine(rectInt.left, rectInt.bottom, rectInt.right, rectInt.bottom, paint);
            canvas.drawLine(rectInt.right, rectInt.top, rectInt.right, rectInt.bottom, paint);

        } catch (Throwable ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Reapplying the stored angle after layout rebuilds the image matrix for the new view
        // size.
        setRotationCustom(oldRotation);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Fits the bitmap with its aspect into the given size less 10 dp per side and measures
        // exactly to that: with 940x740 left and a 2000x1000 bitmap, scale is min(0.47, 0.74) =
        // 0.47, giving 940x470.
        int distance = (int) Utils.dpToPx(10f, getContext());

        int width = MeasureSpec.getSize(widthMeasureSpec) - distance*2;
        int height = MeasureSpec.getSize(heightMeasureSpec) - distance*2;

        Bitmap bitmap = getBitmap();
        if(bitmap != null) {
            float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());

            int newWidth = (int) (bitmap.getWidth() * scale);
            int newHeight = (int) (bitmap.getHeight() * scale);

            super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the controller; returning true keeps the rest of the gesture coming
        // to this view.
        rotateController.onTouchEvent(event);
        return true;
    }

    public void setDrawGrid(boolean drawGrid) {
        isDrawGrid = drawGrid;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // The parent's layout pass reruns onMeasure with the new bitmap's aspect; the view must
        // already have a parent.
        getParent().requestLayout();
    }

    public void setRotationChangeListener(RotateViewFragment rotateViewFragment) {
        this.rotateViewFragment = rotateViewFragment;
    }

    /**
     * Scales the drawable to the view width (onMeasure gave the view the bitmap's aspect), rotates
     * about the view center, then enlarges by the cover scale about that center. It returns early
     * without a drawable or with zero intrinsic width, which would make defaultScale infinite.
     */
    public void setRotationCustom(float rotation){
        if(getDrawable() == null) return;
        if(getDrawable().getIntrinsicWidth() == 0) return;

        float scale = getScaleNeeded(rotation);

        int x = getWidth() / 2;
        int y = getHeight() / 2;
        setScaleType(ScaleType.MATRIX);
        Matrix mtx = new Matrix();

        float defaultScale = (float) getWidth() / getDrawable().getIntrinsicWidth();

        mtx.postScale(defaultScale, defaultScale);
        mtx.postRotate(rotation, x, y);
        mtx.postScale(scale, scale, x, y);
        setImageMatrix(mtx);

        oldRotation = rotation;
        oldScale    = scale;

        invalidate();
    }

    protected void setRotationCustomNotify(float rotation){
        // Maps -25..25 degrees onto 0..1 as (rotation + 25) / 50: with a seek bar max of 100, 10
        // degrees gives 0.7 and progress 70. Only the controls are updated here; oldRotation is
        // unchanged.
        rotateViewFragment.getSeekBar().setProgress((int)((double)(((rotation+25f)/2f)/25f)*rotateViewFragment.getSeekBar().getMax()));
        rotateViewFragment.getPercentScroller().setPercent((double)(((rotation+25f)/2f)/25f));
    }
}
