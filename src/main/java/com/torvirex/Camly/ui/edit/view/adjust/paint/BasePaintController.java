/*
 * Keeps a list of control points in bitmap coordinates and turns touch gestures on a PaintView
 * into edits of them. A one-finger drag moves the point it grabbed, a two-finger drag moves the
 * centre point, and rotation and scale gestures turn or scale every point about the centre. Screen
 * positions and distances pass through the view's image matrix or its inverse. init must run first
 * to create the gesture controller and touch slop; onTouchEvent records the view and feeds events
 * to that controller, and draw re-centres whenever the cached bitmap's size changes.
 */
package com.torvirex.Camly.ui.edit.view.adjust.paint;

import android.content.Context;
import android.content.res.Configuration;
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
import android.util.TypedValue;
import android.view.MotionEvent;

import com.torvirex.Camly.R;

import java.util.ArrayList;
import java.util.List;

public class BasePaintController implements PaintController, PaintGestureController.PaintGestureListener {
    private int height;
    private int width;
    /**
     * Grab radius in dp around a control point; init converts it to screen pixels in touchSlop.
     */
    private float TOUCH_SLOP_DP = 12;

    private Drawable centerPointDrawable;

    private Paint paint = new Paint();
    private PaintView paintView;

    private PointF centerPoint = new PointF(0, 0);

    private PaintGestureController touchController;

    /**
     * Points are changed in place, so a subclass holding a point added through addPointForMove
     * sees every move, rotation and scale; init puts centerPoint first, so it wins hit tests ahead
     * of later points.
     */
    private List<PointF> pointMoveList = new ArrayList<>();

    /**
     * The point grabbed by the current drag; null between gestures, and reset on down, up, cancel
     * and outside events.
     */
    private PointF pointMovedNow = null;

    /**
     * Sum of all rotation gestures, reset to zero by onSizeChanged; drawDrawableByPointAtScreen
     * turns drawables by this angle.
     */
    private double rotationTotalDegrees = 0;

    private float touchSlop = 0;

    public boolean isMoveByTwoPoint = true;

    /**
     * Inverts a copy so the caller's matrix is left untouched; if the matrix cannot be inverted,
     * invert leaves the identity in place and the radius comes back unchanged. E.g. a matrix
     * scaling by 2 turns a 36 px radius into 18 bitmap pixels.
     */
    private double convertScreenRadiusToBitmap(double radius, Matrix imageMatrix) {
        Matrix copyImageMatrix = new Matrix(imageMatrix);
        Matrix inverse = new Matrix();
        copyImageMatrix.invert(inverse);
        return inverse.mapRadius((float) radius);
    }

    protected void addPointForMove(PointF point) {
        pointMoveList.add(point);
    }

    protected PointF convertBitmapPointToScreen(Matrix imageMatrix
            , PointF pointFForConverting) {

        float array[] = new float[2];
        imageMatrix.mapPoints(array, new float[] {pointFForConverting.x, pointFForConverting.y});

        return new PointF(array[0], array[1]);
    }

    protected float convertBitmapRadiusToScreen(Matrix imageMatrix
            , float radius) {

        return imageMatrix.mapRadius(radius);
    }

    /**
     * mapVectors skips the matrix's translation, so only scale, rotation and skew affect a vector,
     * unlike mapPoints.
     */
    protected PointF convertBitmapVectorToScreen(Matrix imageMatrix
            , PointF vectorForConverting) {

        float array[] = new float[2];
        imageMatrix.mapVectors(array, new float[] {vectorForConverting.x, vectorForConverting.y});

        return new PointF(array[0], array[1]);
    }

    protected PointF convertScreenPointToBitmap(Matrix imageMatrix
            , PointF pointFForConverting) {

        Matrix copyImageMatrix = new Matrix(imageMatrix);
        Matrix inverse = new Matrix();
        copyImageMatrix.invert(inverse);
        float array[] = new float[2];
        inverse.mapPoints(array, new float[] {pointFForConverting.x, pointFForConverting.y});

        return new PointF(array[0], array[1]);
    }

    /**
     * As with convertScreenPointToBitmap, a copy is inverted, but mapVectors drops the
     * translation, so a scroll distance converts without the image's offset.
     */
    protected PointF convertScreenVectorToBitmap(Matrix imageMatrix
            , PointF vectorForConverting) {

        Matrix copyImageMatrix = new Matrix(imageMatrix);
        Matrix inverse = new Matrix();
        copyImageMatrix.invert(inverse);
        float array[] = new float[2];
        inverse.mapVectors(array, new float[] {vectorForConverting.x, vectorForConverting.y});

        return new PointF(array[0], array[1]);
    }

    /**
     * Euclidean distance, e.g. (0,0) to (3,4) gives 5.
     */
    protected double distance(PointF point1, PointF point2) {

        return Math.sqrt((point1.x - point2.x) * (point1.x - point2.x)
                + (point1.y - point2.y) * (point1.y - point2.y));

    }

    @Override
    public void draw(Canvas canvas, Bitmap cachedBitmap, Matrix imageMatrix) {

        // width and height start at 0, so the first draw of a non-empty bitmap always runs
        // onSizeChanged, which re-centres centerPoint and clears the rotation.
        if (cachedBitmap.getWidth() != width ||
                cachedBitmap.getHeight() != height) {
            onSizeChanged(cachedBitmap.getWidth(), cachedBitmap.getHeight());
        }

        drawBitmap(canvas, cachedBitmap, imageMatrix);
    }

    /**
     * Maps the bitmap's bounds to the screen and snaps each edge to whole pixels, rounding exact
     * halves inward, before drawing into those bounds. The shared paint is left as a green 1-pixel
     * stroke, so subclasses drawing after this must set their own colour and style.
     */
    public void drawBitmap(Canvas canvas, Bitmap bitmap, Matrix imageMatrix) {
        Rect src = new Rect(0, 0
                , bitmap.getWidth(), bitmap.getHeight());

        RectF bound = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());

        imageMatrix.mapRect(bound);
        getPaint().setColor(Color.GREEN);
        getPaint().setStrokeWidth(1);
        getPaint().setStyle(Paint.Style.STROKE);
        bound.top = roundGreat(bound.top);
        bound.bottom = roundDown(bound.bottom);
        bound.left = roundGreat(bound.left);
        bound.right = roundDown(bound.right);

        Rect dest = new Rect((int) bound.left, (int) bound.top, (int) (bound.right), (int) (bound.bottom));

        canvas.drawBitmap(bitmap, src, bound, paint);
    }

    /**
     * Exact halves go down and everything else rounds to nearest, e.g. 10.5 gives 10 and 10.6
     * gives 11; the float difference is compared exactly to 0.5f.
     */
    private float roundDown(float num) {
        float downformNumber = (int) Math.floor(num);
        if (num - downformNumber == 0.5f)
            return downformNumber;
        else {
            return Math.round(num);
        }
    }

    /**
     * Exact halves go up and everything else rounds to nearest, e.g. 10.5 gives 11 and 10.4 gives
     * 10.
     */
    private float roundGreat(float num) {
        float downformNumber = (int) Math.floor(num);
        if (num - downformNumber == 0.5f)
            return downformNumber + 1;
        else {
            return Math.round(num);
        }
    }

    protected void drawDrawableByPointAtBitmap(Drawable drawable
            , PointF pointForDrawing
            , Matrix imageMatrix, Canvas canvas) {

        PointF pointToDraw = convertBitmapPointToScreen(imageMatrix, pointForDrawing);
        drawDrawableByPointAtScreen(drawable, pointToDraw, canvas);
    }

    /**
     * Centres the drawable on the point at its intrinsic size; the integer halving means a
     * 25-pixel width starts 12 pixels left of the point. save and restore keep the rotation from
     * reaching later drawing.
     */
    protected void drawDrawableByPointAtScreen(Drawable drawable, PointF pointToDraw, Canvas canvas) {
        int height = drawable.getIntrinsicHeight();
        int width = drawable.getIntrinsicWidth();

        int x = (int) (pointToDraw.x - (width / 2));
        int y = (int) (pointToDraw.y - (height / 2));
        drawable.setBounds(x, y, x + width, y + height);

        canvas.save();
        canvas.rotate((float) getRotationTotalDegrees(), pointToDraw.x, pointToDraw.y);
        drawable.draw(canvas);
        canvas.restore();
    }

    public PointF getCenterPoint() {
        return centerPoint;
    }

    public Context getContext() {
        if (paintView == null)
            return null;
        else
            return paintView.getContext();
    }
    public int getHeight() {
        return height;
    }

    /**
     * Without a view or matrix this returns a fresh identity matrix, so changes made to it go
     * nowhere.
     */
    public Matrix getImageMatrix() {
        if (paintView == null
                || paintView.getImageMatrix() == null) {
            return new Matrix();
        } else {
            return paintView.getImageMatrix();
        }
    }

    protected Paint getPaint() {
        return paint;
    }

    public PaintView getPaintView() {
        return paintView;
    }

    public double getRotationTotalDegrees() {
        return rotationTotalDegrees;
    }

    /**
     * Falls back to the raw screen-pixel slop when no view or matrix is available.
     */
    protected double getTouchSlopOnBitmap() {
        if (paintView == null
                || paintView.getImageMatrix() == null)
            return touchSlop;
        else
            return convertScreenRadiusToBitmap(touchSlop, paintView.getImageMatrix());

    }

    public int getWidth() {
        return width;
    }

    /**
     * Must run before any touch events: until then touchController is null and gestures are
     * dropped, and touchSlop stays 0, so no point can be grabbed.
     */
    @Override
    public void init(Context context) {
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        touchSlop = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP
                , TOUCH_SLOP_DP
                , context.getResources().getDisplayMetrics());

        centerPointDrawable = context.getResources().getDrawable(R.drawable.edit_shop_stickers_start);

        touchController = new PaintGestureController(context);
        touchController.setListener(this);

        pointMoveList.add(centerPoint);
    }

    public void invalidate() {
        if (paintView == null)
            return;

        paintView.invalidate();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {

    }

    /**
     * Acts only when the moved point is centerPoint itself, compared by reference; other points
     * are ignored here. The vector is shrunk so the centre stays inside the bitmap, e.g. centre x
     * 5 with a move of -8 becomes -5, ending at 0. The check against the bitmap's far edges
     * applies only when the view shows a live BitmapDrawable. The caller's vector object is
     * changed in place, and every listed point then shifts by it, so the whole shape moves
     * rigidly.
     */
    protected void onPointMoved(PointF pointForMove, PointF moveDistanceVector) {

        if (pointForMove == centerPoint) {
            // keep the center point inside the bitmap
            PointF centerPointScrolled = new PointF(centerPoint.x + moveDistanceVector.x
                    , centerPoint.y + moveDistanceVector.y);
            if (centerPointScrolled.x < 0) {
                moveDistanceVector.set(-centerPoint.x, moveDistanceVector.y);
            }

            if (centerPointScrolled.y < 0) {
                moveDistanceVector.set(moveDistanceVector.x, -centerPoint.y);
            }

            if (paintView != null
                    && paintView.getDrawable() != null) {
                if (paintView.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) paintView.getDrawable()).getBitmap() != null
                        && !((BitmapDrawable) paintView.getDrawable()).getBitmap().isRecycled()) {

                    Bitmap imageBitmap = ((BitmapDrawable) paintView.getDrawable()).getBitmap();

                    if (centerPointScrolled.y > imageBitmap.getHeight()) {
                        moveDistanceVector.set(moveDistanceVector.x, imageBitmap.getHeight() - centerPoint.y);
                    }

                    if (centerPointScrolled.x > imageBitmap.getWidth()) {
                        moveDistanceVector.set(imageBitmap.getWidth() - centerPoint.x, moveDistanceVector.y);
                    }
                }
            }

            for (PointF point : pointMoveList) {
                point.set(point.x + moveDistanceVector.x
                        , point.y + moveDistanceVector.y);
            }
        }
    }

    @Override
    public boolean onRotation(double rotationDegree, Point focus, Point axis) {
        // Every point, including the centre, which maps to itself, is rotated about centerPoint;
        // the running total feeds drawable rotation.
        rotationTotalDegrees += rotationDegree;
        rotatePointsToAngle(pointMoveList, (float)rotationDegree);

        return true;
    }

    /**
     * Scales every point about centerPoint, which stays put; returns false and changes nothing
     * when there is no view or matrix.
     */
    @Override
    public boolean onScale(float factor) {
        if (paintView == null
                || paintView.getImageMatrix() == null) {
            return false;
        }

        Matrix scaleMatrix = new Matrix();

        scaleMatrix.postScale(factor, factor, centerPoint.x, centerPoint.y);

        for (PointF point : pointMoveList) {

            float array[] = new float[2];
            scaleMatrix.mapPoints(array, new float[] {point.x, point.y});

            point.set(array[0], array[1]);
        }

        return true;
    }

    /**
     * distanceX and distanceY are the previous position minus the current one, so they are negated
     * to get the finger's movement. paintView must already be set, which onTouchEvent does before
     * forwarding events.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        PointF startPointFScreen = new PointF(e1.getX(), e1.getY());
        PointF endPointFScreen = new PointF(e2.getX(), e2.getY());
        PointF scrollVectorScreen = new PointF(-distanceX, -distanceY);

        PointF startPointFBitmap = convertScreenPointToBitmap(paintView.getImageMatrix(), startPointFScreen);
        PointF endPointFBitmap = convertScreenPointToBitmap(paintView.getImageMatrix(), endPointFScreen);
        PointF scrollVectorBitmap = convertScreenVectorToBitmap(paintView.getImageMatrix(), scrollVectorScreen);

        // With two or more fingers any grabbed point is released and the centre moves, taking all
        // points with it; when isMoveByTwoPoint is false, a zero vector keeps everything still.
        if (e2.getPointerCount() >= 2) {
            pointMovedNow = null;
            onPointMoved(centerPoint, isMoveByTwoPoint ? scrollVectorBitmap : new PointF(0, 0));
            return true;
        }

        // Once a point is grabbed, it keeps following the drag even after the finger leaves the
        // slop radius.
        if (pointMovedNow != null) {
            onPointMoved(pointMovedNow, scrollVectorBitmap);
            return true;
        }

        double touchSlopBitmap = convertScreenRadiusToBitmap(touchSlop, paintView.getImageMatrix());

        // The gesture's starting touch is tested against each point in list order, and the first
        // within the slop radius is grabbed; returns false when none is close enough.
        for (PointF point : pointMoveList) {
            if (distance(startPointFBitmap, point) < touchSlopBitmap) {
                pointMovedNow = point;
                onPointMoved(pointMovedNow, scrollVectorBitmap);
                return true;
            }
        }

        return false;
    }

    /**
     * Only the centre is reset, e.g. a 1000x600 bitmap puts it at (500, 300); the other points
     * keep their coordinates.
     */
    protected void onSizeChanged(int width, int height) {
        this.width = width;
        this.height = height;
        rotationTotalDegrees = 0;
        centerPoint.set((float) width * 1 / 2, (float) height * 1 / 2);
    }

    /**
     * The view is stored on every event, so later callbacks use the view that last received a
     * touch. Every event is consumed and the view redrawn, whether or not anything moved.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event, PaintView paintView) {
        this.paintView = paintView;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            pointMovedNow = null;
        } 
        if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL 
                || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            pointMovedNow = null;
        }

        if (touchController != null) {
            touchController.onTouchEvent(event);
        }

        paintView.invalidate();

        return true;
    }

    @Override
    public void recycle() {

    }

    /**
     * Android's y axis points down, so positive degrees turn clockwise on screen; e.g. with the
     * centre at (0,0), a point at (10,0) turned 90 degrees lands at (0,10).
     */
    protected void rotatePointsToAngle(List<PointF> listPointForRotating, float rotationDegree) {
        Matrix rotationMatrix = new Matrix();
        rotationMatrix.postRotate(rotationDegree, centerPoint.x, centerPoint.y);

        for (PointF point : listPointForRotating) {

            float array[] = new float[2];
            rotationMatrix.mapPoints(array, new float[] {point.x, point.y});

            point.set(array[0], array[1]);
        }
    }

    public void setPaintView(PaintView paintView) {
        this.paintView = paintView;
    }
}
