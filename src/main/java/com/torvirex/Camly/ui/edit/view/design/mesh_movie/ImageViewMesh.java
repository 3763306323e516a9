/*
 * Shows a bitmap through a 101 by 101 vertex grid that the assigned MeshController warps on
 * one-finger drags and taps, while two-pointer scrolls and preview mode pan the view instead.
 * Touches arrive in onTouchEvent and are mapped through the inverse image matrix into bitmap
 * coordinates, and the controller rewrites mVerts in place; each gesture end pushes a snapshot of
 * mVerts onto the undo stack. mOrig keeps the unwarped grid, and animatePaths loops interpolated
 * copies between mOrig and mVerts that onDraw renders. onDraw then restores frozen regions to the
 * plain bitmap and overlays anchors and paths. setImageBitmap sizes both grids and seeds the undo
 * history, so it has to run before editing.
 */
package com.torvirex.Camly.ui.edit.view.design.mesh_movie;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;

import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.view.design.MeshController;
import com.torvirex.Camly.ui.edit.view.design.mesh_movie.triangulation.MashApplierThread;
import com.torvirex.Camly.ui.edit.view.design.mesh_movie.triangulation.MeshControllerPathWithAnchors;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.view.ImageViewTouchScaled;

import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImageViewMesh extends ImageViewTouchScaled {

    /**
     * Cells per row and column; drawBitmapMesh takes WIDTH+1 by HEIGHT+1 vertices, so COUNT is
     * 101*101 = 10201 and each vertex array holds 20402 floats as x,y pairs.
     */
    public final static int WIDTH = 100;
    public final static int HEIGHT = 100;
    public final static int COUNT = (WIDTH + 1) * (HEIGHT + 1);
    private boolean isShowOriginal = false;
    /**
     * Snapshots of mVerts, where the newest undo entry matches the mesh as of the last finished
     * gesture, so undo needs at least two entries to step back.
     */
    protected ArrayList<float[]> undo = new ArrayList<float[]>();
    protected ArrayList<float[]> redo = new ArrayList<float[]>();
    /**
     * Screen positions of the two most recent touch events, shifted on every event by
     * updateLastTouchPoints.
     */
    private PointF lastTouchPoint;
    private PointF previousTouchPoint;


    /**
     * One millimetre in pixels; onDraw converts it into image space so anchor dots keep this
     * on-screen size at any zoom.
     */
    private float anchorRadius = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_MM, 1, getContext().getResources().getDisplayMetrics());

    private Paint paint;
    private MeshController meshController;
    private MeshDistortionMoovie undoListener;
    private boolean isAnchorsShow = true;
    private onSingleTapListener onSingleTapListener = new onSingleTapListener();


    private List<PointF> anchors = new ArrayList<>();
    private ArrayList<Path> pathsPointsList = new ArrayList<>();
    /**
     * Warped grid that the controller edits in place; undo and redo replace this array with fresh
     * copies, so references handed out earlier go stale after them.
     */
    private float[] mVerts = new float[2 * COUNT];
    /**
     * Per-frame interpolated grids while animatePaths runs; a non-null mVertsAnimate1 is what
     * tells onDraw an animation is active.
     */
    private float[] mVertsAnimate1 = null;
    private float[] mVertsAnimate2 = null;
    /**
     * Unwarped grid, filled by resetVertices and used as the animation's other endpoint.
     */
    private float[] mOrig = new float[2 * COUNT];
    /**
     * Fixed 400 by 400 mask stretched over the whole bitmap when drawn; its opaque pixels mark
     * regions shown unwarped.
     */
    private Bitmap freezMask = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
    private boolean isFreezMaskShow = true;
    private Paint paintVerts2 = new Paint();
    private Paint paintFreez = new Paint();
    private Paint paintAnchor = new Paint();
    /**
     * Raw animated fraction of the running loop, which onDraw reads to fade the second blend mesh.
     */
    private float animationPosition = 0;
    private AnimationType animationType = AnimationType.blend;
    private long animationDuration = 2500;
    private ValueAnimator currentAnimator = null;

    public ImageViewMesh(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    /**
     * Turns off long-press and double-tap, and uses reflection to zero the detector's private
     * squared touch slop so onScroll fires on the very first movement; if the field is missing,
     * the exception is only printed and the default slop stays.
     */
    @Override
    protected void init() {
        super.init();
        paint = new Paint();
        paint.setColor(Color.GREEN);
        mGestureDetector.setIsLongpressEnabled(false);
        this.mDoubleTapEnabled = false;
        try {
            Field slop = mGestureDetector.getClass().getDeclaredField("mTouchSlopSquare");
            slop.setAccessible(true);
            slop.set(mGestureDetector, new Integer(0));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling here keeps the endless animator from updating buffers and posting redraws
        // after the view leaves the window.
        stopAnimatePath();
        super.onDetachedFromWindow();
    }

    /**
     * reverse plays the loop back and forth; blend and restart both jump back to the start, and
     * blend also drives a second mesh half a cycle ahead.
     */
    public enum AnimationType {
        reverse,
        blend,
        restart
    }

    /**
     * Replaces any running loop with an endless linear 0 to 1 animator and returns it. Each frame
     * recomputes mVertsAnimate1, and for blend also mVertsAnimate2, from mOrig and mVerts through
     * Utils.range, then posts a redraw.
     */
    public ValueAnimator animatePaths(AnimationType animationType, long animationDuration) {
        stopAnimatePath();
        this.animationType = animationType;
        this.animationDuration = animationDuration;
        // The clones only size the buffers, since every frame overwrites all of their entries.
        mVertsAnimate1 = mVerts.clone();
        if (animationType == AnimationType.blend) {
            mVertsAnimate2 = mVerts.clone();
        }

        ValueAnimator va = ValueAnimator.ofFloat(0f, 1f).setDuration(animationDuration);
        va.setInterpolator(new LinearInterpolator());
        va.addUpdateListener(animation -> {
            animationPosition = animation.getAnimatedFraction();
            for (int i = 0; i < mOrig.length; i++) {
                float a = animation.getAnimatedFraction();
                // Blend remaps the fraction from [0,1] to [-1,1]; for example, 0.25 becomes -0.5.
                if (animationType == AnimationType.blend) {
                    a = 1 * animation.getAnimatedFraction() * 2 - 1;
                }
                mVertsAnimate1[i] = Utils.range(a, mOrig[i], mVerts[i]);
                if (animationType == AnimationType.blend && mVertsAnimate2 != null) {
                    // The second mesh runs half a cycle ahead: fraction 0.25 gives c = 0.75,
                    // mapped to 0.5; fraction 0.7 gives 1.2, wrapped to 0.2, mapped to -0.6.
                    float c = 0.5f + animation.getAnimatedFraction();
                    if (c > 1) {
                        c = c - 1;
                    }
                    if (animationType == AnimationType.blend) {
                        c = 1 * c * 2 - 1;
                    }
                    mVertsAnimate2[i] = Utils.range(c, mOrig[i], mVerts[i]);
                }
            }
            postInvalidate();
        });

        // Both onAnimationEnd overloads null the buffers, so after the loop is cancelled onDraw
        // falls back to the static grid.
        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mVertsAnimate1 = null;
                mVertsAnimate2 = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationStart(Animator animation, boolean isReverse) {

            }

            @Override
            public void onAnimationEnd(Animator animation, boolean isReverse) {
                mVertsAnimate1 = null;
                mVertsAnimate2 = null;
            }
        });

        if (animationType == AnimationType.reverse) {
            va.setRepeatMode(ValueAnimator.REVERSE);
        } else {
            va.setRepeatMode(ValueAnimator.RESTART);
        }
        // The loop never finishes on its own; only stopAnimatePath, also called on detach, stops
        // it.
        va.setRepeatCount(ValueAnimator.INFINITE);
        va.start();
        currentAnimator = va;

        return va;
    }

    /**
     * Cancelling also delivers onAnimationEnd, which clears both animation buffers.
     */
    public void stopAnimatePath() {
        if (currentAnimator != null) {
            currentAnimator.cancel();
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Everything below is drawn in bitmap coordinates, because the image matrix is
        // concatenated and drawing is clipped to the bitmap bounds.
        canvas.drawColor(0xff232323);

        if (getImageMatrix() == null)
            return;

        Bitmap bitmap = getBitmap();

        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.save();
            canvas.concat(getImageMatrix());

            canvas.clipRect(0, 0, bitmap.getWidth(), bitmap.getHeight());

            // Preview mode draws the unwarped grid only and returns before the mask, anchors and
            // paths.
            if (isShowOriginal) {
                canvas.drawBitmapMesh(bitmap, WIDTH, HEIGHT, isShowOriginal ? mOrig : mVerts, 0, null, 0, null);
                canvas.restore();
                return;
            } else {
                // Without an animation the plain mOrig grid is drawn, so edits in mVerts appear
                // only through animatePaths.
                if (mVertsAnimate1 == null) {
                    canvas.drawBitmapMesh(bitmap, WIDTH, HEIGHT, mOrig, 0, null, 0, null);
                }
                if (mVertsAnimate1 != null) {
                    canvas.drawBitmapMesh(bitmap, WIDTH, HEIGHT, mVertsAnimate1, 0, null, 0, null);
                }

                // The second blend mesh fades with its phase: alpha = 2*(0.5-|c-0.5|)*255, so c =
                // 0.5 gives 255, c = 0.75 gives 127 and c = 1 gives 0.
                if (mVertsAnimate2 != null) {
                    float c = 0.5f + animationPosition;
                    if (c > 1) {
                        c = c - 1;
                    }
                    int alpha = (int) (2 * (0.5 - Math.abs(c - 0.5)) * 255);
                    paintVerts2.setAlpha(alpha);
                    paintVerts2.setAntiAlias(true);
                    paintVerts2.setFilterBitmap(true);
                    paintVerts2.setDither(true);
                    canvas.drawBitmapMesh(bitmap, WIDTH, HEIGHT, mVertsAnimate2, 0, null, 0, paintVerts2);
                }
                paintFreez.setFilterBitmap(true);
                paintFreez.setDither(true);
                paintFreez.setAlpha(255);
                // DST_OUT erases warped pixels where the mask is opaque, then DST_OVER paints the
                // unwarped bitmap only behind what remains, so frozen areas show the original
                // image.
                paintFreez.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                canvas.drawBitmap(freezMask, null, new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), paintFreez);
                paintFreez.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

                canvas.drawBitmap(bitmap, null, new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), paintFreez);

                // Half-transparent overlay that shows which regions are frozen.
                if (isFreezMaskShow) {
                    paintFreez.setAlpha(128);
                    paintFreez.setXfermode(null);
                    canvas.drawBitmap(freezMask, null, new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), paintFreez);
                }

                if (isAnchorsShow) {
                    paintAnchor.setStyle(Paint.Style.FILL_AND_STROKE);
                    paintAnchor.setColor(Color.GREEN);
                    Matrix inverseOfImageMatrix = new Matrix();
                    Matrix m = new Matrix(getImageMatrix());
                    m.invert(inverseOfImageMatrix);
                    // The canvas is already scaled by the image matrix, so the radius is divided
                    // back out to keep dots about one millimetre on screen.
                    float radius2 = inverseOfImageMatrix.mapRadius(anchorRadius);
                    for (PointF anchor : anchors) {
                        canvas.drawCircle(anchor.x, anchor.y, radius2, paintAnchor);
                    }
                    paintAnchor.setColor(Color.RED);
                    paintAnchor.setStrokeWidth(5);
                    paintAnchor.setStrokeCap(Paint.Cap.ROUND);
                    paintAnchor.setStyle(Paint.Style.STROKE);
                    for (Path path : pathsPointsList) {
                        canvas.drawPath(path, paintAnchor);
                    }

                    // Path-based controllers draw their own guides in the same image space.
                    if (meshController instanceof MeshControllerPathWithAnchors) {
                        ((MeshControllerPathWithAnchors) meshController).onDraw(canvas);
                    }
                }
            }

            canvas.restore();
        }
    }


    @Override
    protected void onSingleTapUp(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // A one-finger drag warps the mesh, while two pointers or preview mode pan the view
        // instead.
        if (e2.getPointerCount() < 2 && e1.getPointerCount() < 2 && !isShowOriginal) {
            applayMeshController(e2, distanceX, distanceY);
            return true;
        }
        scrollBy(-distanceX, -distanceY);
        invalidate();
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Maps the touch point through the inverted image matrix and the scroll delta through
     * mapVectors, which ignores translation, then truncates both to whole pixels. GestureDetector
     * reports distance as previous minus current position, so dx points opposite to the finger's
     * motion.
     */
    private void applayMeshController(MotionEvent event, float distanceX, float distanceY) {
        Matrix m = new Matrix();
        Matrix m2 = new Matrix(getImageMatrix());
        m2.invert(m);

        float[] pts = {event.getX(), event.getY()};
        m.mapPoints(pts);

        int x = (int) (pts[0]);
        int y = (int) (pts[1]);

        float[] pts2 = {distanceX, distanceY};
        m.mapVectors(pts2);

        applayMeshController(x, y, (int) (pts2[0]), (int) (pts2[1]));
    }

    /**
     * Does nothing without a controller or a live bitmap, or when both deltas are zero, as when a
     * sub-pixel drag at high zoom truncates to 0.
     */
    private void applayMeshController(int x, int y, float dx, float dy) {
        if (meshController == null)
            return;

        if (dx == 0 && dy == 0) {
            return;
        }

        Bitmap bitmap = getBitmap();
        if (bitmap != null && !bitmap.isRecycled()) {
            meshController.warp(mVerts, x, y, dx, dy,
                    COUNT, bitmap.getWidth(), bitmap.getHeight(), getImageMatrix());
            invalidate();
        }
    }

    /**
     * Vertex number i occupies slots 2i for x and 2i+1 for y.
     */
    private static void setXY(float[] array, int index, float x, float y) {
        array[index * 2 + 0] = x;
        array[index * 2 + 1] = y;
    }

    /**
     * Lays out an evenly spaced grid row by row over the bitmap into both mVerts and mOrig; for a
     * 400 pixel wide bitmap, column 50 sits at x = 200. Without a bitmap both arrays keep their
     * previous values.
     */
    public void resetVertices() {
        final Bitmap bitmap = getBitmap();
        if (bitmap == null)
            return;

        final float MwF = bitmap.getWidth();
        final float MhF = bitmap.getHeight();

        int index = 0;
        for (int y = 0; y <= HEIGHT; y++) {
            float fy = MhF * y / HEIGHT;
            for (int x = 0; x <= WIDTH; x++) {
                float fx = MwF * x / WIDTH;
                setXY(mVerts, index, fx, fy);
                setXY(mOrig, index, fx, fy);
                index += 1;
            }
        }
    }

    /**
     * Tries the two drawable types first, then falls back to the hosting EditActivity's bitmap,
     * and returns null only when none of these applies.
     */
    public Bitmap getBitmap() {
        if (getDrawable() instanceof BitmapDrawable) {
            return ((BitmapDrawable) getDrawable()).getBitmap();
        } else if (getDrawable() instanceof FastBitmapDrawable) {
            return ((FastBitmapDrawable) getDrawable()).getBitmap();
        } else if (Utils.getEditActivity(getContext()) instanceof EditActivity) {
            return Utils.getEditActivity(getContext()).getBitmap();
        } else {
            return null;
        }
    }


    /**
     * The first event seeds both points with the same position, and each later event shifts last
     * into previous.
     */
    private void updateLastTouchPoints(MotionEvent event) {
        if (previousTouchPoint == null) previousTouchPoint = new PointF(event.getX(), event.getY());
        if (lastTouchPoint == null) lastTouchPoint = new PointF(event.getX(), event.getY());
        previousTouchPoint.set(lastTouchPoint.x, lastTouchPoint.y);
        lastTouchPoint.set(event.getX(), event.getY());
    }


    /**
     * Decides per gesture whether it ends in a tap: a gesture that ever has two or more pointers
     * does not. With a path-anchor controller, every multi-pointer event calls onSingleTap
     * directly instead.
     */
    private class onSingleTapListener {
        private boolean isDoublePoints = false;

        public void onEvent(MotionEvent event) {
            if (event == null) return;

            // A first-finger down resets the multi-pointer flag for the new gesture.
            if (event.getAction() == MotionEvent.ACTION_DOWN && event.getPointerCount() == 1) {
                isDoublePoints = false;
            }

            if (event.getPointerCount() > 1) {
                isDoublePoints = true;
                if (meshController instanceof MeshControllerPathWithAnchors) {
                    onSingleTap(event);
                }
            }

            if (event.getAction() == MotionEvent.ACTION_CANCEL ||
                    event.getAction() == MotionEvent.ACTION_OUTSIDE ||
                    event.getAction() == MotionEvent.ACTION_UP) {

                // Only gestures that stayed single-pointer end in a tap, and a one-finger drag
                // also reaches here on release.
                if (!isDoublePoints) {
                    onSingleTap(event);
                    isDoublePoints = false;
                }
            }
        }
    }


    /**
     * Maps the touch into bitmap space, passes it to warpSingleTap and then asks MashApplierThread
     * to refresh this view. It is ignored in preview mode, or without a controller or a live
     * bitmap.
     */
    private void onSingleTap(MotionEvent event) {
        if (event == null) return;
        if (isShowOriginal) return;
        Matrix m = new Matrix();
        Matrix m2 = new Matrix(getImageMatrix());
        m2.invert(m);

        float[] pts = {event.getX(), event.getY()};
        m.mapPoints(pts);

        int x = (int) (pts[0]);
        int y = (int) (pts[1]);
        if (meshController == null)
            return;

        Bitmap bitmap = getBitmap();
        if (bitmap != null && !bitmap.isRecycled()) {
            meshController.warpSingleTap(mVerts, x, y, COUNT, bitmap.getWidth(), bitmap.getHeight(), getImageMatrix());
            invalidate();

            MashApplierThread.INSTANCE.invalidateView(this);
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Tap tracking runs before the base class handles the event. During a pinch the gesture
        // detector is also fed here, and the method always returns true so the view keeps
        // receiving the gesture.
        updateLastTouchPoints(event);
        this.onSingleTapListener.onEvent(event);

        if (mScaleDetector.isInProgress())
            mGestureDetector.onTouchEvent(event);

        super.onTouchEvent(event);

        //undo
        if (event.getAction() ==
                MotionEvent.ACTION_CANCEL
                ||
                event.getAction() ==
                        MotionEvent.ACTION_UP
                ||
                event.getAction() ==
                        MotionEvent.ACTION_OUTSIDE)
        {
            // A gesture end snapshots the mesh, and addToUndo skips the snapshot when nothing
            // changed.
            addToUndo();
        }
        postInvalidate();
        return true;
    }


    public List<PointF> getAnchors() {
        return anchors;
    }

    public ArrayList<Path> getPathsPointsList() {
        return pathsPointsList;
    }

    /**
     * Returns the live array rather than a copy, so writes through it edit the mesh directly.
     */
    public float[] getmVertsLink() {
        return mVerts;
    }

    public float[] getmOrigLink() {
        return mOrig;
    }

    public void setMeshController(MeshController meshController) {
        this.meshController = meshController;
    }

    public void setUndoListener(MeshDistortionMoovie undoListener) {
        this.undoListener = undoListener;
    }

    public boolean isAnchorsShow() {
        return isAnchorsShow;
    }

    public void setAnchorsShow(boolean anchorsShow) {
        isAnchorsShow = anchorsShow;
    }


    /**
     * While this is true, drags pan instead of warping and taps are ignored.
     */
    public void showOriginal(boolean showOriginal) {
        isShowOriginal = showOriginal;
        invalidate();
    }

    /**
     * Returns a copy with each x divided by the bitmap width and each y by its height, so (200,
     * 150) in a 400 by 300 bitmap becomes (0.5, 0.5); returns null without a live bitmap.
     */
    public float[] getMesh01() {
        if (mVerts == null) {
            return null;
        }
        if (mVerts.length <= 1) {
            return null;
        }
        Bitmap bitmap = getBitmap();
        if (bitmap != null && !bitmap.isRecycled()) {
            float mx = bitmap.getWidth();
            float my = bitmap.getHeight();

            float[] mVerts01 = Arrays.copyOf(mVerts, mVerts.length);
            for (int i = 0; i < mVerts01.length; i += 2) {
                mVerts01[i + 0] = mVerts01[i + 0] / mx;
                mVerts01[i + 1] = mVerts01[i + 1] / my;
            }
            return mVerts01;
        }
        return null;
    }

    public Bitmap getFreezMask() {
        return freezMask;
    }

    public boolean isFreezMaskShow() {
        return isFreezMaskShow;
    }

    public void setFreezMaskShow(boolean freezMaskShow) {
        isFreezMaskShow = freezMaskShow;
    }

    /**
     * Pushes a copy of mVerts unless it equals the top entry, and a real push clears redo because
     * a new edit starts a new branch of history. undoListener must be set beforehand, since it is
     * called without a null check.
     */
    private void addToUndo() {
        if (undo.size() <= 0) {
            this.undo.add(Arrays.copyOf(mVerts, mVerts.length));
            this.redo.clear();
            undoListener.updateUndo();
            return;
        }
        if (Arrays.equals(this.undo.get(undo.size() - 1), mVerts)) {
            return;
        }
        redo.clear();
        this.undo.add(Arrays.copyOf(mVerts, mVerts.length));
        undoListener.updateUndo();
        return;
    }

    /**
     * Moves the current mesh onto redo and restores the second-to-last snapshot, always keeping
     * the baseline entry; undo [A, B] with mesh B becomes undo [A], redo [B], mesh A.
     */
    public void undo() {
        //redo
        if (undo.size() > 1) {
            redo.add(Arrays.copyOf(mVerts, mVerts.length));
            mVerts = this.undo.get(undo.size() - 2);
            undo.remove(undo.size() - 1);
            // Copying keeps later in-place warps from altering the stored snapshot.
            mVerts = Arrays.copyOf(mVerts, mVerts.length);
        }
        undoListener.updateUndo();
        invalidate();
    }

    /**
     * Restores the newest redo entry and pushes a copy of it back onto undo, so a following undo
     * returns to the prior state.
     */
    public void redo() {
        if (redo.size() > 0) {
            mVerts = redo.get(redo.size() - 1);
            redo.remove(redo.size() - 1);
            mVerts = Arrays.copyOf(mVerts, mVerts.length);
            this.undo.add(Arrays.copyOf(mVerts, mVerts.length));
        }
        undoListener.updateUndo();
        invalidate();
    }

    /**
     * A new bitmap rebuilds both grids for its size and restarts the history with one baseline
     * snapshot.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        resetVertices();
        undo.clear();
        redo.clear();
        addToUndo();
    }

    public long getAnimationDuration() {
        return animationDuration;
    }

    /**
     * Only stored; animatePaths sets this field from its own argument rather than reading it.
     */
    public void setAnimationDuration(long animationDuration) {
        this.animationDuration = animationDuration;
    }

    public AnimationType getAnimationType() {
        return animationType;
    }
}
