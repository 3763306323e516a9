/*
 * A zoomable image view for line removal: one finger paints a brush stroke into the open (last)
 * layer of an InpaintModel, in coordinates normalized to the bitmap size, while two fingers pan
 * and zoom. Each one-finger release leads to onFingerUp, which runs a worker thread that asks
 * LineSearcher for a line along the stroke, swaps it in as the open layer and inpaints it with
 * InpaintApplyer. The main thread then commits the layer, drops redo history and shows the result,
 * and a 10-second watchdog abandons a slow run. isProcessingNow and the AtomicBoolean tokens are
 * shared between the main thread and the workers, and while isProcessingNow is set, strokes, undo
 * and redo are ignored. Undo and redo move committed layers between the model and redoLayers, then
 * re-render the whole model from the activity's bitmap in applyModelAsync.
 */
package com.torvirex.Camly.ui.edit.view.retouch.inpaint.lines;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.Action;
import com.torvirex.Camly.ui.edit.actions_history.actions.InpaintAction;
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.InpaintApplyer;
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.InpaintLayer;
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.InpaintModel;
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.InpaintParams;
import com.torvirex.Camly.utils.SingleTaskExecutor;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.view.ImageViewTouchScaled;

import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The code keeps the open layer last in inpaintModel's list, with committed layers before it, so
 * undo, redo and onDraw index from the end with size-1 and size-2.
 */
public class ImageViewInpaint2 extends ImageViewTouchScaled {

    /**
     * Used only for the dialog hint: 150 px over the bitmap's shorter side, so a 3000x2000 bitmap
     * gives 150/2000 = 0.075.
     */
    private static final int MAX_BRUSH_SIZE_IN_PIXEL = 150;
    private static final double MAX_BRUSH_SIZE_IN_BITMAP_PERCENT = 0.05;

    /**
     * Length in milliseconds of the fade of the last committed mask; the redraw loop keeps running
     * for 1.5 times this so that a frame is drawn after alpha reaches 0.
     */
    long MASK_FADEOUT_ANIMATION_TIME = 1000;

    private int touchSlop;
    /**
     * Allocated lazily at the current bitmap's size on the first frame that draws a mask, then
     * reused; the stroke lines are drawn into it on each such frame.
     */
    private Bitmap maskForDraw;
    private Bitmap pointerBitmap;
    private boolean isShowOriginal = false;

    /**
     * Each run snapshots these with copyAll, so editing them in the dialog does not affect an
     * inpaint already in progress.
     */
    private InpaintParams inpaintParams = new InpaintParams(7, 14, 0.9f, 7, 7, 0.5f, 0.01f, 7, 300, false);

    /**
     * Set while a line inpaint or a model re-render runs; drawMask, undo, redo and onFingerUp
     * return early while it is true.
     */
    private boolean isProcessingNow = false;
    /**
     * Cancellation token: each run captures the current instance, and swapping in a new instance
     * tells a run that it no longer owns the cleanup of isProcessingNow and the waiter.
     */
    private AtomicBoolean isProcessCanceled = new AtomicBoolean(false);
    private SingleTaskExecutor singleTaskExecutor = new SingleTaskExecutor();
    /**
     * Set only by a two-finger pan past the touch slop; it stops the release of that gesture from
     * counting as a tap.
     */
    private boolean isScrolled = false;
    private boolean isDrawPoint = false;
    private InpaintModel inpaintModel = new InpaintModel();
    private onSingleTapListener onSingleTapListener = new onSingleTapListener();
    /**
     * A fraction of the bitmap's shorter side; when null, the brush radius comes from
     * screenBrashRadius mapped through the zoom instead.
     */
    private Float maxBrushSizePercent = null;
    /**
     * Becomes true once any event has two or more pointers and stays true until the next
     * single-pointer ACTION_DOWN, so the final one-finger ACTION_UP of a pinch starts no inpaint.
     */
    private boolean isDoublePoints = false;
    private InpaintFragment2 updateListener;
    /**
     * Used as a stack: undo pushes the removed committed layer, redo pops the latest one, and a
     * newly committed inpaint clears it.
     */
    private List<InpaintLayer> redoLayers = new ArrayList<>();
    /**
     * Each applyModelAsync call sets the previous flag and makes a new one, so an older render
     * that is still running throws its result away.
     */
    private AtomicBoolean modelUpdateCancelFlag = new AtomicBoolean(false);
    /**
     * Start time of the mask fade; undo and redo set it to 0 so the delta falls far outside the
     * fade window and no fading mask is drawn.
     */
    private long lastInpaintTime;


    private Runnable runnableInvalidateViewForMaskFadeoutAnimation = new Runnable() {
        @Override
        public void run() {
            // Removing pending copies first means repeated posts of this runnable do not stack
            // into several redraw loops.
            mHandler.removeCallbacks(this);
            long time = System.currentTimeMillis();
            long delta = time - lastInpaintTime;

            // Stops once the fade window plus half again (1500 ms with the default) has passed, or
            // if the clock went backwards; for example a delta of 1200 ms still redraws, and 1600
            // ms ends the loop.
            if (delta < 0 || delta > MASK_FADEOUT_ANIMATION_TIME + 0.5 * MASK_FADEOUT_ANIMATION_TIME) {
                return;
            }

            invalidate();
            // Reposting every 15 ms gives roughly 66 redraws per second while the fade runs.
            mHandler.postDelayed(this, 15);
        }
    };

    public ImageViewInpaint2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private boolean isTouchedNow = false;

    /**
     * Records whether a finger is currently down so that isTouchedNow can report it; the event
     * itself is passed on unchanged.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            isTouchedNow = true;
        }

        if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            isTouchedNow = false;
        }

        return super.dispatchTouchEvent(event);
    }

    public boolean isTouchedNow(){
        return isTouchedNow;
    }

    /**
     * Tracks single versus multi-pointer gestures from the raw events and calls onSingleTap on the
     * release of a pure one-finger gesture, which also includes the end of every brush stroke.
     */
    private class onSingleTapListener {
        public void onEvent(MotionEvent event) {
            if (event == null)
                return;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                isScrolled = false;
            }

            if (event.getAction() == MotionEvent.ACTION_DOWN && event.getPointerCount() == 1) {
                isDoublePoints = false;
            }

            if (event.getPointerCount() > 1) {
                isDoublePoints = true;

                // Adding a second finger throws away the partly drawn stroke, unless a run is
                // using the layer.
                if (!isProcessingNow) {
                    clearMask();
                }
            }

            // ACTION_CANCEL and ACTION_OUTSIDE also trigger the inpaint, so a stroke is processed
            // however the gesture ends.
            if ((event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_UP) && !isDoublePoints) {

                onSingleTap(event);

                isDoublePoints = false;
            }
        }
    }

    public void cancelBgProcess() {
        isProcessCanceled.set(true);
    }

    /**
     * Adds a 1x1 segment at the release point so that even a tap without movement leaves a mark in
     * the open layer, then starts processing of the whole stroke.
     */
    private void onSingleTap(MotionEvent event) {

        if (isScrolled) {
            return;
        }

        if (event == null) {
            return;
        }

        // The inverted image matrix maps screen pixels to bitmap pixels; at scale 2 with no
        // translation, a touch at (400,300) becomes (200,150).
        Matrix m = new Matrix();
        new Matrix(getImageMatrix()).invert(m);

        float[] cordinate = new float[]{
                event.getX(),
                event.getY(),
        };
        m.mapPoints(cordinate);

        int x = (int) cordinate[0];
        int y = (int) cordinate[1];

        Bitmap bitmap = getBitmap();
        if (bitmap != null && !bitmap.isRecycled()) {
            drawMask(x, y, 1, 1);

            isDrawPoint = true;
            invalidate();

            // Posting defers onFingerUp until after the current touch event has been handled.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onFingerUp();
                }
            });
        }
    }

    public void setUpdateListener(InpaintFragment2 updateListener) {
        this.updateListener = updateListener;
    }

    public boolean isProcessingNow() {
        return isProcessingNow;
    }

    @Override
    protected void init() {
        super.init();

        // The platform touch slop is kept only for the two-finger pan threshold in onScroll.
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // With long press and double tap turned off, a held or repeated one-finger touch keeps
        // drawing instead of triggering zoom or other gestures.
        mGestureDetector.setIsLongpressEnabled(false);
        mDoubleTapEnabled = false;

        // Make the gesture detector report scrolls without any touch slop
        try {
            Field declaredField = mGestureDetector.getClass().getDeclaredField("mTouchSlopSquare");
            declaredField.setAccessible(true);
            declaredField.set(mGestureDetector, new Integer(0));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * The returned action wraps the current InpaintModel, with all its committed layers.
     */
    public Action getAction() {
        return new InpaintAction(inpaintModel, getContext());
    }


    /**
     * Draws either the activity's bitmap (show original) or the current result, with a
     * half-transparent white mask on top: the open stroke while it has lines, otherwise the fading
     * last committed layer.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xff232323);

        if (getImageMatrix() == null) {
            return;
        }

        Bitmap bitmap = getBitmap();
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }


        canvas.save();
        canvas.concat(getImageMatrix());
        // Clipping to the bitmap bounds keeps mask pixels from showing outside the image at any
        // zoom or pan.
        canvas.clipRect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        if (isShowOriginal) {
            Bitmap originalBitmap = getOriginalBitmap();
            if (originalBitmap != null && !originalBitmap.isRecycled()) {
                canvas.drawBitmap(originalBitmap, 0, 0, null);
            }
        } else {

            canvas.drawBitmap(bitmap, 0, 0, null);

            Paint paint = new Paint();

            // The mask bitmap is stretched over the image rect, so it lines up even if it was
            // allocated for a bitmap of another size.
            if (inpaintModel.lastLayer().getLines().size() > 0) {
                InpaintLayer layer = inpaintModel.lastLayer();
                new InpaintApplyer(getContext()).drawLinesAtMask(getMaskForDraw(), layer.getLines(), layer.getRadius(), Color.WHITE, true);
                paint.setAlpha(128);
                canvas.drawBitmap(getMaskForDraw(), null, new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), paint);
            } else {
                long delta = System.currentTimeMillis() - lastInpaintTime;

                // Drawn only when a committed layer exists (the list has more than the open layer)
                // and the delta is within the fade window.
                if (delta >= 0 && delta <= MASK_FADEOUT_ANIMATION_TIME && inpaintModel.getLayers().size() > 1) {
                    // Alpha falls linearly from 128 to 0; at a delta of 250 ms out of 1000, it is
                    // 128 - 0.25*128 = 96.
                    int alpha = (int) (128 - 1.0 * delta / MASK_FADEOUT_ANIMATION_TIME * 128);

                    InpaintLayer layer = inpaintModel.getLayers().get(inpaintModel.getLayers().size() - 2);
                    new InpaintApplyer(getContext()).drawLinesAtMask(getMaskForDraw(), layer.getLines(), layer.getRadius(), Color.WHITE, true);
                    paint.setAlpha(Utils.clamp(alpha, 0, 128));
                    canvas.drawBitmap(getMaskForDraw(), null, new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), paint);
                }

            }

        }

        canvas.restore();
    }

    /**
     * Brush radius in screen pixels; drawMask converts it to bitmap pixels through the current
     * zoom.
     */
    private float screenBrashRadius = 1;

    public void setScreenBrashRadius(float screenBrashRadius) {
        this.screenBrashRadius = screenBrashRadius;
    }

    /**
     * Empties the open layer and posts the redraw to the main thread, so the worker thread can
     * also call this.
     */
    private void clearMask() {
        inpaintModel.clearLayer();
        isDrawPoint = false;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }

    /**
     * Appends one segment, from (x,y) to (x+deltaX, y+deltaY) in bitmap pixels, to the open layer,
     * with both ends divided by the bitmap width and height; it also sets the layer's radius from
     * the current brush.
     */
    private void drawMask(int x, int y, float deltaX, float deltaY) {
        if (isProcessingNow()) {
            return;
        }

        float screenBrashRadius = this.screenBrashRadius;

        Matrix m = new Matrix();
        new Matrix(getImageMatrix()).invert(m);
        // mapRadius turns the screen radius into bitmap pixels: at a zoom of 2, a 40 px brush
        // gives 20 px.
        float mapRadius = m.mapRadius(screenBrashRadius);
        float radius = mapRadius;
        if (maxBrushSizePercent != null) {
            // With a fraction of 0.05 on a 2000x1000 bitmap, the radius is 0.05*1000 = 50 px,
            // whatever the zoom.
            radius = (int) (maxBrushSizePercent * Math.min(getBitmap().getWidth(), getBitmap().getHeight()));
        }

        // Normalizing keeps the stroke independent of bitmap size; on a 2000x1000 bitmap, point
        // (500,250) becomes (0.25,0.25).
        inpaintModel.addLine(1.0f * x / getBitmap().getWidth(), 1.0f * y / getBitmap().getHeight(), (x + deltaX) * 1.0f / getBitmap().getWidth(), (y + deltaY) * 1.0f / getBitmap().getHeight());
        // The radius is normalized by width only, so 50 px on a 2000-wide bitmap is stored as
        // 0.025.
        inpaintModel.lastLayer().setRadius(radius * 1.0f / getBitmap().getWidth());
    }

    /**
     * The scroll distances from GestureDetector are previous minus current, so adding them to the
     * current point gives the previous point, and each segment joins the last two touch positions.
     */
    private void applayMeshController(MotionEvent event, float deltaX, float deltaY) {
        Matrix m = new Matrix();
        new Matrix(getImageMatrix()).invert(m);

        float[] cordinate = new float[]{
                event.getX(),
                event.getY(),
        };
        m.mapPoints(cordinate);

        int x = (int) (cordinate[0]);
        int y = (int) (cordinate[1]);


        float[] deltas = new float[]{
                deltaX,
                deltaY
        };

        // mapVectors applies the inverse scale and rotation without the translation, as a distance
        // needs; both results are then truncated to whole pixels.
        m.mapVectors(deltas);

        applayMeshController(x, y, (int) deltas[0], (int) deltas[1]);
    }

    /**
     * Segments are dropped while a second finger is down; the view is redrawn in any case.
     */
    private void applayMeshController(int x, int y, float deltaX, float deltaY) {
        Bitmap bitmap = getBitmap();
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }

        if (!isDoublePoints) {
            drawMask(x, y, deltaX, deltaY);
        }

        invalidate();
    }

    /**
     * One-finger flings are consumed without being passed on, so finishing a brush stroke quickly
     * does not send the image flying.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e2.getPointerCount() >= 2 || e1.getPointerCount() >= 2) {
            super.onFling(e1, e2, velocityX, velocityY);
        }
        return true;
    }

    /**
     * One finger paints a segment per scroll step; two fingers pan, but only once either axis has
     * moved more than touchSlop from the gesture's start.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (!(e2.getPointerCount() >= 2) && !(e1.getPointerCount() >= 2)) {

            applayMeshController(e2, distanceX, distanceY);

            return true;
        }

        float horizontalDistance = Math.abs(e1.getX() - e2.getX());
        float verticalDistance = Math.abs(e1.getY() - e2.getY());

        if (horizontalDistance > touchSlop || verticalDistance > touchSlop) {
            isScrolled = true;
            // The distances are negated because scroll distances run opposite to the finger motion
            // that the pan follows.
            scrollBy(-distanceX, -distanceY);
            invalidate();
            return true;
        }


        return true;
    }

    /**
     * Posted to the main thread because the workers call it; clearMask then empties the open
     * layer, so the stroke overlay goes away as the new bitmap appears.
     */
    private void setInpaintBimtap(final Bitmap bitmap) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (bitmap != null && !bitmap.isRecycled()) {
                    setImageBitmap(bitmap, false);
                    clearMask();
                }
            }
        });
    }

    /**
     * Left empty so that taps do nothing in the base view; taps are handled through
     * onSingleTapListener instead.
     */
    @Override
    protected void onSingleTapUp(MotionEvent motionEvent) {
    }

    /**
     * The tap tracker sees each event before the base gesture handling; returning true keeps this
     * view receiving the rest of the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        onSingleTapListener.onEvent(event);

        if (mScaleDetector.isInProgress())
            mGestureDetector.onTouchEvent(event);

        super.onTouchEvent(event);

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                break;
        }


        return true;
    }

    /**
     * Uses the bitmap behind the current drawable, falls back to the activity's bitmap, and
     * returns null when neither is available.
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

    private Bitmap getMaskForDraw() {
        if (maskForDraw == null) {
            Bitmap bitmap = getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                maskForDraw = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            }
        }

        return maskForDraw;
    }

    private double getMinBitmapSize(double defaultSize) {
        Bitmap bitmap = getBitmap();
        if (bitmap != null && !bitmap.isRecycled()) {
            return Math.min(bitmap.getWidth(), bitmap.getHeight());
        } else {
            return defaultSize;
        }
    }

    /**
     * Starts one line-inpaint run for the current open layer; it is ignored while another run or a
     * re-render is in progress.
     */
    private void onFingerUp() {
        if (isProcessingNow()) {
            return;
        }

        isProcessingNow = true;

        // Setting the old token marks any earlier run as cancelled; the new instance is shared
        // only by this run and its watchdog.
        isProcessCanceled.set(true);
        isProcessCanceled = new AtomicBoolean(false);
        AtomicBoolean isLocalProcessCanceled = isProcessCanceled;

        // Gives up on the processing if it has not finished in time
        Runnable runnableStopProcess = () -> {
            if (!isLocalProcessCanceled.get() && ImageViewInpaint2.this.isProcessingNow()) {

                isLocalProcessCanceled.set(true);
                // A fresh field tells the worker that this run's cleanup is already done here.
                isProcessCanceled = new AtomicBoolean(false);
                clearMask();

                hideWaiter();

                isProcessingNow = false;
            }
        };

        Handler handler = new Handler(Looper.getMainLooper());
        // If the run has not finished within 10 seconds, the watchdog discards the stroke and
        // unblocks the UI; the worker finally block removes it on normal completion.
        handler.postDelayed(runnableStopProcess, 10000);


        new Thread() {
            @Override
            public void run() {
                // Runs on a plain thread; the model swap, commit and cleanup are posted back to
                // the main thread through handler.
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                showWaiter();
                InpaintParams params = inpaintParams.copyAll();

                try {

                    if (isLocalProcessCanceled.get()) {
                        return;
                    }

                    Bitmap bitmap = getBitmap();
                    InpaintLayer layer = inpaintModel.lastLayer();

                    LineSearcher searcher = new LineSearcher(bitmap, layer);
                    InpaintLayer newLayer = searcher.searchLineInLayer();


                    if (isLocalProcessCanceled.get()) {
                        return;
                    }

                    // No line was found along the stroke, so it is discarded as on a failed search.
                    if (newLayer == null) {
                        clearMask();
                        return;
                    }

                    // The layer swap is done on the main thread, which reads the layers in onDraw,
                    // and the worker waits on the latch so the swap, or the skip after a cancel,
                    // happens before inpainting starts.
                    CountDownLatch layerSwapped = new CountDownLatch(1);
                    handler.post(() -> {
                        if (!isLocalProcessCanceled.get()) {
                            inpaintModel.getLayers().remove(inpaintModel.getLayers().size() - 1);
                            inpaintModel.getLayers().add(newLayer);
                        }
                        layerSwapped.countDown();
                    });
                    layerSwapped.await();
                    // The parameter snapshot taken at the start of the run is attached to the new
                    // layer before it is applied.
                    newLayer.setParams(params);

                    Bitmap lineInpaintedBitmap = new InpaintApplyer(getContext()).apply(bitmap, newLayer);


                    if (isLocalProcessCanceled.get()) {
                        return;
                    }

                    // The order matters: commit the layer, then drop redo history, because a new
                    // edit invalidates it. Both are posted to the main thread, which draws the
                    // layers, ahead of the bitmap swap whose clearMask empties the open layer.
                    handler.post(() -> {
                        inpaintModel.closeLayer();

                        redoLayers.clear();
                    });

                    // In debug mode, the unchanged input bitmap is shown instead of the inpainted
                    // one, while the layer is still committed.
                    if (LineSearcher.Companion.getIS_DEBUG()) {
                        setInpaintBimtap(bitmap);
                    } else {
                        setInpaintBimtap(lineInpaintedBitmap);
                    }

                    if (updateListener != null) {
                        updateListener.updateUndoRedoSafe();
                    }

                    // lastInpaintTime is set just before the fade loop starts, so its first frame
                    // sees a delta near 0.
                    lastInpaintTime = System.currentTimeMillis();
                    startInvalidateViewForMaskFadeoutAnimation();
                } catch (Throwable e) {
                    e.printStackTrace();

                    clearMask();
                } finally {
                    // Checked on the main thread, after the layer changes posted above and in
                    // order with the watchdog.
                    handler.post(() -> {
                        if (isProcessCanceled == isLocalProcessCanceled) {
                            hideWaiter();
                            isProcessingNow = false;
                        }
                    });
                    handler.removeCallbacks(runnableStopProcess);
                }
            }
        }.start();
    }



    private void startInvalidateViewForMaskFadeoutAnimation(){
        mHandler.post(runnableInvalidateViewForMaskFadeoutAnimation);
    }

    /**
     * Undo needs a committed layer in front of the open one, so a list holding only the open layer
     * gives false.
     */
    public boolean isCanUndo() {
        return inpaintModel.getLayers().size() > 1;
    }

    public boolean isCanRedo() {
        return redoLayers.size() > 0;
    }

    public void undo() {

        if (isProcessingNow) {
            return;
        }

        if (inpaintModel.getLayers().size() > 1) {
            // Index size-2 skips the open layer: [A, B, open] becomes [A, open], and B goes onto
            // the redo stack.
            InpaintLayer undoLayer = inpaintModel.getLayers().remove(inpaintModel.getLayers().size() - 2);
            redoLayers.add(undoLayer);

            if (updateListener != null) {
                updateListener.updateUndoRedo();
            }

            // Stops the fade of the undone mask; the result is then rebuilt from the activity's
            // bitmap with the remaining layers.
            lastInpaintTime = 0l;
            applyModelAsync();
        }
    }

    public void redo() {
        if (isProcessingNow) {
            return;
        }

        if (redoLayers.size() > 0) {
            InpaintLayer layer = redoLayers.remove(redoLayers.size() - 1);
            // Inserting at size-1 puts the layer back ahead of the open one: [A, open] plus B
            // gives [A, B, open].
            inpaintModel.getLayers().add(inpaintModel.getLayers().size() - 1, layer);

            if (updateListener != null) {
                updateListener.updateUndoRedo();
            }


            lastInpaintTime = 0l;
            applyModelAsync();
        }
    }

    public void showOriginal(boolean isShowOriginal) {
        this.isShowOriginal = isShowOriginal;
        invalidate();
    }

    /**
     * Posted to the main thread so either thread can call it; it does nothing when the context
     * does not resolve to an EditActivity.
     */
    private void hideWaiter() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                if (Utils.getEditActivity(getContext()) instanceof EditActivity) {
                    Utils.getEditActivity(getContext()).hideWater();
                }
            }
        });
    }

    private void showWaiter() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (Utils.getEditActivity(getContext()) instanceof EditActivity) {
                    Utils.getEditActivity(getContext()).showWater();
                }
            }
        });
    }

    /**
     * Fills a form with the brush fraction, the inpaint parameters and LineSearcher's shared
     * settings, and on Ok writes the parsed values back to this view and to LineSearcher.
     */
    public void showInpaintParamsDialog() {
        final View contentView = LayoutInflater.from(getContext()).inflate(R.layout.view_edit_inpaint_line_dialog, null);

        if (maxBrushSizePercent != null) {
            ((TextView) contentView.findViewById(R.id.max_brush_size)).setText("" + maxBrushSizePercent);
        }

        // Shown as the hint for the brush fraction: 150 px over the shorter side, 0.15 for a 1000
        // px side.
        float minBrushSize = 1.0f * MAX_BRUSH_SIZE_IN_PIXEL / Math.min(getBitmap().getWidth(), getBitmap().getHeight());

        ((TextView) contentView.findViewById(R.id.max_brush_size)).setHint("" + minBrushSize);

        ((TextView) contentView.findViewById(R.id.patch_size)).setText("" + inpaintParams.getPatch_size());
        ((TextView) contentView.findViewById(R.id.lookup_size)).setText("" + inpaintParams.getLookup_size());
        ((TextView) contentView.findViewById(R.id.lookup_factor)).setText("" + inpaintParams.getLookup_factor());
        ((TextView) contentView.findViewById(R.id.lookup_increment)).setText("" + inpaintParams.getLookup_increment());
        ((TextView) contentView.findViewById(R.id.blend_size)).setText("" + inpaintParams.getBlend_size());
        ((TextView) contentView.findViewById(R.id.blend_threshold)).setText("" + inpaintParams.getBlend_threshold());
        ((TextView) contentView.findViewById(R.id.blend_decay)).setText("" + inpaintParams.getBlend_decay());
        ((TextView) contentView.findViewById(R.id.blend_scales)).setText("" + inpaintParams.getBlend_scales());
        ((TextView) contentView.findViewById(R.id.max_image_size)).setText("" + inpaintParams.getMax_image_size());

        ((CheckBox) contentView.findViewById(R.id.is_blend_outer)).setChecked(inpaintParams.is_blend_outer());

        //line search

        ((CheckBox) contentView.findViewById(R.id.LineSearch_is_debug)).setChecked(LineSearcher.Companion.getIS_DEBUG());
        ((TextView) contentView.findViewById(R.id.LineSearch_maxLineSectionLengthPercentage)).setText("" + LineSearcher.Companion.getMaxLineSectionLengthPercentage());
        ((TextView) contentView.findViewById(R.id.LineSearch_maxBadPointsAtLinePercentage)).setText("" + LineSearcher.Companion.getMaxBadPointsAtLinePercentage());
        ((TextView) contentView.findViewById(R.id.LineSearch_MIN_POINTS_AT_LINE)).setText("" + LineSearcher.Companion.getMIN_POINTS_AT_LINE());

        ((TextView) contentView.findViewById(R.id.LineSearch_LINE_WIDTH_SCALEDOWN)).setText("" + LineSearcher.Companion.getLINE_WIDTH_SCALEDOWN());
        ((TextView) contentView.findViewById(R.id.LineSearch_MAX_ANGLE_DEVALUATION)).setText("" + LineSearcher.Companion.getMAX_ANGLE_DEVALUATION());
        ((TextView) contentView.findViewById(R.id.LineSearch_MAX_BAD_POINTS_SEQUENTIALLY)).setText("" + LineSearcher.Companion.getMAX_BAD_POINTS_SEQUENTIALLY());
        ((TextView) contentView.findViewById(R.id.LineSearch_NORMAL_SIZE_IN_LINE_WIDTHS)).setText("" + LineSearcher.Companion.getNORMAL_SIZE_IN_LINE_WIDTHS());
        ((TextView) contentView.findViewById(R.id.LineSearch_QUALITY_BARRIER)).setText("" + LineSearcher.Companion.getQUALITY_BARRIER());
        ((TextView) contentView.findViewById(R.id.LineSearch_LINE_DRAW_AREA_SCALE)).setText("" + LineSearcher.Companion.getLINE_DRAW_AREA_SCALE());

        AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                .setView(contentView)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {

                            String maxBrushSizePercentStr = ((TextView) contentView.findViewById(R.id.max_brush_size)).getText().toString();
                            if (!TextUtils.isEmpty(maxBrushSizePercentStr)) {
                                // An empty field resets the brush to the zoom-based screen radius.
                                maxBrushSizePercent = Float.parseFloat(maxBrushSizePercentStr);
                            } else {
                                maxBrushSizePercent = null;
                            }

                            // The ten inpaint parameters are parsed into a new object and take
                            // effect only if every one of them parses.
                            InpaintParams params = new InpaintParams(Integer.parseInt(((TextView) contentView.findViewById(R.id.patch_size)).getText().toString()),
                                    Integer.parseInt(((TextView) contentView.findViewById(R.id.lookup_size)).getText().toString()),
                                    Float.parseFloat(((TextView) contentView.findViewById(R.id.lookup_factor)).getText().toString()),
                                    Integer.parseInt(((TextView) contentView.findViewById(R.id.lookup_increment)).getText().toString()),
                                    Integer.parseInt(((TextView) contentView.findViewById(R.id.blend_size)).getText().toString()),
                                    Float.parseFloat(((TextView) contentView.findViewById(R.id.blend_threshold)).getText().toString()),
                                    Float.parseFloat(((TextView) contentView.findViewById(R.id.blend_decay)).getText().toString()),
                                    Integer.parseInt(((TextView) contentView.findViewById(R.id.blend_scales)).getText().toString()),
                                    Integer.parseInt(((TextView) contentView.findViewById(R.id.max_image_size)).getText().toString()),
                                    ((CheckBox) contentView.findViewById(R.id.is_blend_outer)).isChecked()
                            );

                            ImageViewInpaint2.this.inpaintParams = params;

                            //line search

                            LineSearcher.Companion.setIS_DEBUG(((CheckBox) contentView.findViewById(R.id.LineSearch_is_debug)).isChecked());
                            // The LineSearcher setters run in order, so a parse failure partway
                            // leaves the earlier settings changed and the later ones as they were.
                            LineSearcher.Companion.setMaxLineSectionLengthPercentage(Float.parseFloat(((TextView) contentView.findViewById(R.id.LineSearch_maxLineSectionLengthPercentage)).getText().toString()));
                            LineSearcher.Companion.setMaxBadPointsAtLinePercentage(Float.parseFloat(((TextView) contentView.findViewById(R.id.LineSearch_maxBadPointsAtLinePercentage)).getText().toString()));
                            LineSearcher.Companion.setMIN_POINTS_AT_LINE(Integer.parseInt(((TextView) contentView.findViewById(R.id.LineSearch_MIN_POINTS_AT_LINE)).getText().toString()));

                            LineSearcher.Companion.setLINE_WIDTH_SCALEDOWN(Float.parseFloat(((TextView) contentView.findViewById(R.id.LineSearch_LINE_WIDTH_SCALEDOWN)).getText().toString()));
                            LineSearcher.Companion.setMAX_ANGLE_DEVALUATION(Float.parseFloat(((TextView) contentView.findViewById(R.id.LineSearch_MAX_ANGLE_DEVALUATION)).getText().toString()));
                            LineSearcher.Companion.setMAX_BAD_POINTS_SEQUENTIALLY(Float.parseFloat(((TextView) contentView.findViewById(R.id.LineSearch_MAX_BAD_POINTS_SEQUENTIALLY)).getText().toString()));
                            LineSearcher.Companion.setNORMAL_SIZE_IN_LINE_WIDTHS(Float.parseFloat(((TextView) contentView.findViewById(R.id.LineSearch_NORMAL_SIZE_IN_LINE_WIDTHS)).getText().toString()));
                            LineSearcher.Companion.setQUALITY_BARRIER(Float.parseFloat(((TextView) contentView.findViewById(R.id.LineSearch_QUALITY_BARRIER)).getText().toString()));
                            LineSearcher.Companion.setLINE_DRAW_AREA_SCALE(Float.parseFloat(((TextView) contentView.findViewById(R.id.LineSearch_LINE_DRAW_AREA_SCALE)).getText().toString()));

                        } catch (Throwable e) {
                            e.printStackTrace();
                            // Any parse failure ends up here; the brush fraction, parsed first,
                            // keeps its new value.
                            Toast.makeText(getContext(), "Неверный формат", Toast.LENGTH_SHORT).show();
                        }


                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).create();

        // Any failure to show the dialog is only logged.
        try {
            alertDialog.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-renders every layer of the model on top of the activity's bitmap on a worker thread, then
     * shows the result; undo and redo use it.
     */
    private void applyModelAsync() {

        if (modelUpdateCancelFlag != null) {
            modelUpdateCancelFlag.set(true);
        }

        modelUpdateCancelFlag = new AtomicBoolean(false);
        final AtomicBoolean localCancelFlag = modelUpdateCancelFlag;

        if (Utils.getEditActivity(getContext()) instanceof EditActivity) {
            // The activity's bitmap is the base here, so the layers are applied to the image from
            // scratch rather than to the current result.
            final Bitmap origBitmap = Utils.getEditActivity(getContext()).getBitmap();

            showWaiter();
            isProcessingNow = true;

            new Thread() {
                @Override
                public void run() {

                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                    try {
                        if (localCancelFlag.get()) {
                            hideWaiter();
                            return;
                        }

                        Bitmap inpaintedBitmap = new InpaintApplyer(getContext()).apply(origBitmap, inpaintModel);

                        // A render superseded by a newer call recycles its bitmap and returns
                        // without showing it.
                        if (localCancelFlag.get()) {
                            hideWaiter();
                            if (inpaintedBitmap != null && !inpaintedBitmap.isRecycled()) {
                                inpaintedBitmap.recycle();
                            }
                            return;
                        }

                        setInpaintBimtap(inpaintedBitmap);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    hideWaiter();
                    // Reached after a successful render or an exception, so the waiter is hidden
                    // and input is enabled again in both cases.
                    isProcessingNow = false;
                }
            }.start();
        }
    }

    private void applyModel() {

        if (Utils.getEditActivity(getContext()) instanceof EditActivity) {
            final Bitmap origBitmap = Utils.getEditActivity(getContext()).getBitmap();

            Bitmap inpaintedBitmap = new InpaintApplyer(getContext()).apply(origBitmap, inpaintModel);

            setInpaintBimtap(inpaintedBitmap);
            invalidate();
        }
    }

    /**
     * Returns the activity's bitmap, which show-original mode draws in place of the result, or
     * null if it is missing or recycled.
     */
    private Bitmap getOriginalBitmap() {
        if (Utils.getEditActivity(getContext()) instanceof EditActivity) {
            Bitmap bitmap = Utils.getEditActivity(getContext()).getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                return bitmap;
            }
        }

        return null;
    }
}
