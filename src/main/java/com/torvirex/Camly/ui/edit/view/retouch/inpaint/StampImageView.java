/*
 * Lets the user brush a region onto a zoomable bitmap, finds an offset for it in the background,
 * and then shows and edits two placements of that region. In the drawing states, single-finger
 * drags add overlapping circles to one outline path, kept in the region's own coordinates. Lifting
 * the finger starts an AsyncTask that asks HealingApplayer for an offset and builds the two
 * placement matrices from it. After that, onDraw has HealingApplayer render the result from the
 * path, both matrices and the dots, and draws the outlines and an arrow between the placements on
 * top. Touches on either placement move or scale its matrix through a MatrixController, and one
 * state field, changed only through setStateInner, decides which branch each touch and draw takes.
 */
package com.torvirex.Camly.ui.edit.view.retouch.inpaint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.view.gesture_controller.UtilsVector;
import com.torvirex.Camly.ui.edit.view.design.instasize.controller.MatrixController;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.UtilsRect;
import com.torvirex.Camly.utils.view.ImageViewTouchScaled;
import com.weldetec.HealingApplayer;
import com.weldetec.Region;

import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class StampImageView extends ImageViewTouchScaled {

    /**
     * The only assignment to this field is in setStateInner, so every change after construction
     * also reaches the StateChangeListener.
     */
    private State state = State.fingerDraw;

    private StateChangeListener stateChangeListener;
    private MatrixChangeListener matrixChangeListener;

    private boolean isShowOriginal = false;
    /**
     * Each matrix maps mainPath coordinates into bitmap coordinates for one placement. Both are
     * identity until the offset search finishes, which then translates only the stamp matrix.
     */
    private Matrix matrixAreaOrig = new Matrix();
    private Matrix matrixAreaStamp = new Matrix();

    /**
     * Every dot that shaped mainPath, in the order it was added, with its add or erase flag. It is
     * used for hit tests, passed to HealingApplayer.draw and copied into history snapshots.
     */
    private ArrayList<CircleItem> pathDots = new ArrayList<>();
    /**
     * Outline of all add circles minus the erase circles, in the region's own coordinates: bitmap
     * coordinates mapped through the inverse of matrixAreaOrig.
     */
    private Path mainPath = new Path();
    private onSingleTapListener onSingleTapListener = new onSingleTapListener();
    /**
     * Set as soon as a second pointer shows up, and cleared only at the next single-pointer
     * ACTION_DOWN. While it is set, drags add no dots and lifting the finger does not start the
     * offset search.
     */
    private boolean isDoublePoints = false;

    /**
     * When false, the area states still render the healed result but skip the outlines and the
     * arrow.
     */
    private boolean isPathsDisplayOnIdle = true;
    private boolean isRotationByButtonEnable = false;

    /**
     * In path coordinates; it is recomputed by setStateInner each time the state becomes areaIdle.
     */
    private PointF rotateButtonPoint;

    private HealingApplayer healingApplayer;
    /**
     * Non-null while the offset search runs. addPointToPath and onFingerUp do nothing during that
     * time, and onPostExecute or onCancelled set it back to null.
     */
    private AsyncTask mRunScript;

    /**
     * The same controllers serve every drag; onTouchEvent reloads the current matrix and path
     * bounds into them on each event.
     */
    private MatrixController matrixControllerAreaOrig = new MatrixController(getContext());
    private MatrixController matrixControllerAreaStamp = new MatrixController(getContext());

    /**
     * Mutable ARGB_8888 copy that is handed to getRegionOffset. It is filled by setImageBitmap or,
     * if still null, inside the task.
     */
    private Bitmap tempBitmap;
    private Paint paint;
    private double adjustForce = 1;

    /**
     * When true, every outline, button and arrow is clipped to the bitmap's rectangle on screen.
     */
    private boolean isClipPathsByBitmapRect = false;

    /**
     * Position of the last dot in path coordinates. It is null at the start of each single-finger
     * gesture, so the first dot lands exactly under the finger.
     */
    private PointF lastTouchPoint = null;

    /**
     * Passed to HealingApplayer.draw and stored in history snapshots.
     */
    private boolean isHealApply = true;

    public boolean isHealApply() {
        return isHealApply;
    }

    public void setHealApply(boolean healApply) {
        isHealApply = healApply;
    }

    public double getAdjustForce() {
        return adjustForce;
    }

    /**
     * drawReplace reads this on the next redraw, and it is stored in history snapshots.
     */
    public void setAdjustForce(double adjustForce) {
        this.adjustForce = adjustForce;
    }

    public void setPathsDisplayOnIdle(boolean pathsDisplayOnIdle) {
        isPathsDisplayOnIdle = pathsDisplayOnIdle;
        invalidate();
    }

    public void setStateChangeListener(StateChangeListener stateChangeListener) {
        this.stateChangeListener = stateChangeListener;
    }

    public MatrixChangeListener getMatrixChangeListener() {
        return matrixChangeListener;
    }

    public void setMatrixChangeListener(MatrixChangeListener matrixChangeListener) {
        this.matrixChangeListener = matrixChangeListener;
    }

    /**
     * Snapshot of the current selection. pathDots goes in as a new list that holds the same
     * CircleItem objects. The size comes from getBitmap(), which must not be null here.
     */
    public WeldeTecHistoryItem getWeldeTecHistoryItem() {
        return new WeldeTecHistoryItem(mainPath, matrixAreaOrig, matrixAreaStamp, adjustForce, new ArrayList<>(pathDots), new Point(getBitmap().getWidth(), getBitmap().getHeight()), isHealApply);
    }

    /**
     * Replaces the path, dots, both matrices and force from the item. It then enters areaIdle,
     * which notifies the listener and recomputes the rotate button for the restored path.
     */
    public void setWeldeTecHistoryItem(WeldeTecHistoryItem item) {
        mainPath = item.getPath();
        pathDots = item.getPathDots();
        matrixAreaStamp = item.getMatrixAreaStamp();
        matrixAreaOrig = item.getMatrixAreaOrigin();
        adjustForce = item.getForce();
        setStateInner(State.areaIdle);
    }

    /**
     * The listener is called on every call, even when the state does not change. Only areaIdle
     * also places the rotate button: HealingApplayer.getRemotePoint picks a point from mainPath,
     * and the lines below move it along the vector from the bounds center to that point.
     */
    private void setStateInner(State st) {
        state = st;

        if (stateChangeListener != null) {
            stateChangeListener.updateState(state);
        }

        if (st != State.areaIdle) return;

        RectF rect = new RectF();
        mainPath.computeBounds(rect, false);
        PointF rectCenter = new PointF(rect.centerX(), rect.centerY());
        rotateButtonPoint = HealingApplayer.getRemotePoint(mainPath);

        double vec[] = Utils.vectorNormal(Utils.vectorByPoints(rectCenter, rotateButtonPoint));

        // pull the rotate button slightly back towards the area center
        rotateButtonPoint.x -= vec[0] * Utils.dpToPx(10, getContext());
        rotateButtonPoint.y -= vec[1] * Utils.dpToPx(10, getContext());
    }

    public State getState() {
        return state;
    }

    /**
     * Drops every dot and the outline. lastTouchPoint is left alone and is reset at the next
     * ACTION_DOWN.
     */
    private void clearPath() {
        pathDots = new ArrayList<>();
        mainPath = new Path();
    }


    /**
     * Returns to an empty selection in fingerDraw with identity matrices. postInvalidate lets this
     * be called from a thread other than the UI thread.
     */
    public void clearAreas() {
        // A running offset search is cancelled, so its result is not applied to the cleared areas.
        if (mRunScript != null) mRunScript.cancel(false);
        clearPath();
        matrixAreaOrig = new Matrix();
        matrixAreaStamp = new Matrix();
        setStateInner(State.fingerDraw);
        postInvalidate();
    }

    /**
     * One brush dot in path coordinates. isAdd is false only for dots placed in eraseMode.
     */
    public static class CircleItem {
        public float x;
        public float y;
        public float radius;
        public boolean isAdd;

        public CircleItem(float x, float y, float radius, boolean isAdd) {
            this.x = x;
            this.isAdd = isAdd;
            this.y = y;
            this.radius = radius;
        }
    }

    public StampImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    /**
     * Sets up the shared paint. Its color is overwritten by setARGB before each outline is drawn,
     * and its 2 dp stroke width stays constant on screen because paths are mapped to view
     * coordinates before drawing.
     */
    @Override
    protected void init() {
        super.init();

        paint = new Paint();
        paint.setColor(Color.argb(128, 0, 255, 0));
        paint.setStrokeWidth(Utils.dpToPx(2, getContext()));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setAntiAlias(true);

        // Long press and double tap are off, so holding a finger still or tapping twice while
        // drawing does not trigger the base view's long-press or double-tap handling.
        mGestureDetector.setIsLongpressEnabled(false);
        mDoubleTapEnabled = false;

        // Setting the detector's private touch-slop square to 0 makes it report onScroll from the
        // first pixel of movement, so a stroke starts where the finger lands. If the field is not
        // found, the exception is printed and the default slop stays.
        try {
            // disable touch slop square
            Field field = mGestureDetector.getClass().getDeclaredField("mTouchSlopSquare");
            field.setAccessible(true);
            field.set(mGestureDetector, new Integer(0));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // The controller listeners are installed in a runnable posted to the constructing thread's
        // looper. Each forwards matrix changes to matrixChangeListener, which may still be null.
        new Handler(Looper.myLooper()).post(() -> {
            matrixControllerAreaOrig.setListener(() -> {
                if (matrixChangeListener != null) {
                    matrixChangeListener.update();
                }
            });
            matrixControllerAreaStamp.setListener(() -> {
                if (matrixChangeListener != null) {
                    matrixChangeListener.update();
                }
            });
        });
    }

    /**
     * Paints a dark gray background, then the bitmap, then overlays chosen by state. In areaWait
     * only the bitmap is drawn while the offset search runs. Show-original mode returns before any
     * overlay.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFF232323);
        if (getImageMatrix() == null) return;

        if (isShowOriginal) {
            drawOriginal(canvas);
            return;
        }


        drawBitmap(canvas);

        if (mainPath == null) return;

        // While the region is being brushed, only its outline through matrixAreaOrig is shown.
        if (state == State.fingerDraw ||
                state == State.eraseMode ||
                state == State.paintMode) {
            drawFingerPath(canvas);
        }

        // Once the areas exist, drawReplace renders the healed result first, so the outlines and
        // arrow sit on top of it.
        if (state == State.areaIdle ||
                state == State.areaMoveOrig ||
                state == State.areaMoveStamp ||
                state == State.rotateButtonStamp ||
                state == State.rotateButtonOrig) {
            drawReplace(canvas);
            if (isPathsDisplayOnIdle) {
                drawStampPath(canvas);
                drawMainPath(canvas);

                drawArrowFromMainToStampClip(canvas);
            }
        }
    }


    /**
     * Single-pointer drags go to the state handlers: drawing states add dots and rotate states
     * turn their matrix. The move states consume the drag here, because onTouchEvent hands their
     * motion to the matrix controllers. Two-pointer drags, and single-finger drags in areaIdle or
     * areaWait, pan the view with scrollBy.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // если двумя точками то вью

        if (e2.getPointerCount() < 2 &&
                e1.getPointerCount() < 2) {
            if (state == State.fingerDraw) {
                applayMeshController(e2, distanceX, distanceY);
                return true;
            }

            if (state == State.paintMode) {
                applayMeshController(e2, distanceX, distanceY);
                return true;
            }

            if (state == State.eraseMode) {
                applayMeshController(e2, distanceX, distanceY);
                return true;
            }

            if (state == State.areaMoveStamp) {
                return true;
            }
            if (state == State.rotateButtonOrig) {
                rotateMatrix(distanceX, distanceY, matrixAreaOrig);
                return true;
            }
            if (state == State.rotateButtonStamp) {
                rotateMatrix(distanceX, distanceY, matrixAreaStamp);
                return true;
            }
            if (state == State.areaMoveOrig) {
                return true;
            }
        }
        scrollBy(-distanceX, -distanceY);
        invalidate();
        return true;
    }

    /**
     * Empty on purpose: taps are finished by onSingleTapListener on ACTION_UP instead.
     */
    @Override
    protected void onSingleTapUp(MotionEvent e) {
    }

    /**
     * Returning false means no fling motion starts after a drag.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Only the point is used; the distances are ignored. A dot is added only if the gesture has
     * not had a second pointer.
     */
    private void applayMeshController(int x, int y, float distanceX, float distanceY) {
        Bitmap tempBitmap = getBitmap();
        if (tempBitmap == null || tempBitmap.isRecycled()) return;

        if (!isDoublePoints) {
            addPointToPath(x, y);
        }

        invalidate();
    }

    /**
     * Maps the touch into path coordinates: first through the inverted image matrix into bitmap
     * pixels, then through the inverted matrixAreaOrig. Example: with image scale 2 and
     * translation (10, 20), touch (110, 220) gives bitmap (50, 100); with an identity orig matrix,
     * that is also the path point. The result is truncated to int.
     */
    private void applayMeshController(MotionEvent e2, float distanceX, float distanceY) {
        Matrix matrix = new Matrix();
        new Matrix(getImageMatrix()).invert(matrix);


        Matrix matrix2 = new Matrix();
        new Matrix(matrixAreaOrig).invert(matrix2);


        float[] f = new float[2];
        f[0] = e2.getX();
        f[1] = e2.getY();

        matrix.mapPoints(f);
        matrix2.mapPoints(f);

        int x = (int) f[0];
        int y = (int) f[1];


        float[] dst = new float[2];
        dst[0] = distanceX;
        dst[1] = distanceY;

        matrix.mapVectors(dst);
        matrix2.mapPoints(dst);

        applayMeshController(x, y, (int) dst[0], (int) dst[1]);
    }


    /**
     * Hit test of a touch against the original placement of the region.
     */
    private boolean isMotionEventInOrigArea(MotionEvent e2) {
        return isMotionEventInArea(e2, matrixAreaOrig);
    }

    /**
     * Hit test of a touch against the stamp placement of the region.
     */
    private boolean isMotionEventInStampArea(MotionEvent e2) {
        return isMotionEventInArea(e2, matrixAreaStamp);
    }

    /**
     * Maps view coordinates to bitmap pixels only, without any area matrix, truncating to int.
     */
    private Point motionEventToBitmapPoint(MotionEvent e2) {
        Matrix matrix = new Matrix();
        new Matrix(getImageMatrix()).invert(matrix);

        float[] f = new float[2];
        f[0] = e2.getX();
        f[1] = e2.getY();

        matrix.mapPoints(f);
        int x = (int) f[0];
        int y = (int) f[1];
        return new Point(x, y);
    }

    /**
     * Turns a 20 dp brush radius on screen into bitmap pixels, so the brush looks the same size at
     * any zoom. Example: at density 2 that is 40 view px, and with the image zoomed to 2x, the
     * inverse matrix's mapRadius gives 20 bitmap px.
     */
    private float getSpotSize() {
        float blushSize = Utils.dpToPx(20, getContext());

        Matrix matrix = new Matrix();
        new Matrix(getImageMatrix()).invert(matrix);

        blushSize = matrix.mapRadius(blushSize);

        return blushSize;
    }

    /**
     * Adds brush dots only in fingerDraw, eraseMode or paintMode, and never while the offset
     * search is running.
     */
    private void addPointToPath(int x, int y) {
        if (state == State.fingerDraw ||
                state == State.eraseMode ||
                state == State.paintMode) {
        } else {
            return;
        }

        if (mRunScript != null) return;

        float blushSize = getSpotSize();

        // Moves shorter than half the radius are ignored: with a radius of 20, any point within 10
        // of the last dot adds nothing.
        if (lastTouchPoint != null) {
            double dist = UtilsRect.distance(lastTouchPoint, new PointF(x, y));
            if (dist <= (blushSize / 2f)) {
                return;
            }
        }

        // At the first point of a gesture, the last point becomes the point itself, so dotCount
        // below is 0 and a single dot is placed.
        if (lastTouchPoint == null) {
            lastTouchPoint = new PointF(x, y);
        }

        float x0 = lastTouchPoint.x;
        float y0 = lastTouchPoint.y;

        // fill the gap from the last point with dots spaced half a spot apart
        int dotCount = (int) Math.ceil(UtilsRect.distance(lastTouchPoint, new PointF(x, y))
                / (blushSize / 2.));


        // Example: radius 20 gives a step of 10. From (0, 0) to (25, 0), dotCount = ceil(25 / 10)
        // = 3, so dots are added for k = 1, 2 and 3, the last one at fraction 1, which is the new
        // point itself.
        for (int k = 1; k <= dotCount; k++) {
            int x1 = (int) Utils.range(k * 1. / dotCount, x0, x);
            int y1 = (int) Utils.range(k * 1. / dotCount, y0, y);


            addPointForce(x1, y1, blushSize);
        }

        // dotCount is 0 only when the new point equals lastTouchPoint, which happens for the first
        // dot of a gesture.
        if (dotCount == 0) {
            addPointForce(x, y, blushSize);
        }

        lastTouchPoint = new PointF(x, y);

        // Notifies the listener once per accepted point, after all of its dots are in.
        if (matrixChangeListener != null) {
            matrixChangeListener.update();
        }
    }

    /**
     * Records the dot and merges its circle into mainPath. On KitKat and later, Path.op unions the
     * circle, or subtracts it in eraseMode. On older versions circles are only appended, with
     * erase circles wound counter-clockwise, so under the default winding fill an erase circle
     * over a single add circle leaves a hole.
     */
    private void addPointForce(int x, int y, float blushSize) {
        pathDots.add(new CircleItem(x, y, blushSize, state != State.eraseMode));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            Path pathAdd = new Path();
            pathAdd.addCircle(x, y, blushSize, Path.Direction.CW);

            mainPath.op(pathAdd, state == State.eraseMode ? Path.Op.DIFFERENCE : Path.Op.UNION);
        } else {
            Path.Direction direction = state == State.eraseMode ? Path.Direction.CCW : Path.Direction.CW;

            mainPath.addCircle(x, y, blushSize, direction);

        }
    }

    /**
     * A point inside any erase dot counts as outside, even if add dots also cover it. Otherwise it
     * is inside when it lies within the radius of any add dot. The order in which dots were added
     * plays no part.
     */
    private boolean isMotionEventInArea(MotionEvent e2, Matrix matrix) {
        if (isMotionEventInArea(e2, matrix, false)) return false;
        return isMotionEventInArea(e2, matrix, true);
    }

    /**
     * Maps the touch to bitmap pixels and then through the inverse of the given area matrix into
     * path coordinates. It compares that point against dots of the requested kind only. An empty
     * dot list always gives false.
     */
    private boolean isMotionEventInArea(MotionEvent e2, Matrix matrix, boolean isAdd) {
        if (matrix == null) return false;

        if (pathDots == null) return false;
        if (pathDots.size() <= 0) return false;

        Point point = motionEventToBitmapPoint(e2);

        Matrix matrix2 = new Matrix();
        matrix.invert(matrix2);

        float[] f = new float[2];
        f[0] = point.x;
        f[1] = point.y;

        matrix2.mapPoints(f);

        PointF rectPoint = new PointF(f[0], f[1]);

        Paint paint1 = new Paint();
        paint1.setColor(Color.BLACK);
        paint1.setStyle(Paint.Style.FILL_AND_STROKE);

        for (CircleItem path : pathDots) {
            if (isAdd != path.isAdd) continue;

            if (UtilsRect.distance(rectPoint, new PointF(path.x, path.y)) <= path.radius) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs only once per stroke: it requires fingerDraw and no running search. Entering areaWait
     * first stops addPointToPath from adding dots until the result arrives.
     */
    private void onFingerUp() {
        if (state != State.fingerDraw) return;
        if (mRunScript != null) return;

        setStateInner(State.areaWait);
        mRunScript = new RunScript().execute();
    }

    /**
     * Background offset search. Its result replaces both placement matrices, and it finishes on
     * the UI thread by moving to areaIdle.
     */
    class RunScript extends AsyncTask<Region, String, String> {

        @Override
        protected String doInBackground(Region... params) {
            // 10 equals Thread.MAX_PRIORITY.
            Thread.currentThread().setPriority(10);

            // Created on first use on the worker thread and kept for later runs.
            if (healingApplayer == null) {
                healingApplayer = new HealingApplayer(getContext());
            }

            // Fallback for when setImageBitmap did not fill the copy.
            if (tempBitmap == null) {
                tempBitmap = getBitmap().copy(Bitmap.Config.ARGB_8888, true);
            }

            PointF offser = healingApplayer.getRegionOffset(tempBitmap, mainPath);
            // Cleared areas cancel the task, and their matrices must not be overwritten.
            if (isCancelled()) return "";

            // Any earlier moves are discarded: the original placement becomes identity and the
            // stamp becomes a pure shift. Example: offset (40, -15) puts the stamp copy of the
            // path 40 bitmap px right and 15 px up.
            matrixAreaOrig = new Matrix();
            matrixAreaStamp = new Matrix();
            matrixAreaStamp.postTranslate(offser.x, offser.y);

            return "";
        }

        /**
         * Entering areaIdle places the rotate button for the new path. mRunScript is cleared last,
         * which lets brushing and the next search happen again.
         */
        @Override
        protected void onPostExecute(String path) {
            super.onPostExecute(path);

            setStateInner(State.areaIdle);
            invalidate();

            mRunScript = null;
        }

        // A task cancelled by clearAreas leaves the state alone and only lets input in again.
        @Override
        protected void onCancelled(String s) {
            mRunScript = null;
        }
    }

    /**
     * Finishes a single-finger gesture in fingerDraw: the lift point becomes a final dot.
     * onFingerUp is posted so the search starts after the current touch handling has returned.
     */
    private void onSingleTap(MotionEvent e) {
        if (state != State.fingerDraw) return;

        if (e == null) return;

        Matrix matrix = new Matrix();
        new Matrix(getImageMatrix()).invert(matrix);


        Matrix matrix2 = new Matrix();
        new Matrix(matrixAreaOrig).invert(matrix2);


        float[] f = new float[2];
        f[0] = e.getX();
        f[1] = e.getY();
        matrix.mapPoints(f);
        matrix2.mapPoints(f);
        int x = (int) f[0];
        int y = (int) f[1];

        Bitmap tempBitmap = getBitmap();
        if (tempBitmap == null || tempBitmap.isRecycled()) return;

        addPointToPath(x, y);

        invalidate();

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onFingerUp();
            }
        });


    }

    /**
     * Raw-event filter that onTouchEvent runs for every event outside the move states. It tracks
     * multi-touch and turns a single-finger lift into the end of a stroke.
     */
    private class onSingleTapListener {
        public onSingleTapListener() {
        }

        public void onEvent(MotionEvent e) {
            if (e == null) return;

            // A fresh single-finger gesture starts out as a possible stroke.
            if (e.getAction() == MotionEvent.ACTION_DOWN && e.getPointerCount() == 1) {
                isDoublePoints = false;
            }

            // A second pointer turns the gesture into a pan or zoom, and in fingerDraw the region
            // brushed so far is thrown away.
            if (e.getPointerCount() > 1) {
                isDoublePoints = true;
                if (state == State.fingerDraw) {
                    clearPath();
                }
            }

            // A cancelled gesture drops the selection drawn so far instead of finishing it.
            if (e.getAction() == MotionEvent.ACTION_CANCEL) {
                if (state == State.fingerDraw) {
                    clearPath();
                }
                invalidate();
            }

            // Only gestures that never had a second pointer end a stroke.
            if (e.getAction() == MotionEvent.ACTION_OUTSIDE
                    || e.getAction() == MotionEvent.ACTION_UP) {
                if (!isDoublePoints) {
                    onSingleTap(e);
                    isDoublePoints = false;
                }
            }
        }
    }

    /**
     * Returns the host EditActivity's bitmap. It returns null if that bitmap is recycled or the
     * host is not an EditActivity.
     */
    public Bitmap getOriginalBitmap() {
        Bitmap tempBitmap = null;
        if (Utils.getEditActivity(getContext()) instanceof EditActivity) {
            tempBitmap = Utils.getEditActivity(getContext()).getBitmap();

            if (tempBitmap == null || tempBitmap.isRecycled()) return null;
        }

        return tempBitmap;
    }

    /**
     * Draws the host's bitmap under the current image matrix, clipped to the size of the displayed
     * bitmap, so an original of another size is cropped to the same frame.
     */
    private void drawOriginal(Canvas canvas, Bitmap tempBitmap) {
        Bitmap bitmap = getOriginalBitmap();
        if (bitmap == null || bitmap.isRecycled()) return;

        canvas.save();
        canvas.concat(getImageMatrix());
        canvas.clipRect(0, 0, tempBitmap.getWidth(), tempBitmap.getHeight());
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.restore();
    }

    private void drawOriginal(Canvas canvas) {
        Bitmap bitmap = getBitmap();
        if (bitmap == null || bitmap.isRecycled()) return;

        drawOriginal(canvas, bitmap);
    }

    /**
     * Draws the displayed bitmap under the image matrix, clipped to its own bounds.
     */
    private void drawBitmap(Canvas canvas) {
        Bitmap bitmap = getBitmap();
        if (bitmap == null || bitmap.isRecycled()) return;

        canvas.save();
        canvas.concat(getImageMatrix());
        canvas.clipRect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.restore();
    }

    /**
     * Samples both placed outlines every 3 dp in view pixels and compares every pair to find the
     * closest one. Example: outlines of 300 and 240 px at 6 px spacing give 50 × 40 = 2000
     * distance checks. The arrow runs from the stamp point to the original point.
     */
    private void drawArrowFromMainToStamp(Canvas canvas) {
        if (canvas == null) return;

        Bitmap bitmap = getBitmap();
        if (bitmap == null || bitmap.isRecycled()) return;

        if (matrixAreaStamp == null) return;

        canvas.save();

        Path pathStamp = new Path(mainPath);
        pathStamp.transform(matrixAreaStamp);
        pathStamp.transform(getImageMatrix());

        Path pathOrig = new Path(mainPath);
        pathOrig.transform(matrixAreaOrig);
        pathOrig.transform(getImageMatrix());

        PathMeasure measureStamp = new PathMeasure(pathStamp, false);
        PathMeasure measureOrig = new PathMeasure(pathOrig, false);

        float[] minStamp = new float[]{0, 0};
        float[] minOrig = new float[]{0, 0};
        double min = Float.MAX_VALUE;


        float dotCount1 = measureStamp.getLength() / Utils.dpToPx(3, getContext());
        float dotCount2 = measureOrig.getLength() / Utils.dpToPx(3, getContext());

        // find the closest pair of points on both contours
        for (int k1 = 0; k1 < dotCount1; k1++) {
            for (int k2 = 0; k2 < dotCount2; k2++) {
                float[] stampPoint = new float[]{0, 0};
                float[] origPoint = new float[]{0, 0};

                measureStamp.getPosTan(measureStamp.getLength() * ((k1 * 1.f) / dotCount1), stampPoint, null);
                measureOrig.getPosTan(measureOrig.getLength() * ((k2 * 1.f) / dotCount2), origPoint, null);

                double ll = UtilsVector.vectorLength(
                        UtilsVector.vectorByDots(
                                stampPoint[0], stampPoint[1], origPoint[0], origPoint[1]
                        )
                );

                if (ll < min) {
                    min = ll * 1.;
                    minStamp = stampPoint;
                    minOrig = origPoint;
                }
            }
        }

        drawArrow(minStamp[0], minStamp[1], minOrig[0], minOrig[1], canvas);

        canvas.restore();
    }

    /**
     * Treats each placement as a circle centered on its bounding box, with the box's half-diagonal
     * as radius. It skips drawing when the boxes intersect or the circles overlap: two 100 × 100
     * boxes have radius about 70.7 each, so their centers must be at least about 141.4 apart.
     */
    private void drawArrowFromMainToStampCircle(Canvas canvas) {
        if (canvas == null) return;

        Bitmap bitmap = getBitmap();
        if (bitmap == null || bitmap.isRecycled()) return;

        if (matrixAreaStamp == null) return;

        canvas.save();

        Path pathStamp = new Path(mainPath);
        pathStamp.transform(matrixAreaStamp);
        pathStamp.transform(getImageMatrix());

        Path pathOrig = new Path(mainPath);
        pathOrig.transform(matrixAreaOrig);
        pathOrig.transform(getImageMatrix());

        RectF rectStamp = new RectF();
        RectF rectOrig = new RectF();

        pathStamp.computeBounds(rectStamp, false);
        pathOrig.computeBounds(rectOrig, false);

        if (rectStamp.intersect(rectOrig)) return;

        double radStamp = UtilsVector.vectorLength(
                UtilsVector.vectorByDots(rectStamp.centerX(), rectStamp.centerY(), rectStamp.left, rectStamp.top)
        );
        double radOrig = UtilsVector.vectorLength(
                UtilsVector.vectorByDots(rectOrig.centerX(), rectOrig.centerY(), rectOrig.left, rectOrig.top)
        );

        double p1[] = new double[]{rectStamp.centerX(), rectStamp.centerY()};
        double p2[] = new double[]{rectOrig.centerX(), rectOrig.centerY()};

        double vec1[] = UtilsVector.vectorByDots(p1[0], p1[1], p2[0], p2[1]);
        double vec2[] = UtilsVector.vectorByDots(p2[0], p2[1], p1[0], p1[1]);


        if (UtilsVector.vectorLength(vec1) < radStamp + radOrig) return;


        vec1 = UtilsVector.vectorNormal(vec1);
        vec2 = UtilsVector.vectorNormal(vec2);

        vec1 = UtilsVector.vectorMultiply(vec1, -radStamp);
        vec2 = UtilsVector.vectorMultiply(vec2, -radOrig);

        vec1 = UtilsVector.vectorSum(p1, vec1);
        vec2 = UtilsVector.vectorSum(p2, vec2);


        drawArrow((float) vec1[0], (float) vec1[1], (float) vec2[0], (float) vec2[1], canvas);

        canvas.restore();
    }

    private void drawArrowFromMainToStampClip(Canvas canvas) {
        // Path.op, used below, needs API 19.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;

        if (canvas == null) return;

        Bitmap bitmap = getBitmap();
        if (bitmap == null || bitmap.isRecycled()) return;

        if (matrixAreaStamp == null) return;

        canvas.save();

        if (isClipPathsByBitmapRect) {
            RectF bitmapRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());

            getImageMatrix().mapRect(bitmapRect);

            canvas.clipRect(bitmapRect);
        }

        Path pathStamp = new Path(mainPath);
        pathStamp.transform(matrixAreaStamp);
        pathStamp.transform(getImageMatrix());

        Path pathOrig = new Path(mainPath);
        pathOrig.transform(matrixAreaOrig);
        pathOrig.transform(getImageMatrix());

        RectF rectStamp = new RectF();
        RectF rectOrig = new RectF();

        pathStamp.computeBounds(rectStamp, false);
        pathOrig.computeBounds(rectOrig, false);

        // thin strip between both area centers
        Path pathDraw = new Path();
        pathDraw.moveTo(rectStamp.centerX(), rectStamp.centerY());
        pathDraw.lineTo(rectOrig.centerX(), rectOrig.centerY());
        pathDraw.lineTo(rectOrig.centerX() + 1, rectOrig.centerY());
        pathDraw.lineTo(rectStamp.centerX(), rectStamp.centerY() + 1);
        pathDraw.close();

        // Intersecting the strip with each outline leaves the part of the center line inside that
        // area; the bounding boxes of those parts are used below.
        Path pathDraw1 = new Path(pathDraw);
        pathDraw1.op(pathStamp, Path.Op.INTERSECT);

        Path pathDraw2 = new Path(pathDraw);
        pathDraw2.op(pathOrig, Path.Op.INTERSECT);

        RectF rectStamp2 = new RectF();
        RectF rectOrig2 = new RectF();

        pathDraw1.computeBounds(rectStamp2, false);
        pathDraw2.computeBounds(rectOrig2, false);


        float[] centerStamp = new float[]{rectStamp.centerX(), rectStamp.centerY()};
        float[] centerOrig = new float[]{rectOrig.centerX(), rectOrig.centerY()};
        float[] pointStamp = new float[]{rectStamp.centerX(), rectStamp.centerY()};
        float[] pointOrig = new float[]{rectOrig.centerX(), rectOrig.centerY()};


        // Moves the stamp end from the stamp center to the edge of its box that faces the original
        // center, one axis at a time. If the intersection is empty, the end stays at the center.
        if (rectStamp2.width() > 0 && rectStamp2.height() > 0) {
            if (centerOrig[0] > rectStamp2.right) {
                pointStamp[0] = rectStamp2.right;
            }
            if (centerOrig[0] < rectStamp2.left) {
                pointStamp[0] = rectStamp2.left;
            }
            if (centerOrig[1] < rectStamp2.top) {
                pointStamp[1] = rectStamp2.top;
            }
            if (centerOrig[1] > rectStamp2.bottom) {
                pointStamp[1] = rectStamp2.bottom;
            }
        }

        // Same for the original end, toward the stamp center.
        if (rectOrig2.width() > 0 && rectOrig2.height() > 0) {
            if (centerStamp[0] > rectOrig2.right) {
                pointOrig[0] = rectOrig2.right;
            }
            if (centerStamp[0] < rectOrig2.left) {
                pointOrig[0] = rectOrig2.left;
            }
            if (centerStamp[1] < rectOrig2.top) {
                pointOrig[1] = rectOrig2.top;
            }
            if (centerStamp[1] > rectOrig2.bottom) {
                pointOrig[1] = rectOrig2.bottom;
            }
        }


        // Radius-1 circles around each end serve as point probes for the overlap test below.
        Path pathTest1 = new Path();
        Path pathTest2 = new Path();

        pathTest1.addCircle(pointStamp[0], pointStamp[1], 1, Path.Direction.CCW);

        pathTest2.addCircle(pointOrig[0], pointOrig[1], 1, Path.Direction.CCW);

        // skip the arrow when one end point lies inside the other area
        pathStamp.op(pathTest2, Path.Op.INTERSECT);
        RectF rectTest1 = new RectF();
        pathStamp.computeBounds(rectTest1, false);
        // pathStamp and pathOrig are local copies, so these intersections leave mainPath
        // untouched.
        if (rectTest1.width() != 0 && rectTest1.height() != 0) return;

        pathOrig.op(pathTest1, Path.Op.INTERSECT);

        RectF rectTest2 = new RectF();
        pathOrig.computeBounds(rectTest2, false);
        if (rectTest2.width() != 0 && rectTest2.height() != 0) return;

        double vecCenterToStamp[] = UtilsVector.vectorByDots(centerStamp[0], centerStamp[1], pointStamp[0], pointStamp[1]);
        double vecCenterToOrig[] = UtilsVector.vectorByDots(centerStamp[0], centerStamp[1], pointOrig[0], pointOrig[1]);

        // If the stamp end is farther from the stamp center than the original end, the ends have
        // crossed because the areas overlap along the line, and no arrow is drawn.
        if (UtilsVector.vectorLength(vecCenterToStamp) > UtilsVector.vectorLength(vecCenterToOrig)) return;

        double vecParralelSize = Utils.dpToPx(5, getContext());
        double marginSize = Utils.dpToPx(7, getContext());

        double len = UtilsVector.vectorLength(
                UtilsVector.vectorByDots(pointStamp[0], pointStamp[1], pointOrig[0], pointOrig[1])
        );

        // The gap must be at least 2 × 5 dp + 7 dp, which is 34 px at density 2.
        if (len < (2 * vecParralelSize) + marginSize) return;

        // Each end is pushed 5 dp outward along the line, into its own area. Example at density 2:
        // centers (100, 100) and (300, 100), with the strip inside the stamp spanning x 60 to 140
        // and inside the original x 260 to 340, give ends (140, 100) and (260, 100). The gap is
        // 120 px, and the arrow is drawn from (130, 100) to (270, 100).
        double vec[] = UtilsVector.vectorByDots(pointStamp[0], pointStamp[1], pointOrig[0], pointOrig[1]);
        vec = UtilsVector.vectorNormal(vec);

        double vec2[] = UtilsVector.vectorMultiply(vec, -vecParralelSize);
        vec = UtilsVector.vectorMultiply(vec, vecParralelSize);

        double p1[] = UtilsVector.vectorSum(new double[]{pointStamp[0], pointStamp[1]}, vec2);
        double p2[] = UtilsVector.vectorSum(new double[]{pointOrig[0], pointOrig[1]}, vec);

        drawArrow((float) p1[0], (float) p1[1], (float) p2[0], (float) p2[1], canvas);

        canvas.restore();
    }

    /**
     * Draws the outline through matrixAreaOrig and the image matrix straight into view
     * coordinates, without concatenating the canvas, so the stroke keeps its 2 dp width at any
     * zoom.
     */
    private void drawFingerPath(Canvas canvas) {
        Bitmap bitmap = getBitmap();
        if (bitmap == null || bitmap.isRecycled()) return;

        canvas.save();

        Path pathStamp = new Path(mainPath);
        pathStamp.transform(matrixAreaOrig);
        pathStamp.transform(getImageMatrix());

        if (isClipPathsByBitmapRect) {

            RectF bitmapRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            getImageMatrix().mapRect(bitmapRect);
            canvas.clipRect(bitmapRect);
        }

        paint.setARGB(0xFF, 0x0C, 0x9C, 0xF8);
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(null);

        canvas.drawPath(pathStamp, paint);

        canvas.restore();
    }

    /**
     * Same outline drawing as drawFingerPath, but skipped when matrixAreaOrig is null.
     */
    private void drawMainPath(Canvas canvas) {
        Bitmap bitmap = getBitmap();
        if (bitmap == null || bitmap.isRecycled()) return;


        if (matrixAreaOrig == null) return;

        canvas.save();

        Path pathStamp = new Path(mainPath);
        pathStamp.transform(matrixAreaOrig);
        pathStamp.transform(getImageMatrix());

        if (isClipPathsByBitmapRect) {

            RectF bitmapRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            getImageMatrix().mapRect(bitmapRect);
            canvas.clipRect(bitmapRect);
        }


        paint.setARGB(0xFF, 0x0C, 0x9C, 0xF8);
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(null);

        canvas.drawPath(pathStamp, paint);

        canvas.restore();
    }

    /**
     * Outline of the stamp placement, mapped through matrixAreaStamp and then the image matrix.
     */
    private void drawStampPath(Canvas canvas) {
        Bitmap bitmap = getBitmap();
        if (bitmap == null || bitmap.isRecycled()) return;


        if (matrixAreaStamp == null) return;

        canvas.save();

        Path pathStamp = new Path(mainPath);
        pathStamp.transform(matrixAreaStamp);
        pathStamp.transform(getImageMatrix());

        if (isClipPathsByBitmapRect) {

            RectF bitmapRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            getImageMatrix().mapRect(bitmapRect);
            canvas.clipRect(bitmapRect);
        }


        paint.setARGB(0xFF, 0x0C, 0x9C, 0xF8);
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(null);

        canvas.drawPath(pathStamp, paint);

        canvas.restore();
    }

    /**
     * Maps the four corners of the untransformed path's bounds through the area and image
     * matrices, so a rotated area shows as a rotated quadrilateral rather than an axis-aligned
     * box.
     */
    private void drawMainPathRect(Canvas canvas) {
        Bitmap bitmap = getBitmap();
        if (bitmap == null || bitmap.isRecycled()) return;

        if (matrixAreaOrig == null) return;


        canvas.save();

        if (isClipPathsByBitmapRect) {

            RectF bitmapRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            getImageMatrix().mapRect(bitmapRect);
            canvas.clipRect(bitmapRect);
        }

        paint.setARGB(0xFF, 0x0C, 0x9C, 0xF8);
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(null);


        PointF points[] = getPathBoundsOnView(matrixAreaOrig);


        Path pathDraw = new Path();

        pathDraw.moveTo(points[0].x, points[0].y);
        pathDraw.lineTo(points[1].x, points[1].y);
        pathDraw.lineTo(points[2].x, points[2].y);
        pathDraw.lineTo(points[3].x, points[3].y);

        pathDraw.lineTo(points[0].x, points[0].y);


        canvas.drawPath(pathDraw, paint);


        canvas.restore();
    }

    /**
     * Corner outline like drawMainPathRect, but for matrixAreaStamp.
     */
    private void drawStampPathRect(Canvas canvas) {
        Bitmap bitmap = getBitmap();
        if (bitmap == null || bitmap.isRecycled()) return;


        if (matrixAreaStamp == null) return;

        canvas.save();

        RectF clipRect = new RectF();
        new Path(mainPath).computeBounds(clipRect, false);

        if (isClipPathsByBitmapRect) {

            RectF bitmapRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            getImageMatrix().mapRect(bitmapRect);
            canvas.clipRect(bitmapRect);
        }

        paint.setARGB(0xFF, 0x0C, 0x9C, 0xF8);
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(null);


        PointF points[] = getPathBoundsOnView(matrixAreaStamp);


        Path pathDraw = new Path();

        pathDraw.moveTo(points[0].x, points[0].y);
        pathDraw.lineTo(points[1].x, points[1].y);
        pathDraw.lineTo(points[2].x, points[2].y);
        pathDraw.lineTo(points[3].x, points[3].y);

        pathDraw.lineTo(points[0].x, points[0].y);

        canvas.drawPath(pathDraw, paint);

        canvas.restore();
    }

    /**
     * Draws a 10 dp circle at rotateButtonPoint after mapping it through matrixAreaOrig and the
     * image matrix.
     */
    private void drawStampRotateButton(Canvas canvas) {
        Bitmap bitmap = getBitmap();
        if (bitmap == null || bitmap.isRecycled()) return;


        if (matrixAreaOrig == null) return;

        canvas.save();


        if (isClipPathsByBitmapRect) {

            RectF bitmapRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            getImageMatrix().mapRect(bitmapRect);
            canvas.clipRect(bitmapRect);
        }

        paint.setARGB(0xFF, 0x0C, 0x9C, 0xF8);
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(null);


        PointF point = (new PointF(rotateButtonPoint.x, rotateButtonPoint.y));
        PointF points[] = UtilsRect.applayMatrixToPoints(
                UtilsRect.applayMatrixToPoints(new PointF[]{point},
                        matrixAreaOrig),
                getImageMatrix());


        canvas.drawCircle(points[0].x, points[0].y, Utils.dpToPx(10, getContext()), paint);

        canvas.restore();
    }

    /**
     * Draws a 10 dp circle at rotateButtonPoint after mapping it through matrixAreaStamp and the
     * image matrix.
     */
    private void drawOrigRotateButton(Canvas canvas) {
        Bitmap bitmap = getBitmap();
        if (bitmap == null || bitmap.isRecycled()) return;


        if (matrixAreaStamp == null) return;

        canvas.save();


        if (isClipPathsByBitmapRect) {

            RectF bitmapRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            getImageMatrix().mapRect(bitmapRect);
            canvas.clipRect(bitmapRect);
        }

        paint.setARGB(0xFF, 0x0C, 0x9C, 0xF8);
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(null);


        PointF point = (new PointF(rotateButtonPoint.x, rotateButtonPoint.y));
        PointF points[] = UtilsRect.applayMatrixToPoints(
                UtilsRect.applayMatrixToPoints(new PointF[]{point},
                        matrixAreaStamp),
                getImageMatrix());


        canvas.drawCircle(points[0].x, points[0].y, Utils.dpToPx(10, getContext()), paint);

        canvas.restore();
    }

    private PointF[] vectorToPointsRect(PointF aa1, PointF aa2) {
        return new PointF[]{
                aa1,
                aa2
        };
    }

    /**
     * Returns the corners of mainPath's bounds in view coordinates, in the order
     * UtilsRect.rectToPoints gives. A null matrix yields four points at (0, 0).
     */
    private PointF[] getPathBoundsOnView(Matrix matrix) {
        if (matrix == null) {
            return new PointF[]{
                    new PointF(0, 0),
                    new PointF(0, 0),
                    new PointF(0, 0),
                    new PointF(0, 0),
            };
        }

        Path path = new Path(mainPath);


        RectF f = new RectF();
        path.computeBounds(f, false);

        PointF points[] = UtilsRect.rectToPoints(f);


        points = UtilsRect.applayMatrixToPoints(points,
                matrix);

        points = UtilsRect.applayMatrixToPoints(points,
                getImageMatrix());

        return points;
    }

    /**
     * The third corner is the rotate handle; rotateMatrix turns around the same corner, so the hit
     * test and the rotation agree.
     */
    private PointF getRotateButtonCenterStamp() {
        return getPathBoundsOnView(matrixAreaStamp)[2];
    }

    private PointF getRotateButtonCenterOrig() {
        return getPathBoundsOnView(matrixAreaOrig)[2];
    }

    private float getRotateButtonSize() {
        return Utils.dpToPx(20, getContext());
    }


    /**
     * Hit test in view pixels: a touch within 20 dp of the handle corner.
     */
    private boolean isInStampButtonRotate(MotionEvent e2) {
        return UtilsRect.distance(getRotateButtonCenterStamp(), new PointF(e2.getX(), e2.getY())) < getRotateButtonSize();
    }

    private boolean isInOrigButtonRotate(MotionEvent e2) {
        return UtilsRect.distance(getRotateButtonCenterOrig(), new PointF(e2.getX(), e2.getY())) < getRotateButtonSize();
    }

    /**
     * Draws the shaft and then two barbs from the stop point. Each barb runs along the line
     * direction plus or minus its orthogonal, scaled by 8 dp, so the barbs sit on both sides of
     * the line at its stop end.
     */
    private void drawArrow(float startX, float startY, float stopX, float stopY, Canvas canvas) {
        double[] vectorNormal = UtilsVector.vectorByDots(startX, startY, stopX, stopY);
        vectorNormal = UtilsVector.vectorNormal(vectorNormal);

        double[] vecPl = UtilsVector.vectorOrthogonal(vectorNormal);
        double[] vecMi = UtilsVector.vectorNegative(vecPl);

        vecPl = UtilsVector.vectorSum(vectorNormal, vecPl);
        vecMi = UtilsVector.vectorSum(vectorNormal, vecMi);


        // arrow size
        double size = Utils.dpToPx(8, getContext());
        double size2 = Utils.dpToPx(8, getContext());

        vecPl = UtilsVector.vectorMultiply(vecPl, size);
        vecMi = UtilsVector.vectorMultiply(vecMi, size2);

        canvas.drawLine(startX, startY, stopX, stopY, paint);
        canvas.drawLine(stopX, stopY, stopX + (float) vecPl[0], stopY + (float) vecPl[1], paint);
        canvas.drawLine(stopX, stopY, stopX + (float) vecMi[0], stopY + (float) vecMi[1], paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Each new single-finger gesture starts a new run of dots instead of joining the previous
        // stroke.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && ev.getPointerCount() == 1) {
            lastTouchPoint = null;
        }


        // Hit tests run in order, and a later match overrides an earlier one: the original area
        // beats the stamp where they overlap, and an enabled rotate button beats both.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && ev.getPointerCount() == 1) {
            if (state == State.areaIdle) {
                if (isMotionEventInStampArea(ev)) {
                    setStateInner(State.areaMoveStamp);
                }
                if (isMotionEventInOrigArea(ev)) {
                    setStateInner(State.areaMoveOrig);
                }

                if (isInOrigButtonRotate(ev) && isRotationByButtonEnable) {
                    setStateInner(State.rotateButtonOrig);
                }
                if (isInStampButtonRotate(ev) && isRotationByButtonEnable) {
                    setStateInner(State.rotateButtonStamp);
                }
            }
        }

        // The ACTION_DOWN that just switched the state already lands here, so the controller sees
        // the whole drag from its start. The matrix and bounds are reloaded on every event,
        // because history or the search may have replaced them.
        if (state == State.areaMoveStamp) {
            if ((mainPath != null) && (matrixAreaStamp != null) && (matrixControllerAreaStamp != null)) {
                RectF rect = new RectF();
                mainPath.computeBounds(rect, false);

                matrixControllerAreaStamp.setMatrix(matrixAreaStamp);
                matrixControllerAreaStamp.setInitialRect(rect);

                // The controller gets the inverse of the image scale, for example 0.5 when zoomed
                // to 2x, since the matrix it edits works in bitmap pixels.
                matrixControllerAreaStamp.setScaleXTranslate(1 / Utils.getMatrixScaleX(getImageMatrix()));
                matrixControllerAreaStamp.setScaleYTranslate(1 / Utils.getMatrixScaleY(getImageMatrix()));

                matrixControllerAreaStamp.onTouchEvent(ev);

                normalizeMatrix(matrixAreaStamp);


                postInvalidate();
            }
        }

        if (state == State.areaMoveOrig) {
            if ((mainPath != null) && (matrixAreaOrig != null) && (matrixControllerAreaOrig != null)) {
                RectF rect = new RectF();
                mainPath.computeBounds(rect, false);

                matrixControllerAreaOrig.setMatrix(matrixAreaOrig);
                matrixControllerAreaOrig.setInitialRect(rect);

                matrixControllerAreaOrig.setScaleXTranslate(1 / Utils.getMatrixScaleX(getImageMatrix()));
                matrixControllerAreaOrig.setScaleYTranslate(1 / Utils.getMatrixScaleY(getImageMatrix()));

                matrixControllerAreaOrig.onTouchEvent(ev);

                normalizeMatrix(matrixAreaOrig);

                postInvalidate();
            }
        }


        // While an area is being dragged, the base view gets no events, so the image does not pan
        // or zoom under the finger.
        if (state != State.areaMoveStamp &&
                state != State.areaMoveOrig) {
            onSingleTapListener.onEvent(ev);

            // While a pinch is in progress, the gesture detector is also fed directly, before the
            // base view sees the event.
            if (mScaleDetector.isInProgress()) {
                mGestureDetector.onTouchEvent(ev);
            }
            super.onTouchEvent(ev);
        }

        // Paint, erase, move and rotate last one gesture each: lifting or cancelling returns to
        // areaIdle, so setPaintMode or setEraseMode must be called again for the next stroke.
        if (ev.getAction() == MotionEvent.ACTION_CANCEL
                || ev.getAction() == MotionEvent.ACTION_UP
                || ev.getAction() == MotionEvent.ACTION_OUTSIDE) {
            if (state == State.areaMoveStamp
                    || state == State.areaMoveOrig
                    || state == State.paintMode
                    || state == State.eraseMode
                    || state == State.rotateButtonOrig
                    || state == State.rotateButtonStamp) {


                setStateInner(State.areaIdle);

                invalidate();
            }
        }

        // Every event is consumed, so this view keeps the whole gesture.
        return true;
    }

    /**
     * mapRadius(1) gives the matrix's average scale. Example: at 12.5 the factor is 10 / 12.5 =
     * 0.8, which brings it back to 10, applied around the coordinates of the path bounds center.
     */
    private void normalizeMatrix(Matrix matrix) {
        RectF rect = new RectF();
        mainPath.computeBounds(rect, false);
        PointF point = new PointF(rect.centerX(), rect.centerY());

        float scale = matrix.mapRadius(1);

        float scaleMin = 10;

        // limit the area scale to 10x
        if (scale > scaleMin) {
            float scaleM = scaleMin / scale;
            matrix.postScale(scaleM, scaleM, point.x, point.y);
        }
    }

    /**
     * Turns the handle corner's drag into a scale and rotation about the area's center on screen.
     * Example: center (0, 0), handle (100, 0), and the finger moves to (0, 100), so dX = 100 and
     * dY = -100. Both lengths are 100, so the scale is 1, and the angles 0° and 90° give a 90°
     * rotation.
     */
    private void rotateMatrix(float dX, float dY, Matrix matrix) {
        PointF[] points = getPathBoundsOnView(matrix);

        PointF center = new PointF(
                (points[0].x + points[2].x) / 2f,
                (points[0].y + points[2].y) / 2f
        );

        PointF start = points[2];
        PointF fives0 = new PointF(start.x - dX, start.y - dY);

        double finalLen = UtilsRect.distance(center, start);
        double startLen = UtilsRect.distance(center, fives0);

        double scaleF = startLen / finalLen;


        double startAng2 = Math.toDegrees(
                        Math.atan2(start.y - center.y, start.x - center.x)
        );
        double endAng2 = Math.toDegrees(
                        Math.atan2(fives0.y - center.y, fives0.x - center.x)
        );


        // Angles are moved into 0 to 360 before subtracting. A drag across the positive x-axis,
        // such as from 350° to 10°, gives -340°, which turns the same way as +20°.
        if (endAng2 < 0) endAng2 = 360 + endAng2;
        if (startAng2 < 0) startAng2 = 360 + startAng2;

        double angle = endAng2 - startAng2;


        points = new PointF[] {
                center,
                start,
                fives0
        };

        // The area matrix outputs bitmap pixels, so the center is mapped back from view
        // coordinates before it is used as the pivot.
        points = UtilsRect.applayMatrixToPoints(points, Utils.invertMatrix(getImageMatrix()));

        center = points[0];
        start = points[1];
        fives0 = points[2];


        Matrix matrixU = new Matrix();
        matrixU.postScale((float)scaleF, (float)scaleF, center.x, center.y);
        matrixU.postRotate((float)angle, center.x, center.y);


        matrix.postConcat(matrixU);

        normalizeMatrix(matrix);

        postInvalidate();
    }

    /**
     * Lifecycle: fingerDraw while brushing, areaWait during the search, then areaIdle. From
     * areaIdle, a touch or the setters enter one of the move, rotate, paint or erase states, which
     * each return to areaIdle when the gesture ends.
     */
    public enum State {
        fingerDraw,
        eraseMode,
        paintMode,
        areaWait,
        areaIdle,
        areaMoveOrig,
        areaMoveStamp,
        rotateButtonOrig,
        rotateButtonStamp,
    }

    public interface StateChangeListener {
        void updateState(State state);
    }

    public interface MatrixChangeListener {
        void update();
    }

    /**
     * Supports the two drawable types the view shows; any other drawable yields null.
     */
    public Bitmap getBitmap() {
        if (getDrawable() instanceof BitmapDrawable) {
            return (((BitmapDrawable) getDrawable()).getBitmap());
        } else if (getDrawable() instanceof FastBitmapDrawable) {
            return (((FastBitmapDrawable) getDrawable()).getBitmap());
        }
        return null;
    }

    public boolean isPathsDisplayOnIdle() {
        return isPathsDisplayOnIdle;
    }

    /**
     * Renders the healed result in bitmap coordinates, with the canvas concatenated with the image
     * matrix and clipped to the bitmap. HealingApplayer.draw gets the path, both placements, the
     * force, the dots and the apply flag.
     */
    private void drawReplace(Canvas canvas) {
        canvas.save();
        canvas.concat(getImageMatrix());

        Bitmap bitmap = getBitmap();

        canvas.clipRect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        HealingApplayer.draw(canvas, bitmap, mainPath, matrixAreaOrig, matrixAreaStamp, adjustForce, pathDots, isHealApply);

        canvas.restore();
    }

    /**
     * The copy is made before the bitmap is handed to the base view, and bm must not be null.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        tempBitmap = bm.copy(Bitmap.Config.ARGB_8888, true);

        super.setImageBitmap(bm);
    }

    /**
     * Ignored while the first region is still being brushed. false returns to areaIdle.
     */
    public void setEraseMode(boolean eraseMode) {
        if (state == State.fingerDraw) return;

        if (eraseMode) {
            setStateInner(State.eraseMode);
        } else {
            setStateInner(State.areaIdle);
        }
        postInvalidate();
    }

    /**
     * While set, onDraw shows only the host's original bitmap.
     */
    public void showOriginal(boolean showOriginal) {
        isShowOriginal = showOriginal;
        invalidate();
    }

    /**
     * Ignored in fingerDraw. In paintMode, strokes add dots to the region, and false returns to
     * areaIdle.
     */
    public void setPaintMode(boolean paintMode) {
        if (state == State.fingerDraw) return;

        if (paintMode) {
            setStateInner(State.paintMode);
        } else {
            setStateInner(State.areaIdle);
        }
        postInvalidate();
    }
}
