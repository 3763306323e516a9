/*
 * Shows a bitmap through a 101 by 101 vertex grid drawn with Canvas.drawBitmapMesh and lets the
 * user bend that grid by touch on a zoomable view. One-finger drags and taps are mapped from
 * screen to bitmap coordinates through the inverted image matrix and passed to the MeshController,
 * which edits mVerts. Any scroll with two or more pointers only pans. When a touch sequence ends,
 * the grid is copied into an undo list, and undo and redo swap copies in and out of mVerts.
 * setImageBitmap rebuilds both grids, restarts history and calls the undo listener, so
 * setUndoListener has to be called before it.
 */
package com.torvirex.Camly.ui.edit.view.design;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.view.ImageViewTouchScaled;

import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

public class ImageViewMesh extends ImageViewTouchScaled {
    public static final int WIDTH = 100;//width of the mesh
    public static final int HEIGHT = 100; //height of the mesh
    /**
     * With 100 cells per side there are 101 points per row and column, 10201 vertices in all.
     */
    public static final int COUNT = (WIDTH + 1) * (HEIGHT + 1); //number of distorted points

    private Paint paint;
    private MeshController meshController;
    private MeshDistortion undoListener;

    public ImageViewMesh(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private boolean isShowOriginal = false;
    /**
     * Interleaved x,y pairs, two floats per vertex (20402 floats); mVerts is the edited grid and
     * mOrig the unbent grid that is drawn while the original is shown.
     */
    private float[] mVerts = new float[COUNT*2];
    private float[] mOrig = new float[COUNT*2];
    private onSingleTapListener onSingleTapListener = new onSingleTapListener();

    // Record Mesh
    protected ArrayList<float[]> undo = new ArrayList();
    /**
     * Each entry is a separate copy of the grid; after addToUndo, undo or redo the last undo entry
     * matches mVerts, and the first entry is the starting grid, which undo never removes.
     */
    protected ArrayList<float[]> redo = new ArrayList();

    /**
     * A snapshot is always taken when the list is empty; otherwise nothing is recorded when the
     * grid equals the last entry, so a touch that changed nothing keeps the redo list. A new
     * snapshot clears redo, and undoListener is called without a null check.
     */
    private void addToUndo(){
        if(undo.size() <= 0){
            undo.add(Arrays.copyOf(mVerts, mVerts.length));
            redo.clear();

            undoListener.updateUndo();
            return;
        } else {
            if(Arrays.equals(undo.get(undo.size()-1), mVerts)) return;
        }

        redo.clear();
        undo.add(Arrays.copyOf(mVerts, mVerts.length));

        undoListener.updateUndo();
    }

    /**
     * A zero drag vector is dropped before any work; otherwise the controller gets the bitmap
     * point, the vector, the vertex count, the bitmap size and the image matrix.
     */
    private void applayMeshController(int x, int y, float dx, float dy){
        if (meshController == null) return;
        if(dx == 0 && dy == 0) return;

        Bitmap bitmap = getBitmap();

        if(bitmap != null && ! bitmap.isRecycled()) {
            meshController.warp(mVerts,
                    x, y,
                    dx, dy,
                    COUNT,
                    bitmap.getWidth(),
                    bitmap.getHeight(),
                    getImageMatrix());
            invalidate();
        }
    }

    /**
     * The touch point goes through mapPoints and the scroll distance through mapVectors, which
     * ignores translation. Both are truncated to int, so at 2x zoom a 3 px move becomes 1.5 and
     * then 1, and a move under one bitmap pixel on both axes is dropped by the zero check.
     */
    private void applayMeshController(MotionEvent e2, float dx, float dy){
        Matrix invert = new Matrix();
        Matrix matrix = new Matrix(getImageMatrix());

        matrix.invert(invert);

        float[] pts = new float[2];
        pts[0] = e2.getX();
        pts[1] = e2.getY();

        invert.mapPoints(pts);

        int x = (int) pts[0];
        int y = (int) pts[1];

        pts = new float[2];
        pts[0] = dx;
        pts[1] = dy;

        invert.mapVectors(pts);

        dx = (int) pts[0];
        dy = (int) pts[1];

        applayMeshController(x, y, dx, dy);
    }


    /**
     * The flag is cleared on a one-pointer ACTION_DOWN and set as soon as any event has more than
     * one pointer; at UP, CANCEL or OUTSIDE onSingleTap runs only if it stayed clear, which
     * includes the end of a one-finger drag.
     */
    private class onSingleTapListener {
        private boolean isDoublePoints = false;

        public void onEvent(MotionEvent event) {
            if (event == null ) return;

            if(event.getAction() == MotionEvent.ACTION_DOWN && event.getPointerCount() == 1) {
                isDoublePoints = false;
            }

            if(event.getPointerCount() > 1){
                isDoublePoints = true;
            }

            if(event.getAction() == MotionEvent.ACTION_CANCEL
            || event.getAction() == MotionEvent.ACTION_OUTSIDE
            || event.getAction() == MotionEvent.ACTION_UP
            ) {
                if(! isDoublePoints) {
                    onSingleTap(event);
                    isDoublePoints = false;
                }
            }
        }
    }

    /**
     * The tap point is mapped into bitmap space the same way as a drag; taps are ignored while the
     * original grid is shown.
     */
    private void onSingleTap(MotionEvent event){
        if(event == null || isShowOriginal) return;

        Matrix invert = new Matrix();
        Matrix matrix = new Matrix(getImageMatrix());

        matrix.invert(invert);

        float[] pts = new float[2];
        pts[0] = event.getX();
        pts[1] = event.getY();

        invert.mapPoints(pts);

        int x = (int) pts[0];
        int y = (int) pts[1];

        if (meshController == null) return;

        Bitmap bitmap = getBitmap();

        if(bitmap != null && ! bitmap.isRecycled()) {
            meshController.warpSingleTap(mVerts,
                    x, y,
                    COUNT,
                    bitmap.getWidth(),
                    bitmap.getHeight(),
                    getImageMatrix());
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xff232323);

        if (getImageMatrix() == null){
            return;
        }

        Bitmap bitmap = getBitmap();
        if(bitmap == null || bitmap.isRecycled()) return;

        canvas.save();
        canvas.concat(getImageMatrix());
        // After concat the clip is in bitmap coordinates, so vertices pushed past the bitmap
        // bounds are not drawn outside its rectangle.
        canvas.clipRect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        float[] vertices;
        if(isShowOriginal) {
            vertices = mOrig;
        } else {
            vertices = mVerts;
        }

        // WIDTH by HEIGHT cells need (WIDTH+1)*(HEIGHT+1) vertices, which matches the array
        // length; no colors are passed.
        canvas.drawBitmapMesh(bitmap, WIDTH, HEIGHT, vertices, 0, null, 0, null);
        canvas.restore();

    }

    /**
     * With undo [A, B] and mVerts equal to B: B goes to redo, mVerts becomes a copy of A and undo
     * shrinks to [A]. The listener call and redraw run even when there was nothing to undo.
     */
    public void undo(){
        if(undo.size() > 1) {
            redo.add(Arrays.copyOf(mVerts, mVerts.length));

            float[] vertices = undo.get(undo.size() - 2);
            undo.remove(undo.size() - 1);

            mVerts = Arrays.copyOf(vertices, vertices.length);
        }

        undoListener.updateUndo();

        invalidate();
    }

    /**
     * With redo [B], mVerts becomes a copy of B and B is appended back to undo, so the last undo
     * entry again matches the grid.
     */
    public void redo(){
        if(redo.size() > 0) {
            float[] vertices = redo.get(redo.size() - 1);
            redo.remove(redo.size() - 1);

            mVerts = Arrays.copyOf(vertices, vertices.length);

            undo.add(Arrays.copyOf(mVerts, mVerts.length));
        }

        undoListener.updateUndo();

        invalidate();
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Only a one-pointer scroll on the edited grid warps; a scroll with two pointers, or any
        // scroll while the original is shown, pans the view.
        if(e2.getPointerCount() < 2 && e1.getPointerCount() < 2 && ! isShowOriginal) {
            applayMeshController(e2, distanceX, distanceY);
            return true;
        } else {
            scrollBy(-distanceX, -distanceY);
            invalidate();
            return true;
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    protected void onSingleTapUp(MotionEvent e) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Runs before super and before the snapshot below, so a tap warp made at ACTION_UP is
        // included in the recorded grid.
        onSingleTapListener.onEvent(event);

        if (mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }

        super.onTouchEvent(event);

        if(event.getAction() == MotionEvent.ACTION_CANCEL
        || event.getAction() == MotionEvent.ACTION_OUTSIDE
        || event.getAction() == MotionEvent.ACTION_UP
        ) {
            addToUndo();
        }

        return true;
    }

    @Override
    protected void init() {
        super.init();

        paint = new Paint();
        paint.setColor(Color.GREEN);

        mGestureDetector.setIsLongpressEnabled(false);
        mDoubleTapEnabled = false;

        // Remove the touch slop so that small drags are reported as scrolls
        try {
            // If the field is missing or inaccessible the error is only printed and the detector
            // keeps its default slop.
            Field field = mGestureDetector.getClass().getDeclaredField("mTouchSlopSquare");
            field.setAccessible(true);
            field.set(mGestureDetector, Integer.valueOf(0));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    private static void setXY(float[] array, int index, float x, float y) {
        array[index*2 + 0] = x;
        array[index*2 + 1] = y;
    }

    /**
     * Fills both grids row by row with an even lattice over the bitmap, vertex index =
     * y*(WIDTH+1)+x: for a 1000x500 bitmap, point x=50, y=10 is index 1060 at (500, 50). Nothing
     * changes when no bitmap is found.
     */
    public void resetVertices(){
        Bitmap bitmap = getBitmap();
        if(bitmap == null) return;

        float w = bitmap.getWidth();
        float h = bitmap.getHeight();

        int index = 0;
        for (int y = 0; y <= HEIGHT; y++) {
            float fy = h * y / HEIGHT;
            for (int x = 0; x <= WIDTH; x++) {
                float fx = w * x / WIDTH;
                setXY(mVerts, index, fx, fy);
                setXY(mOrig, index, fx, fy);
                index++;
            }
        }
    }

    /**
     * Returns a copy with x divided by bitmap width and y by height, so an unbent grid spans 0 to
     * 1; for a 400 px wide bitmap, x 200 becomes 0.5. Returns null without a usable bitmap.
     */
    public float[] getMesh01(){
        if(mVerts == null || mVerts.length <= 1) {
            return null;
        }

        Bitmap bitmap = getBitmap();

        if(bitmap == null || bitmap.isRecycled()){
            return null;
        }

        float w = bitmap.getWidth();
        float h = bitmap.getHeight();

        float[] fixedMesh = Arrays.copyOf(mVerts, mVerts.length);

        for (int index = 0; index < fixedMesh.length; index += 2) {
            fixedMesh[index + 0] = fixedMesh[index + 0] / w;
            fixedMesh[index + 1] = fixedMesh[index + 1] / h;
        }

        return fixedMesh;
    }

    // GET SET
    public Bitmap getBitmap(){
        // The drawable's own bitmap is tried first, then the EditActivity bitmap, so drawing and
        // warping can use a bitmap the drawable does not hold.
        if(getDrawable() instanceof BitmapDrawable) {
            return ((BitmapDrawable) getDrawable()).getBitmap();
        } else if (getDrawable() instanceof FastBitmapDrawable) {
            return ((FastBitmapDrawable) getDrawable()).getBitmap();
        } else if(Utils.getEditActivity(getContext()) instanceof EditActivity){
            return Utils.getEditActivity(getContext()).getBitmap();
        } else {
            return null;
        }
    }

    /**
     * The new bitmap's unbent grid becomes the single base entry of a fresh history.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        resetVertices();

        undo.clear();
        redo.clear();
        addToUndo();
    }

    public void setMeshController(MeshController meshController){
        this.meshController = meshController;
    }
    public void setUndoListener(MeshDistortion callback) {
        this.undoListener = callback;
    }
    /**
     * Only drawing and gesture routing change; mVerts is kept, so turning this off brings back the
     * edited grid.
     */
    public void showOriginal(boolean isShowOriginal) {
        this.isShowOriginal = isShowOriginal;
        invalidate();
    }
}
