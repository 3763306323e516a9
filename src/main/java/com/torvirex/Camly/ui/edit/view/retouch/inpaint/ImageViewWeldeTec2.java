/*
 * An on-screen editor for a healing stamp, built on a zoomable image view. The user first paints a
 * selection with the finger as overlapping circles that are merged into one path. When the finger
 * lifts, a background task asks HealingApplayer for an offset and places a stamp copy of the
 * selection there. Touches then drag, scale or rotate either the source area or the stamp through
 * one matrix each, while onDraw shows the healed result. A State value chooses how every touch is
 * read and what is drawn, and the path, both area matrices and the running task are shared by the
 * touch, drawing and task code.
 */
package com.torvirex.Camly.ui.edit.view.retouch.inpaint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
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
import com.torvirex.Camly.ui.edit.view.design.instasize.controller.MatrixController;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.UtilsRect;
import com.torvirex.Camly.utils.view.ImageViewTouchScaled;
import com.weldetec.HealingApplayer;
import com.weldetec.Region;

import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class ImageViewWeldeTec2 extends ImageViewTouchScaled {

    /**
     * Drawing states (fingerDraw, paintMode, eraseMode) add or cut circles; areaWait blocks input
     * while the offset is computed; areaIdle waits for a hit on an area or button; the move and
     * rotate states last until the gesture ends and then fall back to areaIdle.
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
        rotateButtonStamp
    }

    /**
     * Anchor in path coordinates, recomputed each time the state becomes areaIdle; the two
     * draw…RotateButton methods map it through an area matrix and then the image matrix.
     */
    private PointF rotateButtonPoint;

    private Paint paint;
    /**
     * Each matrix maps path coordinates to bitmap coordinates: matrixAreaOrig places the selected
     * source area, matrixAreaStamp places the stamp copy; both are replaced with new objects on
     * clear and after the offset search.
     */
    private Matrix matrixAreaOrig = new Matrix();
    private Matrix matrixAreaStamp = new Matrix();
    /**
     * Every circle added or cut, in path coordinates; hit tests and HealingApplayer.draw read this
     * list rather than mainPath.
     */
    private ArrayList<StampImageView.CircleItem> pathDots = new ArrayList<>();
    /**
     * Union of the painted circles minus the erased ones, kept in path coordinates.
     */
    private Path mainPath = new Path();
    private State state = State.fingerDraw;
    private MatrixChangeListener matrixChangeListener;
    private boolean isShowOriginal = false;
    private onSingleTapListener onSingleTapListener = new onSingleTapListener();
    /**
     * True once the current gesture has had more than one pointer; it stops strokes and single
     * taps until the next one-finger ACTION_DOWN.
     */
    private boolean isDoublePoints = false;
    private HealingApplayer applayer;
    private MatrixController matrixControllerAreaOrig = new MatrixController(getContext());
    private MatrixController matrixControllerAreaStamp = new MatrixController(getContext());
    /**
     * Passed on every frame to HealingApplayer.draw and stored in history items; changing it does
     * not redraw by itself.
     */
    private double adjustForce = 1;
    private boolean isHealApply = true;

    /**
     * Non-null while an offset search runs; addPointToPath and onFingerUp return early while it is
     * set.
     */
    private AsyncTask mRunScript;


    public ImageViewWeldeTec2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MatrixChangeListener getMatrixChangeListener() {
        return matrixChangeListener;
    }

    public void setMatrixChangeListener(MatrixChangeListener matrixChangeListener) {
        this.matrixChangeListener = matrixChangeListener;
    }

    /**
     * Finds where to place the stamp for the current selection, off the UI thread, then hands
     * control back to the UI thread in areaIdle.
     */
    class RunScript extends AsyncTask<Region, String, String> {

        @Override
        protected String doInBackground(Region... regions) {
            // Raises this worker thread's priority so the search, which the user waits on in
            // areaWait, finishes sooner.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            if (applayer == null) {
                applayer = new HealingApplayer(getContext());
            }
            // Falls back to a mutable ARGB_8888 copy of the displayed bitmap when setImageBitmap
            // has not supplied one.
            if (tempBitmap == null) {
                tempBitmap = getBitmap().copy(Bitmap.Config.ARGB_8888, true);
            }
            // The returned point is used as a translation in bitmap pixels for the stamp.
            PointF mesh = applayer.getRegionOffset(tempBitmap, mainPath);
            // Cleared areas cancel the task, and their matrices must not be overwritten.
            if (isCancelled()) return "";
            // Both areas restart from identity, so the source sits exactly on the selection and
            // the stamp is the same shape shifted by the offset.
            matrixAreaOrig = new Matrix();
            matrixAreaStamp = new Matrix();
            matrixAreaStamp.postTranslate(mesh.x, mesh.y);
            return "";
        }

        /**
         * Runs on the UI thread; clearing mRunScript last is what lets new strokes and a new
         * search in.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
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
     * Every call notifies the listener, even when the state does not change. Entering areaIdle
     * also recomputes rotateButtonPoint from the current path, so callers must set mainPath before
     * switching to areaIdle.
     */
    private void setStateInner(State state) {
        this.state = state;
        if (stateChangeListener != null) stateChangeListener.updateState(state);
        if (this.state == State.areaIdle) {
            RectF rectf = new RectF();
            mainPath.computeBounds(rectf, false);
            PointF center = new PointF(rectf.centerX(), rectf.centerY());
            // A point of the path chosen by HealingApplayer, then pulled 10dp along the vector
            // from the bounds center, with the offset in dp applied directly in path coordinates.
            rotateButtonPoint = HealingApplayer.getRemotePoint(mainPath);
            double[] normal = Utils.vectorNormal(Utils.vectorByPoints(center, rotateButtonPoint));
            rotateButtonPoint.x -= normal[0] * Utils.dpToPx(10, getContext()); //10dp
            rotateButtonPoint.y -= normal[1] * Utils.dpToPx(10, getContext()); //10dp
        }
    }

    public interface MatrixChangeListener {
        void update();
    }

    /**
     * Packs the two points into an array in the order given, without copying them.
     */
    private PointF[] vectorToPointsRect(PointF start, PointF end) {
        PointF[] points = new PointF[2];

        points[0] = start;
        points[1] = end;
        return points;
    }


    /**
     * Radius in view pixels, used both to draw the rotate buttons and as the hit distance for
     * them.
     */
    private float getRotateButtonSize() {
        return Utils.dpToPx(20, getContext());
    }

    /**
     * Corner 2 of the mapped path bounds, in view coordinates; rotateMatrix drags this same
     * corner.
     */
    private PointF getRotateButtonCenterOrig() {
        PointF points[] = getPathBoundsOnView(matrixAreaOrig);
        return points[2];
    }

    private PointF getRotateButtonCenterStamp() {
        PointF points[] = getPathBoundsOnView(matrixAreaStamp);
        return points[2];
    }

    /**
     * Converts a 20dp brush into bitmap pixels through the inverse image matrix, so the brush
     * looks the same size at any zoom; e.g. if 20dp is 40 view pixels and the image is shown at
     * half scale, the brush is 80 bitmap pixels.
     */
    private float getSpotSize() {
        float ret = 0;
        ret = Utils.dpToPx(20, getContext());                   //20dp
        Matrix inverse = new Matrix();
        Matrix m = new Matrix(getImageMatrix());
        m.invert(inverse);
        ret = inverse.mapRadius(ret);
        return ret;
    }

    /**
     * Last stroke point in path coordinates; null means the next point starts a new stroke.
     */
    private PointF lastTouchPoint = null;

    /**
     * Adds circles along the stroke from the last point to (x, y), spaced half a brush apart, so
     * fast moves leave no gaps. Moves of half a brush or less are dropped.
     */
    private void addPointToPath(int x, int y) {
        if (state != State.fingerDraw && state != State.eraseMode && state != State.paintMode)
            return;

        // While the offset task runs, strokes are ignored so the path it reads stays unchanged.
        if (mRunScript != null) return;

        float step = getSpotSize();
        // The first point of a stroke always passes, because lastTouchPoint is still null here.
        if (lastTouchPoint != null && UtilsRect.distance(lastTouchPoint, new PointF(x, y)) <= (step / 2)) {
            return;
        }
        if (lastTouchPoint == null) {
            lastTouchPoint = new PointF(x, y);
        }

        double dis = UtilsRect.distance(lastTouchPoint, new PointF(x, y));
        // E.g. step 40, last point (0,0) and new point (50,0): dis 50, half step 20, count
        // ceil(2.5) = 3 circles, for percent 1/3, 2/3 and 1.
        int count = (int) Math.ceil(dis / (step / 2));
        for (int i = 1; i <= count; i++) {
            double percent = i * 1.0 / count;
            addPointForce(
                    (int) Utils.range(percent, lastTouchPoint.x, x),
                    (int) Utils.range(percent, lastTouchPoint.y, y),
                    step
            );
        }
        // Only the first point of a stroke gets here: lastTouchPoint was just set to it, so dis
        // and count are 0.
        if (count == 0) {
            addPointForce(x, y, step);
        }
        lastTouchPoint = new PointF(x, y);

        if (matrixChangeListener != null) {
            matrixChangeListener.update();
        }

    }

    // adds a circle to the selection path, or cuts it out in erase mode
    private void addPointForce(int x, int y, float step) {
        // The circle's radius is the full step while stroke points are spaced step/2 apart, so
        // neighbouring circles overlap.
        pathDots.add(new StampImageView.CircleItem(x, y, step, state != State.eraseMode));
        // From KitKat on, Path.op merges or cuts the circle; before that the circle is appended
        // with clockwise or counter-clockwise direction instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Path path = new Path();
            path.addCircle(x, y, step, Path.Direction.CW);
            mainPath.op(path, state != State.eraseMode ? Path.Op.UNION : Path.Op.DIFFERENCE);
        } else {
            mainPath.addCircle(x, y, step, state != State.eraseMode ? Path.Direction.CW : Path.Direction.CCW);
        }
    }

    /**
     * New objects are assigned instead of resetting, so an older reference to the previous path or
     * list keeps its contents.
     */
    private void clearPath() {
        pathDots = new ArrayList<>();
        mainPath = new Path();
    }

    /**
     * Called on the ACTION_UP of a one-finger gesture: adds the lift point in fingerDraw and then
     * starts the offset search.
     */
    private void onSingleTap(MotionEvent event) {
        if (state != State.fingerDraw) {
            return;
        }

        if (event == null) return;

        // The view point goes through the inverse image matrix to bitmap pixels, then through the
        // inverse source-area matrix to path coordinates.
        Matrix inverse = new Matrix();
        new Matrix(getImageMatrix()).invert(inverse);

        Matrix inverse2 = new Matrix();
        new Matrix(matrixAreaOrig).invert(inverse2);

        float[] array = new float[]{
                event.getX(), event.getY()
        };
        inverse.mapPoints(array);
        inverse2.mapPoints(array);
        int x = (int) array[0];
        int y = (int) array[1];

        Bitmap bitmap = getBitmap();
        if (bitmap != null && !bitmap.isRecycled()) {
            addPointToPath(x, y);
            invalidate();
            // Posted rather than called, so the search starts after the current touch event has
            // been handled and drawn.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onFingerUp();
                }
            });
        }
    }

    /**
     * Sets up the shared paint and tunes the gesture detector so that one-finger moves act as
     * drawing, without long-press or double-tap handling.
     */
    @Override
    protected void init() {
        super.init();
        paint = new Paint();
        paint.setColor(Color.argb(128, 0, 255, 0));
        paint.setStrokeWidth(Utils.dpToPx(2, getContext()));

        mGestureDetector.setIsLongpressEnabled(false);
        mDoubleTapEnabled = false;
        // Setting the detector's private touch slop to 0 makes onScroll fire on the first
        // movement, so a stroke starts where the finger lands; if the field is missing, the error
        // is only printed and the default slop stays.
        try {
            Field mTouchSlopField = mGestureDetector.getClass().getDeclaredField("mTouchSlopSquare");
            mTouchSlopField.setAccessible(true);
            mTouchSlopField.set(mGestureDetector, new Integer(0));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // Posting defers the listener hookup until construction has finished; both controllers
        // share one listener that forwards to matrixChangeListener.
        new Handler(Looper.myLooper()).post(() -> {
            MatrixController.Listener listener = () -> {
                if (matrixChangeListener != null) matrixChangeListener.update();
            };
            matrixControllerAreaOrig.setListener(listener);
            matrixControllerAreaStamp.setListener(listener);
        });
    }

    /**
     * Draws the dark background, the image, and then the overlay for the current state; areaWait
     * shows only the image.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFF232323);
        if (getImageMatrix() == null) return;
        // In compare mode only the EditActivity bitmap is drawn, with no overlay.
        if (isShowOriginal) {
            drawOriginal(canvas);
            return;
        }

        drawBitmap(canvas);


        if (mainPath != null) {
            // While drawing, only the selection is shown.
            if (state == State.fingerDraw || state == State.eraseMode || state == State.paintMode) {
                drawFingerPath(canvas);
            }

            // Once areas exist: stamp fill, healed result, source outline, both bounding quads and
            // two rotate buttons, in that order, so later items paint over earlier ones.
            if (state == State.areaIdle || state == State.areaMoveOrig || state == State.areaMoveStamp || state == State.rotateButtonStamp || state == State.rotateButtonOrig) {
                drawStampPath(canvas);
                drawReplace(canvas);
                drawMainPath(canvas);
                drawMainPathRect(canvas);
                drawStampPathRect(canvas);
                PointF p = getRotateButtonCenterOrig();
                // Buttons use a new default Paint, a filled black circle, at corner 2 of each
                // area's quad.
                canvas.drawCircle(p.x, p.y, getRotateButtonSize(), new Paint());

                p = getRotateButtonCenterStamp();
                canvas.drawCircle(p.x, p.y, getRotateButtonSize(), new Paint());
            }
        }

    }

    /**
     * Draws a 10dp ring at rotateButtonPoint mapped through matrixAreaOrig and the image matrix,
     * clipped to the image on screen.
     */
    private void drawStampRotateButton(Canvas canvas) {
        Bitmap bitmap = getBitmap();
        if (bitmap == null || bitmap.isRecycled()) return;
        if (matrixAreaOrig == null) return;
        canvas.save();

        RectF boundsRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        getImageMatrix().mapRect(boundsRect);
        canvas.clipRect(boundsRect);

        paint.setARGB(128, 0, 0, 255);
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(null);

        PointF[] points = new PointF[1];
        points[0] = new PointF(rotateButtonPoint.x, rotateButtonPoint.y);
        points = UtilsRect.applayMatrixToPoints(points, matrixAreaOrig);
        points = UtilsRect.applayMatrixToPoints(points, getImageMatrix());

        canvas.drawCircle(points[0].x, points[0].y, Utils.dpToPx(10, getContext()), paint);

        canvas.restore();
    }

    /**
     * Same ring as drawStampRotateButton, but with the point mapped through matrixAreaStamp.
     */
    private void drawOrigRotateButton(Canvas canvas) {
        Bitmap bitmap = getBitmap();
        if (bitmap == null || bitmap.isRecycled()) return;
        if (matrixAreaStamp == null) return;
        canvas.save();

        RectF boundsRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        getImageMatrix().mapRect(boundsRect);
        canvas.clipRect(boundsRect);

        paint.setARGB(128, 0, 0, 255);
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(null);

        PointF[] points = new PointF[1];
        points[0] = new PointF(rotateButtonPoint.x, rotateButtonPoint.y);
        points = UtilsRect.applayMatrixToPoints(points, matrixAreaStamp);
        points = UtilsRect.applayMatrixToPoints(points, getImageMatrix());

        canvas.drawCircle(points[0].x, points[0].y, Utils.dpToPx(10, getContext()), paint);

        canvas.restore();
    }

    /**
     * Draws in bitmap coordinates by concatenating the image matrix, clipped to the bitmap, and
     * leaves the healed rendering to HealingApplayer using both matrices, the force and the
     * circles.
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
     * Outlines the stamp area's bounding box as a four-corner path, which stays a rotated quad
     * when the stamp matrix rotates.
     */
    private void drawStampPathRect(Canvas canvas) {
        Bitmap bitmap = getBitmap();
        if (bitmap == null || bitmap.isRecycled()) return;
        if (matrixAreaStamp == null) return;
        canvas.save();
        Path copy = new Path(mainPath);
        RectF boundsRect = new RectF();
        copy.computeBounds(boundsRect, false);

        // Clipping uses the bitmap rectangle mapped to view coordinates, so outlines never spill
        // past the image.
        boundsRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        getImageMatrix().mapRect(boundsRect);
        canvas.clipRect(boundsRect);

        paint.setARGB(64, 0, 0, 255);
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(null);
        PointF[] points = getPathBoundsOnView(matrixAreaStamp);
        Path path = new Path();
        path.moveTo(points[0].x, points[0].y);
        path.lineTo(points[1].x, points[1].y);
        path.lineTo(points[2].x, points[2].y);
        path.lineTo(points[3].x, points[3].y);
        path.lineTo(points[0].x, points[0].y);
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    /**
     * Same quad outline as drawStampPathRect, in faint red, for the source area.
     */
    private void drawMainPathRect(Canvas canvas) {
        Bitmap bitmap = getBitmap();
        if (bitmap == null || bitmap.isRecycled()) return;
        if (matrixAreaOrig == null) return;
        canvas.save();

        RectF boundsRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        getImageMatrix().mapRect(boundsRect);
        canvas.clipRect(boundsRect);

        paint.setARGB(64, 255, 0, 0);
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(null);
        PointF[] points = getPathBoundsOnView(matrixAreaOrig);
        Path path = new Path();
        path.moveTo(points[0].x, points[0].y);
        path.lineTo(points[1].x, points[1].y);
        path.lineTo(points[2].x, points[2].y);
        path.lineTo(points[3].x, points[3].y);
        path.lineTo(points[0].x, points[0].y);
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    /**
     * Dashed red outline of the selection at the source area, transformed from path to bitmap to
     * view coordinates.
     */
    private void drawMainPath(Canvas canvas) {
        Bitmap bitmap = getBitmap();
        if (bitmap == null || bitmap.isRecycled()) return;
        if (matrixAreaOrig == null) return;
        canvas.save();
        Path copy = new Path(mainPath);
        copy.transform(matrixAreaOrig);
        copy.transform(getImageMatrix());

        RectF boundsRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        getImageMatrix().mapRect(boundsRect);
        canvas.clipRect(boundsRect);

        paint.setARGB(128, 255, 0, 0);
        paint.setStyle(Paint.Style.STROKE);
        // The dash effect stays on the shared paint; each later draw sets only what it changes.
        paint.setPathEffect(new DashPathEffect(new float[]{Utils.dpToPx(10, getContext()), Utils.dpToPx(8, getContext())}, 0));
        canvas.drawPath(copy, paint);
        canvas.restore();
    }

    /**
     * Draws the original, clipped to the size of the given bitmap, so an original of another size
     * is cut to the edited image's area.
     */
    private void drawOriginal(Canvas canvas, Bitmap bitmap) {
        Bitmap originalBitmap = getOriginalBitmap();
        if (originalBitmap == null || originalBitmap.isRecycled()) {
            return;
        }

        canvas.save();

        canvas.concat(getImageMatrix());
        canvas.clipRect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        canvas.drawBitmap(originalBitmap, 0, 0, null);
        canvas.restore();
    }

    /**
     * Draws the EditActivity bitmap through the image matrix, clipped to the current bitmap's
     * area; nothing is drawn if either bitmap is missing or recycled.
     */
    private void drawOriginal(Canvas canvas) {
        Bitmap bitmap = getBitmap();
        if (bitmap == null || bitmap.isRecycled()) return;
        Bitmap originalBitmap = getOriginalBitmap();
        if (originalBitmap == null || originalBitmap.isRecycled()) return;

        canvas.save();

        canvas.concat(getImageMatrix());
        canvas.clipRect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        canvas.drawBitmap(originalBitmap, 0, 0, null);
        canvas.restore();
    }

    /**
     * Draws the displayed bitmap in bitmap coordinates by applying the image matrix to the canvas.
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
     * Semi-transparent green fill plus a dashed red outline of the selection being painted.
     */
    private void drawFingerPath(Canvas canvas) {
        Bitmap bitmap = getBitmap();
        if (bitmap == null || bitmap.isRecycled()) return;
        canvas.save();
        Path copy = new Path(mainPath);
        copy.transform(matrixAreaOrig);
        copy.transform(getImageMatrix());

        RectF boundsRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        getImageMatrix().mapRect(boundsRect);
        canvas.clipRect(boundsRect);


        paint.setARGB(128, 0, 255, 0);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(copy, paint);

        paint.setARGB(128, 255, 0, 0);
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(new DashPathEffect(new float[]{Utils.dpToPx(10, getContext()), Utils.dpToPx(8, getContext())}, 0));
        canvas.drawPath(copy, paint);

        canvas.restore();
    }

    /**
     * Stamp preview: faint blue fill and dashed green outline of the path placed by
     * matrixAreaStamp.
     */
    private void drawStampPath(Canvas canvas) {
        Bitmap bitmap = getBitmap();
        if (bitmap == null || bitmap.isRecycled()) return;
        if (matrixAreaStamp == null) return;
        canvas.save();

        Path copy = new Path(mainPath);
        copy.transform(matrixAreaStamp);
        copy.transform(getImageMatrix());

        RectF boundsRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        getImageMatrix().mapRect(boundsRect);
        canvas.clipRect(boundsRect);

        paint.setARGB(64, 0, 0, 255);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(copy, paint);

        paint.setARGB(128, 0, 255, 0);
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(new DashPathEffect(new float[]{Utils.dpToPx(10, getContext()), Utils.dpToPx(8, getContext())}, 0));
        canvas.drawPath(copy, paint);

        canvas.restore();
    }

    /**
     * Snapshot for history; the list of circles is copied into a new ArrayList, while the path and
     * matrices are passed as they are. It needs a bitmap-backed drawable, since it reads the
     * bitmap's size.
     */
    public WeldeTecHistoryItem getWeldeTecHistoryItem() {
        return new WeldeTecHistoryItem(mainPath, matrixAreaOrig, matrixAreaStamp, adjustForce, new ArrayList<>(pathDots), new Point(getBitmap().getWidth(), getBitmap().getHeight()), isHealApply);
    }

    /**
     * Restores path, circles, matrices and force; isHealApply keeps its current value. Going to
     * areaIdle also rebuilds rotateButtonPoint from the restored path.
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
     * Moves to areaWait, which stops all drawing input, and starts the offset search; the
     * mRunScript check keeps a second search from starting.
     */
    private void onFingerUp() {
        if (state != State.fingerDraw) return;
        if (mRunScript != null) return;
        setStateInner(State.areaWait);
        mRunScript = new RunScript().execute(new Region[0]);
    }

    /**
     * Returns null for any drawable other than the two bitmap types, and every caller here checks
     * or dereferences that result.
     */
    public Bitmap getBitmap() {
        if (getDrawable() instanceof BitmapDrawable) {
            return ((BitmapDrawable) getDrawable()).getBitmap();
        } else if (getDrawable() instanceof FastBitmapDrawable) {
            return ((FastBitmapDrawable) getDrawable()).getBitmap();
        } else {
            return null;
        }
    }

    /**
     * One brush circle: center, radius and whether it adds to or cuts from the selection.
     */
    public static class CircleItem {

        public CircleItem(float x, float y, float radius, boolean isAdd) {
            this.x = x;
            this.isAdd = isAdd;
            this.y = y;
            this.radius = radius;
        }

        public float x;
        public float y;
        public float radius;
        public boolean isAdd;//true-impose, false-delete
    }

    // tracks multi-touch and triggers a single tap on release of a one-finger gesture
    private class onSingleTapListener {

        /**
         * Runs for each touch event outside the move states, before the base class sees it.
         */
        public void onEvent(MotionEvent event) {
            if (event == null) return;

            if (event.getAction() == MotionEvent.ACTION_DOWN && event.getPointerCount() == 1) {
                isDoublePoints = false;
            }
            // Any second pointer turns the gesture into a zoom or pan, and in fingerDraw the
            // partial selection is dropped.
            if (event.getPointerCount() > 1) {
                isDoublePoints = true;
                if (state == State.fingerDraw) clearPath();
            }
            // A cancelled gesture drops the selection drawn so far instead of finishing it.
            if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (state == State.fingerDraw) clearPath();
                invalidate();
            }
            // Only a gesture that stayed one-finger from ACTION_DOWN ends the selection.
            if ((event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_UP) && !isDoublePoints) {
                ImageViewWeldeTec2.this.onSingleTap(event);
                isDoublePoints = false;
            }
        }


    }

    /**
     * Returns the four corners of the path bounds mapped through the given area matrix and then
     * the image matrix, in view coordinates; rotateMatrix takes the midpoint of corners 0 and 2 as
     * the center.
     */
    private PointF[] getPathBoundsOnView(Matrix matrix) {
        // A null matrix gives four points at the origin instead of failing.
        if (matrix == null) {
            PointF[] ret = {new PointF(0, 0), new PointF(0, 0), new PointF(0, 0), new PointF(0, 0)};
            return ret;
        }
        Path copy = new Path(mainPath);
        RectF boundsRect = new RectF();
        copy.computeBounds(boundsRect, false);
        PointF[] points = UtilsRect.rectToPoints(boundsRect);
        points = UtilsRect.applayMatrixToPoints(points, matrix);
        points = UtilsRect.applayMatrixToPoints(points, getImageMatrix());
        return points;
    }

    /**
     * Hit test: the touch must lie within the button radius of the button center, both in view
     * pixels.
     */
    private boolean isInOrigButtonRotate(MotionEvent event) {
        return UtilsRect.distance(getRotateButtonCenterOrig(), new PointF(event.getX(), event.getY())) < getRotateButtonSize();
    }

    private boolean isInStampButtonRotate(MotionEvent event) {
        return UtilsRect.distance(getRotateButtonCenterStamp(), new PointF(event.getX(), event.getY())) < getRotateButtonSize();
    }

    private boolean isMotionEventInStampArea(MotionEvent event) {
        return isMotionEventInArea(event, matrixAreaStamp);
    }

    private boolean isMotionEventInOrigArea(MotionEvent event) {
        return isMotionEventInArea(event, matrixAreaOrig);
    }

    /**
     * A point inside any erase circle counts as outside even if a later paint circle covers it
     * again; otherwise it is inside when any paint circle holds it.
     */
    private boolean isMotionEventInArea(MotionEvent event, Matrix matrix) {
        if (isMotionEventInArea(event, matrix, false)) {
            return false;
        } else {
            return isMotionEventInArea(event, matrix, true);
        }
    }

    /**
     * Tests only circles whose isAdd equals the flag. With no circles, or a null matrix, nothing
     * is hit.
     */
    private boolean isMotionEventInArea(MotionEvent event, Matrix matrix, boolean isAdd) {
        if (matrix == null) return false;
        if (pathDots == null) return false;
        if (pathDots.size() <= 0) return false;

        // The touch is truncated to whole bitmap pixels before the inverse area matrix takes it
        // into path coordinates.
        Point point = motionEventToBitmapPoint(event);

        Matrix inverse = new Matrix();
        matrix.invert(inverse);

        float[] array = new float[]{
                point.x, point.y
        };


        inverse.mapPoints(array);

        PointF imagePoint = new PointF(array[0], array[1]);


        Paint testPaint = new Paint();
        testPaint.setColor(Color.BLACK);
        testPaint.setStyle(Paint.Style.FILL_AND_STROKE);



        // e.g. a paint circle at (100,100) with radius 40 holds path point (130,100), distance 30,
        // but not (150,100), distance 50.
        for (StampImageView.CircleItem item : pathDots) {
            if (isAdd != item.isAdd) continue;
            if (UtilsRect.distance(imagePoint, new PointF(item.x, item.y)) <= item.radius) {

                return true;
            }

        }

        return false;
    }

    /**
     * Converts a view touch to bitmap pixels through the inverse image matrix, truncating toward
     * zero.
     */
    private Point motionEventToBitmapPoint(MotionEvent event) {
        Matrix inverse = new Matrix();
        Matrix m = new Matrix(getImageMatrix());
        m.invert(inverse);

        float[] array = new float[]{
                event.getX(), event.getY()
        };
        inverse.mapPoints(array);
        int x = (int) array[0];
        int y = (int) array[1];

        return new Point(x, y);
    }

    /**
     * Caps an area's scale at 10 by scaling down about the path bounds center; e.g. a radius scale
     * of 20 gets postScale(0.5), bringing it back to 10. Smaller scales are left unchanged.
     */
    private void normalizeMatrix(Matrix matrix) {
        RectF boundsRect = new RectF();
        mainPath.computeBounds(boundsRect, false);
        PointF center = new PointF(boundsRect.centerX(), boundsRect.centerY());
        float need = 10;
        if (matrix.mapRadius(1) > need) {
            float scale = need / matrix.mapRadius(1);
            matrix.postScale(scale, scale, center.x, center.y);
        }


    }

    /**
     * Turns a drag of corner 2 into scale and rotation about the area's center, both measured in
     * view space.
     */
    private void rotateMatrix(float distanceX, float distanceY, Matrix matrix) {
        PointF[] points = getPathBoundsOnView(matrix);
        PointF down = points[2];
        PointF center = new PointF((points[0].x + points[2].x) / 2, (points[0].y + points[2].y) / 2);
        // Scroll distances are previous minus current position, so subtracting them moves the
        // corner with the finger.
        PointF current = new PointF(down.x - distanceX, down.y - distanceY);
        // E.g. center (100,100), corner (200,100), drag to (200,200): scale √20000/100 ≈ 1.414 and
        // angle 45° − 0° = 45°.
        double scale1 = UtilsRect.distance(center, current) / UtilsRect.distance(center, down);
        double angle1 = Math.toDegrees(Math.atan2(down.y - center.y, down.x - center.x));
        double angle2 = Math.toDegrees(Math.atan2(current.y - center.y, current.x - center.x));
        if (angle1 < 0) angle1 += 360;
        if (angle2 < 0) angle2 += 360;
        double angle = angle2 - angle1;

        // The center is mapped into bitmap coordinates, because the area matrix works in that
        // space.
        Matrix inverse = Utils.invertMatrix(getImageMatrix());
        points = new PointF[3];
        points[0] = center;
        points[1] = down;
        points[2] = current;
        points = UtilsRect.applayMatrixToPoints(points, inverse);
        center = points[0];
        down = points[1];
        current = points[2];


        // Post-concatenation applies the new scale and rotation after what the matrix already
        // does, about the mapped center.
        Matrix scroll = new Matrix();
        scroll.postScale((float) scale1, (float) scale1, center.x, center.y);
        scroll.postRotate((float) angle, center.x, center.y);
        matrix.postConcat(scroll);
        normalizeMatrix(matrix);
        postInvalidate();
    }


    /**
     * Empty, so a tap acts only through onSingleTapListener's ACTION_UP path.
     */
    @Override
    protected void onSingleTapUp(MotionEvent event) {
    }

    /**
     * Returning false means a fling does nothing here.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * One-finger scrolls draw, rotate or are taken over by the move controllers, depending on
     * state; anything else pans the image.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (e2.getPointerCount() < 2 && e1.getPointerCount() < 2) {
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
            // Moving is done in onTouchEvent by the MatrixController; returning true keeps the
            // image from panning too.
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

        // Reached with two fingers or in areaIdle and areaWait.
        scrollBy(-distanceX, -distanceY);
        invalidate();
        return true;
    }

    /**
     * Brings the touch into path coordinates, as onSingleTap does, so strokes in paint or erase
     * mode land on the selection even after the source area was moved or rotated.
     */
    private void applayMeshController(MotionEvent event, float distanceX, float distanceY) {

        Matrix matrix2 = new Matrix();
        new Matrix(getImageMatrix()).invert(matrix2);

        Matrix matrix3 = new Matrix();
        new Matrix(matrixAreaOrig).invert(matrix3);

        float[] array = new float[]{
                event.getX(), event.getY()
        };

        matrix2.mapPoints(array);
        matrix3.mapPoints(array);
        int touchX = (int) array[0];
        int touchY = (int) array[1];

        array = new float[]{
                distanceX, distanceY
        };

        // Distances are vectors, so mapVectors drops the translation of the image matrix.
        matrix2.mapVectors(array);
        matrix3.mapPoints(array);
        int distanceX2 = (int) array[0];
        int distanceY2 = (int) array[1];

        applayMeshController(touchX, touchY, distanceX2, distanceY2);

    }

    /**
     * Adds the point only while the gesture has stayed one-finger; the redraw happens in any case.
     */
    private void applayMeshController(int touchX, int touchY, float distanceX2, float distanceY2) {

        Bitmap bitmap = getBitmap();
        if (bitmap == null || bitmap.isRecycled())
            return;
        if (!isDoublePoints) addPointToPath(touchX, touchY);
        invalidate();
    }

    /**
     * Chooses the state on ACTION_DOWN and then routes events either to the area controllers or to
     * the tap detector and base zoom handling. It always returns true, so the view gets the whole
     * gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Each new one-finger gesture starts a new stroke instead of joining the previous one.
        if (event.getAction() == MotionEvent.ACTION_DOWN && event.getPointerCount() == 1) {
            lastTouchPoint = null;
        }

        // Checks run in order and later hits win: source area over stamp area, rotate buttons over
        // areas, and the stamp button over the source button.
        if (event.getAction() == MotionEvent.ACTION_DOWN && event.getPointerCount() == 1 && state == State.areaIdle) {
            if (isMotionEventInStampArea(event)) setStateInner(State.areaMoveStamp);
            if (isMotionEventInOrigArea(event)) setStateInner(State.areaMoveOrig);

            if (isInOrigButtonRotate(event)) setStateInner(State.rotateButtonOrig);
            if (isInStampButtonRotate(event)) setStateInner(State.rotateButtonStamp);

        }

        // The ACTION_DOWN that set the move state reaches the controller in the same call, so it
        // sees the whole drag from its start.
        if (state == State.areaMoveStamp) {
            if (mainPath != null && matrixAreaStamp != null) {
                if (matrixControllerAreaStamp != null) {
                    RectF boundsRect = new RectF();
                    mainPath.computeBounds(boundsRect, false);

                    matrixControllerAreaStamp.setMatrix(matrixAreaStamp);
                    matrixControllerAreaStamp.setInitialRect(boundsRect);
                    // The controller gets the reciprocal of the image's screen scale, e.g. 0.5
                    // when the bitmap is shown at 2x, along with the path bounds as the initial
                    // rect.
                    matrixControllerAreaStamp.setScaleXTranslate(1f / Utils.getMatrixScaleX(getImageMatrix()));
                    matrixControllerAreaStamp.setScaleYTranslate(1f / Utils.getMatrixScaleY(getImageMatrix()));
                    matrixControllerAreaStamp.onTouchEvent(event);
                    normalizeMatrix(matrixAreaStamp);
                    postInvalidate();

                }
            }
        }

        if (state == State.areaMoveOrig) {
            if (mainPath != null && matrixAreaOrig != null) {
                if (matrixControllerAreaOrig != null) {
                    RectF boundsRect = new RectF();
                    mainPath.computeBounds(boundsRect, false);

                    matrixControllerAreaOrig.setMatrix(matrixAreaOrig);
                    matrixControllerAreaOrig.setInitialRect(boundsRect);
                    matrixControllerAreaOrig.setScaleXTranslate(1f / Utils.getMatrixScaleX(getImageMatrix()));
                    matrixControllerAreaOrig.setScaleYTranslate(1f / Utils.getMatrixScaleY(getImageMatrix()));
                    matrixControllerAreaOrig.onTouchEvent(event);
                    normalizeMatrix(matrixAreaOrig);
                    postInvalidate();

                }
            }
        }


        // Move states bypass the tap detector and base class, so the image neither pans nor zooms
        // while an area is dragged.
        if (state != State.areaMoveStamp && state != State.areaMoveOrig) {
            onSingleTapListener.onEvent(event);// onSingleTap will be called with event.getAction() == MotionEvent.ACTION_UP event
            if (mScaleDetector.isInProgress()) {
                mGestureDetector.onTouchEvent(event);
            }
            super.onTouchEvent(event);
        }
        // Any end of gesture returns move and rotate states to areaIdle; drawing and wait states
        // are not affected.
        if ((event.getAction() == MotionEvent.ACTION_CANCEL ||
                event.getAction() == MotionEvent.ACTION_OUTSIDE
                || event.getAction() == MotionEvent.ACTION_UP)) {
            if (state == State.areaMoveStamp || state == State.areaMoveOrig || state == State.rotateButtonOrig || state == State.rotateButtonStamp) {
                setStateInner(State.areaIdle);
            }
        }

        return true;
    }

    /**
     * Drops the selection and both area placements and goes back to drawing a new selection. A
     * running offset search is cancelled, so its result is not applied to the cleared areas.
     */
    public void clearAreas() {
        // cancel(false) lets the search finish its current step; mRunScript stays set until
        // onCancelled, and strokes are ignored until then.
        if (mRunScript != null) mRunScript.cancel(false);
        pathDots = new ArrayList<>();
        mainPath = new Path();
        matrixAreaOrig = new Matrix();
        matrixAreaStamp = new Matrix();
        setStateInner(State.fingerDraw);
        postInvalidate();
    }

    /**
     * Ignored before a selection exists; false returns to areaIdle, which also recomputes the
     * rotate button point.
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

    /**
     * Same rules as setPaintMode, for erase mode, where new circles cut from the selection.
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
     * Mutable ARGB_8888 copy read by the offset search in RunScript.
     */
    private Bitmap tempBitmap;

    /**
     * The copy is made before the base class takes the bitmap; bm must not be null.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        tempBitmap = bm.copy(Bitmap.Config.ARGB_8888, true);
        super.setImageBitmap(bm);
    }

    /**
     * Returns null unless the context leads to an EditActivity with a bitmap that is not recycled.
     */
    public Bitmap getOriginalBitmap() {
        if (Utils.getEditActivity(getContext()) instanceof EditActivity) {
            Bitmap bitmap = Utils.getEditActivity(getContext()).getBitmap();
            if (bitmap == null || bitmap.isRecycled()) {
                return null;
            }
            return bitmap;
        } else {
            return null;
        }
    }

    /**
     * True makes onDraw show only the original image.
     */
    public void showOriginal(boolean b) {
        isShowOriginal = b;
        invalidate();
    }

    public double getAdjustForce() {
        return adjustForce;
    }

    public void setAdjustForce(double adjustForce) {
        this.adjustForce = adjustForce;
    }

    public boolean isHealApply() {
        return isHealApply;
    }

    /**
     * Passed to HealingApplayer.draw on the next redraw and stored in history items.
     */
    public void setHealApply(boolean healApply) {
        isHealApply = healApply;
    }

    /**
     * Notified by setStateInner on every state change, including changes made from touch handling
     * and from the offset task.
     */
    public interface StateChangeListener {
        public void updateState(State state);
    }

    public void setStateChangeListener(StateChangeListener listener) {
        this.stateChangeListener = listener;

    }

    private StateChangeListener stateChangeListener;

    public State getState() {
        return state;
    }

}
