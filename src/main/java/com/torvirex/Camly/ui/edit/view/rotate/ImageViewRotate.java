/*
 * Shows a bitmap fitted inside 10dp padding, draws a grid and a white border over it, and lets the
 * user tilt it within ±25 degrees. Touches go to a RotateController. Two-finger rotation and
 * one-finger dragging around the center both produce an angle change, which setRotateDiff adds to
 * oldRotation and clamps; setRotationCustomNotify then passes the result to the fragment's seek
 * bar and percent scroller. setRotationCustom builds the image matrix, zooms by getScaleNeeded so
 * the tilted image still covers the view, and stores the new oldRotation.
 */
package com.torvirex.Camly.ui.edit.view.rotate;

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
import android.widget.ImageView;

import com.torvirex.Camly.ui.edit.view.scale.RotateController;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.view.GreedView;

public class ImageViewRotate extends ImageView {
    private Paint paint = new Paint();
    private RotateController rotateController;
    private int          colorGrid            = Color.argb(255*2/5, 255, 255, 255);
    private int          colorRect            = Color.argb(255, 255, 255, 255);
    Rect rectInt = new Rect();


    private boolean isDrawGrid = true;
    private GreedView       greedView;

    /**
     * Gesture deltas are added to this value, and only setRotationCustom changes it.
     */
    private float oldRotation = 0f;
    private float oldScale = 1f;

    /**
     * Must be set through setRotationChangeListener before the first gesture, because
     * setRotationCustomNotify dereferences it.
     */
    private RotateViewFragment rotateViewFragment;

    public ImageViewRotate(Context context) {
        super(context);
        init();
    }

    public ImageViewRotate(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ImageViewRotate(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Returns null when no drawable is set or it is not a BitmapDrawable; onMeasure then falls
     * back to the default measurement.
     */
    public Bitmap getBitmap() {
        Drawable drawable = getDrawable();
        Bitmap bitmap = null;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        }
        return bitmap;
    }

    /**
     * Same rotate-then-zoom about the center as setRotationCustom, without the fit-to-width scale.
     * The zoom comes from this view's current size, and getScaleNeeded depends only on aspect
     * ratio, so it suits targets of the same proportions.
     */
    public Matrix getRotateMatrix(int width, int height) {
        float scaleNeeded = getScaleNeeded(oldRotation);
        Matrix matrix1 = new Matrix();
        matrix1.postRotate(oldRotation, width / 2, height / 2);
        matrix1.postScale(scaleNeeded, scaleNeeded, width / 2, height / 2);
        return matrix1;
    }

    public float getOldRotation() {
        return oldRotation;
    }

    /**
     * The inverse rotation maps the view's top-left, top-right and bottom-left corners into
     * unrotated image coordinates, and any negative coordinate lies outside the image, so scaleDot
     * raises the zoom to cover it. Each corner mirrors the opposite one through the center, so an
     * overshoot past a far edge shows up as a negative coordinate on the opposite corner.
     */
    public float getScaleNeeded(float rotation_){
        Matrix matrix = new Matrix();
        Matrix inverse_matrix = new Matrix();
        matrix.postRotate(rotation_, getWidth() / 2, getHeight() / 2);
        matrix.invert(inverse_matrix);

        float[] dots = new float[] {
                0, 0,
                getWidth(), 0,
                0, getHeight()
        };

        inverse_matrix.mapPoints(dots);

        float l = dots[0];
        float y = dots[1];
        float r = dots[2];
        float y2 = dots[3];
        float x3 = dots[4];
        float bottom = dots[5];

        float newScale = 1f;

        newScale = scaleDot(l, y, newScale);
        newScale = scaleDot(r, y2, newScale);
        newScale = scaleDot(x3, bottom, newScale);

        return newScale;
    }

    private void init() {
        rotateController = new RotateController(getContext()){
            private boolean isInRotation = false;
            // Null after a down event and at the start and end of a two-finger gesture, so the
            // next scroll event only records a position.
            private PointF lastScroll = null;

            @Override
            public boolean onDown(MotionEvent e) {
                lastScroll = null;

                return super.onDown(e);
            }

            @Override
            public void onRotation(double angle, Point center, Point last) {
                double radious = angle;
                // The controller reports radians; converted to degrees before being used as a
                // change from oldRotation.
                float digres = (float) (180 * radious / Math.PI);

                setRotateDiff(digres);

                super.onRotation(angle, center, last);
            }

            @Override
            public void onRotationGestureEnded(double finalAngle, double distance, Point center, Point last) {
                isInRotation = false;
                lastScroll = null;

                super.onRotationGestureEnded(finalAngle, distance, center, last);
            }

            @Override
            public void onRotationGestureStarted(double distance, Point center, Point last) {
                isInRotation = true;
                lastScroll = null;

                super.onRotationGestureStarted(distance, center, last);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Drags are ignored during a two-finger rotation so the two inputs don't both move
                // the angle.
                if (!isInRotation){
                    if (lastScroll != null){
                        Point centerPoint = new Point(getWidth()/2, getHeight()/2);

                        // atan2 takes x before y, so moving clockwise on screen lowers the angle
                        // and angle1 minus angle2 is positive, matching Matrix's clockwise
                        // positive rotation.
                        float angle1 = (float) Math.toDegrees(Math.atan2(lastScroll.x - centerPoint.x, lastScroll.y - centerPoint.y));
                        float angle2 = (float) Math.toDegrees(Math.atan2(e2.getX() - centerPoint.x, e2.getY() - centerPoint.y));

                        if(angle1 < 0){
                            angle1 += 360;
                        }

                        if(angle2 < 0){
                            angle2 += 360;
                        }

                        // Both angles lie in [0, 360), so crossing the wrap gives a large jump:
                        // 359 and 1 give 358, which setRotateDiff folds to -2.
                        float newAngle = angle1 - angle2;
                        setRotateDiff(newAngle);
                    }
                    lastScroll = new PointF(e2.getX(), e2.getY());
                }

                return super.onScroll(e1, e2, distanceX, distanceY);
            }

            // Folds the change into [-180, 180], adds oldRotation and clamps: 20 plus 10 gives 30,
            // clamped to 25. It only notifies the fragment and does not apply the matrix.
            private void setRotateDiff(float newAngle) {
                if (newAngle<-180){
                    newAngle+=360;
                }

                if (newAngle>180){
                    newAngle-=360;
                }

                newAngle = oldRotation + newAngle;

                if (newAngle>25){
                    newAngle=25;
                }

                if (newAngle<-25){
                    newAngle=-25;
                }

                setRotationCustomNotify(newAngle);
            }
        };

        getGreedView();
    }

    public GreedView getGreedView() {
        if (greedView==null){
            greedView = new GreedView(getContext());
        }
        return greedView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
            Drawable drawable = getDrawable();
            if (drawable!=null && isDrawGrid) {

                // Right and bottom are inset by one pixel so those border lines stay inside the
                // view.
                rectInt.set(0, 0, getWidth()-1, getHeight()-1);

                getGreedView().drawGrid(canvas, new RectF(rectInt));

                paint.setColor(colorRect);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3f);
                canvas.drawLine(rectInt.left, rectInt.top, rectInt.left, rectInt.bottom, paint);
                canvas.drawLine(rectInt.left, rectInt.top, rectInt.right, rectInt.top, paint);
                canvas.drawLine(rectInt.left, rectInt.bottom, rectInt.right, rectInt.bottom, paint);
                canvas.drawLine(rectInt.right, rectInt.top, rectInt.right, rectInt.bottom, paint);
            }
        } catch (Throwable t){
            t.printStackTrace();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The matrix and zoom depend on the final width and height, so the stored angle is
        // reapplied after each layout.
        setRotationCustom(oldRotation);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With 10dp as 20px, a 1040x840 spec leaves 1000x800; a 2000x1000 bitmap gives ratios 0.5
        // and 0.8, and the smaller one yields exactly 1000x500, keeping the aspect ratio.
        int padding = (int) Utils.dpToPx(10, getContext());
        int width = MeasureSpec.getSize(widthMeasureSpec) - padding * 2;
        int height = MeasureSpec.getSize(heightMeasureSpec) - padding * 2;

        Bitmap bitmap = getBitmap();
        if (bitmap != null) {
            float widthRatio = (float) width / (float) bitmap.getWidth();
            float heightRatio = (float) height / (float) bitmap.getHeight();

            float widthHeighMin = Math.min(widthRatio, heightRatio);
            int newWidth = (int)(bitmap.getWidth()*widthHeighMin);
            int newHeight = (int)(bitmap.getHeight()*widthHeighMin);

            super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true so the controller gets the whole touch stream, from down through up.
        rotateController.onTouchEvent(event);
        return true;
    }

    /**
     * With width 200 (half 100) and a corner mapped to x -20, (100 + 20) / 100 = 1.2, and the
     * larger of that and newScale is kept. A y of exactly 0 gives 1 and never raises the result.
     */
    private float scaleDot(float l, float y, float newScale) {
        if (l<0){
            int halfWidth = getWidth()/2;
            float costScale = (halfWidth-l)/halfWidth;
            if (costScale>newScale){
                newScale = costScale;
            }
        }

        if (y<=0){
            int halfHeight = getHeight()/2;
            float costScale = (halfHeight - y)/halfHeight;
            if (costScale>newScale) {
                newScale = costScale;
            }
        }
        return newScale;
    }

    public void setDrawGrid(boolean isDrawGrid) {
        this.isDrawGrid = isDrawGrid;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Size is measured from the bitmap, so the parent lays out again; the view must be
        // attached.
        getParent().requestLayout();
    }

    public void setRotationChangeListener(RotateViewFragment rotateViewFragment) {
        this.rotateViewFragment = rotateViewFragment;
    }

    public void setRotationCustom(float rotation) {

        // A missing drawable or zero intrinsic width skips everything, which also prevents
        // dividing by zero below.
        if (getDrawable()!=null && getDrawable().getIntrinsicWidth()!=0) {
            float lastScale = getScaleNeeded(rotation);
            int x = getWidth() / 2;
            int y = getHeight() / 2;
            setScaleType(ImageView.ScaleType.MATRIX);
            Matrix m = new Matrix();

            // onMeasure gave the view the bitmap's aspect ratio, so scaling to the width fills the
            // height too.
            float scl = (float) getWidth() / (float) getDrawable().getIntrinsicWidth();
            m.postScale(scl, scl);

            m.postRotate(rotation, x, y);
            m.postScale(lastScale, lastScale, x, y);

            this.setImageMatrix(m);

            oldRotation = rotation;
            oldScale = lastScale;

            invalidate();
        }
    }

    /**
     * With a seek bar max of 100, an angle of 5 gives (5 + 25) / 50 = 0.6 and progress 60.
     */
    protected void setRotationCustomNotify(float newAngle) {
        // maps the angle range [-25, 25] to [0, 1]
        double percent = (newAngle+25) / 2 / 25;
        rotateViewFragment.getSeekBar().setProgress((int) (rotateViewFragment.getSeekBar().getMax()*percent));
        rotateViewFragment.getPercentScroller().setPercent(percent);
    }
}
