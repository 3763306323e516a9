/*
 * Draws a bitmap warped by a 101 x 101 vertex mesh inside a zoomable image view and keeps undo and
 * redo history for the mesh. One-finger scrolls and single taps are mapped from view coordinates
 * into bitmap pixels and passed to the MeshController, which moves the vertices of mVerts.
 * Two-finger scrolls pan the view instead. Each gesture that ends with a changed mesh is stored as
 * one undo snapshot. showOriginal switches drawing to the untouched grid in mOrig, and getMesh01
 * exports the current mesh scaled to 0..1.
 */
package com.torvirex.Camly.ui.edit.view.rotate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.torvirex.Camly.utils.view.ImageViewTouchScaled;

import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

@SuppressWarnings("deprecation")
public class ImageViewMesh extends ImageViewTouchScaled {
    /**
     * Vertex count of the mesh, 101 * 101 = 10201, which equals mVerts.length / 2.
     */
    private static final int COUNT = 101 * 101;

    /**
     * Cells per side; drawBitmapMesh takes cell counts, so each side has one more vertex than
     * these values.
     */
    public static final int WIDTH = 100;
    public static final int HEIGHT = 100;

    private MeshController meshController;
    private Paint paint;
    private boolean isShowOriginal = false;
    /**
     * Interleaved x, y pairs in bitmap pixels, row by row, 20402 floats; mOrig holds the same grid
     * before any warp.
     */
    private float[] mVerts = new float[2*(WIDTH+1)*(HEIGHT+1)];
    private float[] mOrig  = new float[2*(WIDTH+1)*(HEIGHT+1)];
    private MeshDistortion undoListener;



    /**
     * The last undo entry always equals the current mesh after a snapshot, and the first is the
     * flat grid from setImageBitmap.
     */
    protected ArrayList<float[]> undo = new ArrayList<>();
    protected ArrayList<float[]> redo = new ArrayList<>();


    public ImageViewMesh(Context context, AttributeSet attrs) {
        super(context, attrs);
        ImageViewMesh.this.init();
    }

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
     * Returns a copy with x divided by width and y by height, e.g. (1500, 750) on a 3000x1500
     * bitmap becomes (0.5, 0.5); null when there is no usable bitmap.
     */
    public float[] getMesh01() {
        float[] mesh = null;
        if(mVerts != null && mVerts.length > 1) {
            Bitmap bitmap = getBitmap();
            if(bitmap != null && !bitmap.isRecycled()) {
                float w = bitmap.getWidth();
                float h = bitmap.getHeight();
                mesh = Arrays.copyOf(mVerts, mVerts.length);
                for (int i = 0; i < mesh.length; i += 2) {
                    mesh[i+0] /= w;
                    mesh[i+1] /= h;
                }
            }
        }
        return mesh;
    }

    /**
     * Returns false without acting on the fling.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {


        if (mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }

        super.onTouchEvent(event);

        // One snapshot per finished gesture, so a whole drag is undone in one step.
        if (event.getAction() == MotionEvent.ACTION_CANCEL
                || event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_OUTSIDE) {

            addToUndo();
        }

        return true;

    }

    private void addToUndo() {
        // The first snapshot is stored unconditionally; later ones only if the mesh differs from
        // the last, so a touch that changes nothing adds no step. undoListener must already be
        // set, since it is called here.
        if (undo.size() <= 0) {

            undo.add(Arrays.copyOf(mVerts, mVerts.length));
            redo.clear();
            undoListener.updateUndo();

        } else {

            float actions[] = undo.get(undo.size() - 1);

            if (!Arrays.equals(actions, mVerts)) {

                redo.clear();
                undo.add(Arrays.copyOf(mVerts, mVerts.length));
                undoListener.updateUndo();

            }
        }
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        // Only a one-finger scroll warps; any second pointer pans the view instead.
        if(e2.getPointerCount() < 2 && e1.getPointerCount() < 2) {
            applayMeshController(e2, distanceX, distanceY);

        } else {
            scrollBy(-distanceX, -distanceY);
            invalidate();
        }

        return true;
    }

    public void setUndoListener(MeshDistortion undoListener) {
        this.undoListener = undoListener;
    }

    /**
     * Needs two entries because the last is the current state, e.g. undo [A, B, C] gives redo C,
     * undo [A, B] and mVerts = B.
     */
    public void undo() {
        if (undo.size() > 1) {

            redo.add(Arrays.copyOf(mVerts, mVerts.length));

            float actions[] = undo.get(undo.size() - 2);

            undo.remove(undo.size() - 1);
            // Copied so that later warps on mVerts leave the stored snapshot unchanged.
            mVerts = Arrays.copyOf(actions, actions.length);

        }
        undoListener.updateUndo();
        invalidate();
    }

    /**
     * The redone state is also pushed onto undo, so undo's last entry again matches the current
     * mesh.
     */
    public void redo() {
        if (redo.size() > 0) {

            float actions[] = redo.get(redo.size() - 1);

            redo.remove(redo.size() - 1);

            mVerts = Arrays.copyOf(actions, actions.length);

            undo.add(Arrays.copyOf(mVerts, mVerts.length));
        }
        undoListener.updateUndo();
        invalidate();
    }

    /**
     * The inverse image matrix turns the touch point into bitmap pixels; mapVectors skips
     * translation, so the scroll distance is only scaled and rotated. Both are truncated to ints.
     */
    private void applayMeshController(MotionEvent e2, float distanceX, float distanceY) {
        Matrix inverse = new Matrix();
        new Matrix(getImageMatrix()).invert(inverse);

        float[] pt = { e2.getX(), e2.getY() };
        inverse.mapPoints(pt);
        int x = (int) pt[0];
        int y = (int) pt[1];

        float vec[] = { distanceX, distanceY };
        inverse.mapVectors(vec);
        // distanceX and distanceY follow GestureDetector's sign rule of previous minus current
        // position, so dx points against the finger's motion.
        int dx = (int) vec[0];
        int dy = (int) vec[1];

        applayMeshController(x, y, dx, dy);
    }

    public void showOriginal(boolean isShowOriginal) {
        this.isShowOriginal = isShowOriginal;
        invalidate();
    }

    /**
     * Fills both arrays with an even grid, e.g. a 3000 px wide bitmap gives x steps of 30; with no
     * bitmap both arrays keep their old values.
     */
    public void resetVertices() {
        Bitmap bitmap = getBitmap();
        int ind = 0;
        if(bitmap != null){
            float w = bitmap.getWidth();
            float h = bitmap.getHeight();
            for (int y = 0; y <= HEIGHT; y++) {
                float fy = h * y / HEIGHT;
                for (int x = 0; x <= WIDTH; x++) {
                    float fx = w * x / WIDTH;
                    setXY(mVerts, ind, fx, fy);
                    setXY(mOrig, ind, fx, fy);
                    ind++;
                }
            }
        }
    }

    /**
     * A new image resets the mesh and clears both histories, then seeds undo with the flat grid.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        resetVertices();
        undo.clear();
        redo.clear();
        addToUndo();
    }

    public void setMeshController(MeshController meshController) {
        this.meshController = meshController;
    }

    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFF232323);
        if(getImageMatrix() != null) {
            Bitmap bitmap = getBitmap();
            if(bitmap != null && !bitmap.isRecycled()) {
                canvas.save();
                // The mesh is in bitmap pixels, so the image matrix maps it to the screen; the
                // clip hides vertices pushed past the bitmap's edges.
                canvas.concat(getImageMatrix());

                canvas.clipRect(0, 0, bitmap.getWidth(), bitmap.getHeight());

                canvas.drawBitmapMesh(
                    bitmap,
                    WIDTH, HEIGHT,
                    (isShowOriginal) ? mOrig : mVerts,
                    0, null, 0, null
                );
                canvas.restore();
            }
        }
    }

    private void applayMeshController(int x, int y, float dx, float dy) {
        if(meshController != null) {
            // Moves that truncated to zero in both axes are ignored, so there is no warp or
            // redraw.
            if(dx != 0 || dy != 0) {
                Bitmap bitmap = getBitmap();
                if(bitmap != null && !bitmap.isRecycled()) {
                    meshController.warp(
                        mVerts, x, y, dx, dy,
                        COUNT,
                        bitmap.getWidth(),
                        bitmap.getHeight(),
                        getImageMatrix()
                    );
                    invalidate();
                }
            }
        }
    }

    /**
     * Taps use the same inverse mapping as scrolls, but pass no distance.
     */
    protected void onSingleTapUp(MotionEvent e) {
        Matrix inverse = new Matrix();
        new Matrix(getImageMatrix()).invert(inverse);

        float[] pt = { e.getX(), e.getY() };
        inverse.mapPoints(pt);
        int x = (int) pt[0];
        int y = (int) pt[1];
        if(meshController != null) {
            Bitmap bitmap = getBitmap();
            if(bitmap != null && !bitmap.isRecycled()) {
                meshController.warpSingleTap(
                    mVerts, x, y,
                    COUNT,
                    bitmap.getWidth(),
                    bitmap.getHeight(),
                    getImageMatrix()
                );
                invalidate();
            }
        }
    }

    protected void init() {
        super.init();

        paint = new Paint();
        paint.setColor(0xFF00FF00);

        // Long press and double tap are off, and the touch slop is set to zero by reflection so
        // even the smallest move counts as a scroll; if the field is not found, the detector keeps
        // its default slop.
        mGestureDetector.setIsLongpressEnabled(false);
        mDoubleTapEnabled = false;
        try {
            Field mTouchSlopSquare = mGestureDetector.getClass().getDeclaredField("mTouchSlopSquare");
            mTouchSlopSquare.setAccessible(true);
            mTouchSlopSquare.set(mGestureDetector, new Integer(0));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Vertex index i occupies array slots 2i (x) and 2i+1 (y).
     */
    private static void setXY(float[] array, int index, float x, float y) {
        array[index*2 + 0] = x;
        array[index*2 + 1] = y;
    }

}
