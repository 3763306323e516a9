/*
 * Image view where one-finger drags and taps trace an outline in bitmap pixel coordinates. Lifting
 * the finger sends the traced points and a working copy of the image to a RenderScript region
 * search and healing pass, run in an AsyncTask whose result replaces the displayed image. The
 * touch handlers, onDraw and the task share three pieces of state: pathDots holds the outline,
 * mRunScript is non-null while a pass runs, and tempBitmap is the mutable copy that is healed in
 * place. Multi-finger gestures discard the outline and pan the view instead.
 */
package com.torvirex.Camly.ui.edit.view.retouch.inpaint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.renderscript.RenderScript;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.utils.Logger;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.view.ImageViewTouchScaled;
import com.example.android.rs.sample.ScriptC_find_region;
import com.example.android.rs.sample.ScriptC_healing;
import com.weldetec.Region;

import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class ImageViewWeldeTec extends ImageViewTouchScaled {
    private boolean isShowOriginal = false;

    private Paint paint;
    /**
     * Points are in bitmap pixels, not screen pixels. They are cleared on multi-touch, on a
     * cancelled gesture and when a pass finishes.
     */
    private ArrayList<PointF> pathDots = new ArrayList<PointF>();
    private onSingleTapListener onSingleTapListener = new onSingleTapListener();
    /**
     * Becomes true once a second pointer shows up in the gesture and is reset only by a
     * single-pointer ACTION_DOWN. While it is true, scrolls add no points and lifting starts no
     * pass.
     */
    private boolean isDoublePoints = false;

    private AsyncTask mRunScript;
    private ScriptC_find_region mFindRegion;
    private RenderScript mRs;
    private ScriptC_healing mHealingScript;
    private Bitmap tempBitmap;

    public ImageViewWeldeTec(Context context, AttributeSet attrs){
        super(context, attrs);
        init();
    }

    private void addPointToPath(int x, int y){
        // Points arriving during a pass are dropped, since onPostExecute clears pathDots when the
        // pass ends.
        if (mRunScript == null) {
            pathDots.add(new PointF(x, y));
        }
    }

    private void applayMeshController(int x, int y, float dx, float dy) {
        Bitmap bitmap = getBitmap();
        if (bitmap == null || bitmap.isRecycled()) return;

        if (!isDoublePoints){
            addPointToPath(x,y);
            invalidate();
        }

        invalidate();
    }

    private void applayMeshController(MotionEvent e2, float dx, float dy) {
        // Inverting the image matrix maps a screen touch into bitmap pixels. With scale 2 and
        // translation (100,0), a touch at (300,50) maps to (100,25).
        Matrix invert = new Matrix();
        Matrix imageMatrix = new Matrix(getImageMatrix());
        imageMatrix.invert(invert);

        float[] p = new float[]{
                e2.getX(),
                e2.getY()
        };
        invert.mapPoints(p);
        int x = (int)p[0];
        int y = (int)p[1];

        float[] d = new float[]{
                dx,
                dy
        };
        // mapVectors applies scale and rotation but not translation, so with scale 2 a 10-pixel
        // screen move becomes 5 bitmap pixels. The int cast then truncates toward zero.
        invert.mapVectors(d);

        int mx = (int)d[0];
        int my = (int)d[1];
        applayMeshController(x,y, mx, my);
    }

    private Bitmap getOriginalBitmap(){
        // The instanceof test also rejects a null result, so the second lookup runs only when an
        // EditActivity was found.
        if (Utils.getEditActivity(getContext()) instanceof EditActivity) {
            Bitmap bitmap = Utils.getEditActivity(getContext()).getBitmap();
            if (bitmap == null || bitmap.isRecycled()) return null;
            return bitmap;
        }
        return null;
    }

    private void onFingerUp() {
        // Only one pass runs at a time; a finger-up during a pass is ignored.
        if (mRunScript != null) return;

        Region reg = new Region(pathDotsToArray(), tempBitmap);
        mRunScript = new RunScript().execute(reg);
    }

    private void onSingleTap(MotionEvent e) {
        if (e == null) return;

        Matrix invert = new Matrix();
        Matrix imageMatrix = new Matrix(getImageMatrix());
        imageMatrix.invert(invert);

        // This also runs on every single-finger release, so the release point is appended before
        // the pass begins.
        float[] p = new float[]{
                e.getX(),
                e.getY()
        };
        invert.mapPoints(p);
        int x = (int)p[0];
        int y = (int)p[1];

        Bitmap bitmap = getBitmap();
        if (bitmap == null || bitmap.isRecycled()) return;

        addPointToPath(x,y);
        invalidate();

        // Posting delays the pass until the current touch dispatch has returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onFingerUp();
            }
        });
    }

    private float[] pathDotsToArray(){
        // Packs the points as x0,y0,x1,y1…, so (3,4),(5,6) becomes [3,4,5,6]. An empty list gives
        // an empty array.
        float[] out = new float[pathDots.size()*2];
        for (int i=0; i < pathDots.size(); i++){
            PointF p = pathDots.get(i);
            out[i*2] = p.x;
            out[i*2 + 1] = p.y;
        }

        return out;
    }

    private Path pathDotsToPath(){
        // Returning null when there are no points lets onDraw skip the overlay.
        if (pathDots == null || pathDots.size() <= 0) return null;

        Path path = new Path();
        PointF start = pathDots.get(0);
        path.moveTo(start.x, start.y);

        for (PointF p : pathDots){
            path.lineTo(p.x, p.y);
        }

        // Closing joins the last point back to the first, so the outline is drawn as a polygon.
        path.close();

        return path;
    }

    public Bitmap getBitmap() {
        Bitmap bitmap = null;
        // Any other drawable type yields null. If a drawable matched both checks, the
        // FastBitmapDrawable result is kept.
        if (getDrawable() instanceof BitmapDrawable)
            bitmap = ((BitmapDrawable)getDrawable()).getBitmap();

        if (getDrawable() instanceof FastBitmapDrawable)
            bitmap = ((FastBitmapDrawable)getDrawable()).getBitmap();

        return bitmap;
    }

    @Override
    protected void init(){
        super.init();
        paint = new Paint();
        // The colour is half-transparent green. Paint's default style is FILL, so the outline is
        // painted as a filled translucent area, and the stroke width only applies if the style
        // changes.
        paint.setColor(Color.argb(128,0,255,0));
        paint.setStrokeWidth(5f);
        this.mGestureDetector.setIsLongpressEnabled(false);

        try{
            // A setup failure is only logged, which leaves the RenderScript fields null.
            mRs = RenderScript.create(getContext());
            mHealingScript = new ScriptC_healing(mRs);
            mFindRegion = new ScriptC_find_region(mRs);
        } catch (Throwable e){
            e.printStackTrace();
        }

        mDoubleTapEnabled = false;
        // remove the touch slop so small finger moves are reported as scrolls
        try {
            // The field is looked up on the detector's runtime class. If it is missing or
            // inaccessible, the error is logged and the default slop stays.
            Field f = mGestureDetector.getClass().getDeclaredField("mTouchSlopSquare");
            f.setAccessible(true);

            f.set(mGestureDetector,new Integer(0));

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The background is filled before any early return, so the view shows a dark colour when
        // it has no image.
        canvas.drawColor(0xFF232323);
        if (getImageMatrix() == null) return;

        Bitmap bitmap = getBitmap();

        if (bitmap == null || bitmap.isRecycled()) return;

        // draw image in canvas
        canvas.save();
        canvas.concat(getImageMatrix());

        // The clip is in image coordinates, so neither the image nor the outline paints past the
        // bitmap's edges.
        canvas.clipRect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        if (isShowOriginal){
            // Shows the activity's bitmap rather than the view's own, and hides the outline while
            // it is shown.
            Bitmap out = getOriginalBitmap();
            if (out != null && !out.isRecycled()){
                canvas.drawBitmap(out, 0, 0, null);
            }
        } else {
            // draw adjusted image
            canvas.drawBitmap(bitmap, 0, 0, null);

            Path path = pathDotsToPath();
            if (path != null){
                canvas.drawPath(path, paint);
            }
        }

        canvas.restore();
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Only scrolls where both events have a single pointer trace the outline.
        if (e2.getPointerCount() < 2 && e1.getPointerCount() < 2){
            applayMeshController(e2, distanceX, distanceY);
            return true;
        }

        // Multi-finger scrolls pan the view; the distances are negated because the detector
        // reports them opposite to the finger's movement.
        scrollBy(-distanceX, -distanceY);
        invalidate();

        return true;
    }

    @Override
    protected void onSingleTapUp(MotionEvent e) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The listener sees each event before the detectors, so isDoublePoints is up to date by
        // the time onScroll runs.
        onSingleTapListener.onEvent(event);

        if (mScaleDetector.isInProgress()){
            this.mGestureDetector.onTouchEvent(event);
        }
        super.onTouchEvent(event);

        if (event.getAction() == MotionEvent.ACTION_CANCEL
                || event.getAction() == MotionEvent.ACTION_UP) {

        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
        }

        // Every event is consumed, whatever the detectors returned.
        return true;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // A mutable ARGB_8888 copy is made so that healing writes never touch the bitmap passed
        // in. A null bitmap leaves tempBitmap null.
        tempBitmap = bitmap != null ? bitmap.copy(Bitmap.Config.ARGB_8888, true) : null;
        super.setImageBitmap(bitmap);
    }

    public void showOriginal(boolean show){
        isShowOriginal = show;
        invalidate();
    }

    private class onSingleTapListener {
        public void onEvent(MotionEvent e){
            if (e == null) return;

            if (e.getAction() == MotionEvent.ACTION_DOWN && e.getPointerCount() == 1){
                isDoublePoints = false;
            }

            // A second finger discards the outline drawn so far.
            if (e.getPointerCount() > 1){
                isDoublePoints = true;
                pathDots.clear();
            }

            // A cancelled gesture drops the outline drawn so far.
            if (e.getAction() == MotionEvent.ACTION_CANCEL){
                pathDots.clear();
                invalidate();
            }

            // A release in a gesture that never had a second pointer completes the outline through
            // onSingleTap.
            if ((e.getAction() == MotionEvent.ACTION_OUTSIDE ||
                    e.getAction() == MotionEvent.ACTION_UP) &&
                    !isDoublePoints)
            {
                onSingleTap(e);
                isDoublePoints = false;
            }
        }
    }

    class RunScript extends AsyncTask<Region, String, String> {
        Drawable matchDrawable;

        @Override
        protected String doInBackground(Region... strings) {
            try {
                // Raising the priority applies only to this pool thread while the pass runs.
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                Logger.e("health","start 1");

                matchDrawable = strings[0].findMatch(mFindRegion, mRs, tempBitmap);

                Logger.e("health","end 1");
                if (tempBitmap == null){
                    tempBitmap = getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                }

                Logger.e("health","start 2");
                // The same bitmap is passed as both source and destination, so healing rewrites
                // tempBitmap in place.
                strings[0].heal(mHealingScript, mRs, tempBitmap, tempBitmap);
                Logger.e("health","end 2");
            } catch (Throwable e) {
                e.printStackTrace();
            }

            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // This calls the two-argument overload, which is not the one-argument override above.
            setImageBitmap(tempBitmap, false);

            pathDots.clear();
            // Clearing mRunScript lets the next outline collect points and start a new pass.
            mRunScript = null;
        }
    }
}
