/*
 * A zoomable image view where the user paints strokes over the bitmap and the painted area is then
 * filled by InpaintApplyer on a worker thread. One-finger drags and taps are mapped through the
 * inverse image matrix into bitmap pixels and stored in the last layer of InpaintModel, normalized
 * to the bitmap size; gestures with two or more fingers pan or zoom and discard the stroke. When a
 * one-finger gesture ends, onFingerUp applies the last layer to the displayed bitmap, then on the
 * main thread closes the layer and swaps in the result, while isProcessingNow blocks new strokes,
 * undo and redo. Undo and redo move closed layers between the model and redoLayers and re-apply
 * the whole model to the activity's bitmap. onDraw shows the pending stroke as a half-transparent
 * white mask, and after a commit fades the committed layer out.
 */
package com.torvirex.Camly.ui.edit.view.retouch.inpaint;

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
import com.torvirex.Camly.utils.SingleTaskExecutor;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.view.ImageViewTouchScaled;

import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ImageViewInpaint extends ImageViewTouchScaled {

    /**
     * Used only for the hint in the params dialog, as a fraction of the bitmap's shorter side.
     */
    private static final int MAX_BRUSH_SIZE_IN_PIXEL = 150;

    /**
     * Told to refresh undo/redo state after undo, redo and each committed stroke.
     */
    private InpaintFragment updateListener;

    private Bitmap pointerBitmap;

    /**
     * Fade-out length in milliseconds for the committed mask; the invalidate loop runs up to 1.5
     * times this, 750 ms, so the last faded frame is drawn.
     */
    long MASK_FADEOUT_ANIMATION_TIME = 500;

    private boolean isShowOriginal = false;
    private InpaintParams inpaintParams = new InpaintParams();

    /**
     * True while a fill or model re-apply runs; drawMask, onFingerUp, undo and redo return early
     * while it is set.
     */
    private boolean isProcessingNow = false;
    /**
     * Replaced by a fresh flag for each stroke fill, so cancelBgProcess only stops the run that is
     * current.
     */
    private AtomicBoolean isProcessCanceled = new AtomicBoolean( false);
    private SingleTaskExecutor singleTaskExecutor = new SingleTaskExecutor();
    /**
     * Bitmap-sized ARGB mask, created lazily by getMaskForDraw and drawn into on every frame that
     * shows a stroke.
     */
    private Bitmap maskForDraw;
    /**
     * Set when a multi-finger pan moves past touchSlop and reset on ACTION_DOWN; while set, the
     * end of the gesture does not paint or commit.
     */
    private boolean isScrolled = false;
    private boolean isDrawPoint = false;
    private InpaintModel inpaintModel = new InpaintModel();

    private onSingleTapListener onSingleTapListener = new onSingleTapListener();
    /**
     * Null means the brush follows screenBrashRadius; otherwise the radius is this fraction of the
     * bitmap's shorter side.
     */
    private Float maxBrushSizePercent = null;
    private int touchSlop;
    /**
     * True once any event of the current gesture had more than one pointer; reset only on a
     * one-pointer ACTION_DOWN.
     */
    private boolean isDoublePoints = false;
    /**
     * Stack of layers removed by undo; redo pops from the end, and a new committed stroke clears
     * it.
     */
    private List<InpaintLayer> redoLayers = new ArrayList<>();
    /**
     * Cancel flag of the latest applyModelAsync run; each new run sets the previous flag before
     * replacing it.
     */
    private AtomicBoolean modelUpdateCancelFlag = new AtomicBoolean( false);

    /**
     * Set when a stroke is committed; undo and redo set it to 0 so the elapsed time is far past
     * the fade window and no fade is drawn.
     */
    private long lastInpaintTime;
    /**
     * Redraws about every 15 ms until 1.5 × MASK_FADEOUT_ANIMATION_TIME has passed since
     * lastInpaintTime. removeCallbacks first, so posting it again while it runs does not start a
     * second loop.
     */
    private Runnable runnableInvalidateViewForMaskFadeoutAnimation = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks( this);
            long passedTime = System.currentTimeMillis() - lastInpaintTime;
            if (passedTime >= 0 && passedTime <= MASK_FADEOUT_ANIMATION_TIME * 1.5) {
                invalidate();
                mHandler.postDelayed( this, 15);
            }
        }
    };

    public ImageViewInpaint(Context context, AttributeSet attrs) {
        super( context, attrs);
        init();
    }

    @Override
    protected void init() {
        super.init();

        // Distance the two-finger pan must exceed before it scrolls the view.
        touchSlop = ViewConfiguration.get( getContext()).getScaledTouchSlop();

        // Turns off long-press detection and the base class's double-tap handling, so holding or
        // tapping twice is treated as painting.
        mGestureDetector.setIsLongpressEnabled( false);
        mDoubleTapEnabled = false;

        // Disable the gesture detector's own touch slop via reflection
        try {
            // With the square set to 0, the detector starts reporting onScroll on the first
            // movement, so a stroke begins at once; if the field is absent, the exception is
            // logged and the default slop stays.
            Field f = mGestureDetector.getClass().getDeclaredField( "mTouchSlopSquare");
            f.setAccessible( true);
            f.set( mGestureDetector, new Integer( 0));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

    }

    /**
     * Wraps the current model in a history action; the model instance itself is passed.
     */
    public Action getAction() {
        return new InpaintAction( inpaintModel, getContext());
    }

    /**
     * Only affects the stroke fill started by onFingerUp; the worker checks the flag before and
     * after applying.
     */
    public void cancelBgProcess() {
        isProcessCanceled.set( true);
    }

    private double getMinBitmapSize(double default_value) {
        Bitmap bitmap = getBitmap();

        if (bitmap != null && !bitmap.isRecycled()) {
            return Math.min( bitmap.getWidth(), bitmap.getHeight());
        }

        return default_value;
    }

    private boolean isTouchedNow = false;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_MOVE) {
            isTouchedNow = true;
        }
        if (ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_OUTSIDE) {
            isTouchedNow = false;
        }

        return super.dispatchTouchEvent( ev);
    }

    @Override
    protected void onSingleTapUp(MotionEvent e) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        onSingleTapListener.onEvent( event);

        if (mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent( event);
        }
        super.onTouchEvent( event);

        return true;
    }

    /**
     * Tracks each gesture from raw events: a second pointer marks it multi-touch and drops the
     * pending stroke, and the end of a one-finger gesture goes to onSingleTap, which commits both
     * taps and drags.
     */
    private class onSingleTapListener {
        public void onEvent(MotionEvent e) {
            if (e == null) {
                return;
            }
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                isScrolled = false;
            }
            if (e.getAction() == MotionEvent.ACTION_DOWN && e.getPointerCount() == 1) {
                isDoublePoints = false;
            }
            if (e.getPointerCount() > 1) {
                isDoublePoints = true;
                if (!isProcessingNow) {
                    // Not done during a fill, so the layer being applied is left intact.
                    clearMask();
                }
            }
            if ((e.getAction() == MotionEvent.ACTION_CANCEL || e.getAction() == MotionEvent.ACTION_OUTSIDE || e.getAction() == MotionEvent.ACTION_UP) && !isDoublePoints) {
                onSingleTap( e);
                isDoublePoints = false;
            }
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (e2.getPointerCount() < 2 && e1.getPointerCount() < 2) {
            applayMeshController( e2, distanceX, distanceY);
            return true;
        } else {

            if (Math.abs( e1.getX() - e2.getX()) > touchSlop || Math.abs( e1.getY() - e2.getY()) > touchSlop) {
                isScrolled = true;

                // GestureDetector distances are previous minus current position, so they are
                // negated to move the content with the fingers.
                scrollBy( -distanceX, -distanceY);
                invalidate();
                return true;
            }

        }

        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e2.getPointerCount() > 1 || e1.getPointerCount() > 1) {
            super.onFling( e1, e2, velocityX, velocityY);
        }

        return true;
    }

    /**
     * Maps the screen point and the scroll distance into bitmap pixels, truncated to int; the
     * distance uses mapVectors, so translation is ignored. Example: scale 2 and translation
     * (100,50) map screen (300,250) to (100,100), and distance (10,-4) to (5,-2).
     */
    private void applayMeshController(MotionEvent event, float distanceX, float distanceY) {

        Matrix m_invert = new Matrix();
        (new Matrix( getImageMatrix())).invert( m_invert);

        float[] pointerPos = new float[]{event.getX(), event.getY()};
        m_invert.mapPoints( pointerPos);


        int pointerX = (int) (pointerPos[0]);
        int pointerY = (int) (pointerPos[1]);

        float[] vector = new float[]{distanceX, distanceY};
        m_invert.mapVectors( vector);
        int vectorX = (int) (vector[0]);
        int vectorY = (int) (vector[1]);

        applayMeshController( pointerX, pointerY, vectorX, vectorY);

    }

    /**
     * Paints only for one-finger gestures; the segment runs from (x,y) to (x+vectorX, y+vectorY),
     * which is the previous touch point, because the distance is previous minus current.
     */
    private void applayMeshController(int x, int y, float vectorX, float vectorY) {
        Bitmap bitmap = getBitmap();

        if (bitmap != null && !bitmap.isRecycled()) {

            if (!isDoublePoints) {
                drawMask( x, y, vectorX, vectorY);
            }

            invalidate();
        }
    }

    /**
     * Brush radius in screen pixels; drawMask converts it into bitmap pixels at the current zoom.
     */
    private float screenBrashRadius = 1f;

    public void setScreenBrashRadius(float screenBrashRadius) {
        this.screenBrashRadius = screenBrashRadius;
    }

    /**
     * Returns null if there is no usable bitmap, in which case no mask is created yet.
     */
    private Bitmap getMaskForDraw() {

        if (maskForDraw == null) {

            // create screen mask

            Bitmap bitmap = getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                maskForDraw = Bitmap.createBitmap( bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            }
        }

        return maskForDraw;
    }

    /**
     * Adds a segment to the open layer with coordinates divided by bitmap width and height, and a
     * radius divided by width only. Example on a 2000×1000 bitmap: point (500,250) becomes
     * (0.25,0.25); a 40 px radius becomes 0.02; with maxBrushSizePercent 0.05 the radius is
     * (int)(0.05×1000) = 50 px, stored as 0.025.
     */
    private void drawMask(int x, int y, float vectorX, float vectorY) {
        if (isProcessingNow) {
            return;
        }

        // TODO: screenBrash *zoom*
        float radius = screenBrashRadius;

        Matrix m_invert = new Matrix();
        (new Matrix( getImageMatrix())).invert( m_invert);

        radius = m_invert.mapRadius( radius);

        if (maxBrushSizePercent != null) {
            radius = (int) (maxBrushSizePercent * Math.min( getBitmap().getWidth(), getBitmap().getHeight()));
        }

        inpaintModel.addLine( x * 1f / getBitmap().getWidth(), y * 1f / getBitmap().getHeight(), (x + vectorX) * 1f / getBitmap().getWidth(), (y + vectorY) * 1f / getBitmap().getHeight());
        inpaintModel.lastLayer().setRadius( radius * 1f / getBitmap().getWidth());

    }

    /**
     * Resets the open layer; invalidate is posted to the main looper because this is also called
     * from the worker thread in onFingerUp.
     */
    private void clearMask() {

        inpaintModel.clearLayer();
        isDrawPoint = false;

        new Handler( Looper.getMainLooper()).post( new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor( 0xFF232323);

        if (getImageMatrix() == null) {
            return;
        }
        Bitmap bitmap = getBitmap();
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.save();
            canvas.concat( getImageMatrix());
            canvas.clipRect( 0, 0, bitmap.getWidth(), bitmap.getHeight());

            if (isShowOriginal) {
                Bitmap origBitmap = getOriginalBitmap();
                if (origBitmap != null && !origBitmap.isRecycled()) {
                    canvas.drawBitmap( origBitmap, 0, 0, null);
                }
            } else {
                canvas.drawBitmap( bitmap, 0, 0, null);

                Paint newPaint = new Paint();
                if (inpaintModel.lastLayer().getLines().size() > 0) {
                    InpaintLayer layer = inpaintModel.lastLayer();
                    new InpaintApplyer( getContext()).drawLinesAtMask( getMaskForDraw(), layer.getLines(), layer.getRadius(), Color.WHITE, true);
                    // Alpha 128 of 255 shows the stroke at about half opacity.
                    newPaint.setAlpha( 128);
                    canvas.drawBitmap( getMaskForDraw(), null, new RectF( 0, 0, bitmap.getWidth(), bitmap.getHeight()), newPaint);
                } else {
                    long passedTime = System.currentTimeMillis() - lastInpaintTime;
                    // More than one layer means a closed layer sits at size-2, just before the
                    // open one, and that is the one faded.
                    if (passedTime >= 0 && passedTime <= MASK_FADEOUT_ANIMATION_TIME && inpaintModel.getLayers().size() > 1) {

                        InpaintLayer layer = inpaintModel.getLayers().get( inpaintModel.getLayers().size() - 2);
                        new InpaintApplyer( getContext()).drawLinesAtMask( getMaskForDraw(), layer.getLines(), layer.getRadius(), Color.WHITE, true);
                        // Alpha falls linearly from 128 to 0; example: 250 ms into a 500 ms fade
                        // gives 128 − 0.5×128 = 64.
                        newPaint.setAlpha( Utils.clamp( (int) (128. - passedTime * 1. / MASK_FADEOUT_ANIMATION_TIME * 128.), 0, 128));
                        canvas.drawBitmap( getMaskForDraw(), null, new RectF( 0, 0, bitmap.getWidth(), bitmap.getHeight()), newPaint);
                    }
                }
            }

            canvas.restore();
        }

    }

    /**
     * The activity's bitmap, or null when the context is not an EditActivity or the bitmap is
     * recycled.
     */
    private Bitmap getOriginalBitmap() {

        if (Utils.getEditActivity( getContext()) instanceof EditActivity) {
            Bitmap b = Utils.getEditActivity( getContext()).getBitmap();

            if (b != null && !b.isRecycled()) {
                return b;
            }

        }

        return null;
    }

    /**
     * Prefers the bitmap of the current drawable, of either drawable type, and falls back to the
     * activity's bitmap.
     */
    public Bitmap getBitmap() {
        if (getDrawable() instanceof BitmapDrawable) {
            return ((BitmapDrawable) getDrawable()).getBitmap();
        } else if (getDrawable() instanceof FastBitmapDrawable) {
            return ((FastBitmapDrawable) getDrawable()).getBitmap();
        } else if (Utils.getEditActivity( getContext()) instanceof EditActivity) {
            return Utils.getEditActivity( getContext()).getBitmap();
        }

        return null;
    }

    private void onSingleTap(MotionEvent e) {
        // After a two-finger pan the gesture end neither paints nor commits.
        if (isScrolled) return;

        if (e == null) {
            return;
        }

        // calculate coordinates
        Matrix m_invert = new Matrix();
        (new Matrix( getImageMatrix())).invert( m_invert);

        float[] pos = new float[]{e.getX(), e.getY()};

        m_invert.mapPoints( pos);

        int x = (int) (pos[0]);
        int y = (int) (pos[1]);

        Bitmap bitmap = getBitmap();
        if (bitmap != null && !bitmap.isRecycled()) {

            // A 1×1 segment marks a dot even for a tap with no drag, then the stroke is committed.
            drawMask( x, y, 1, 1);

            isDrawPoint = true;

            invalidate();

            // Posted so the fill starts after the current touch handling and invalidate.
            new Handler( Looper.getMainLooper()).post( new Runnable() {
                @Override
                public void run() {

                    onFingerUp();
                }
            });

        }
    }

    /**
     * Fills the open layer on a worker thread. The previous run's flag is cancelled and a new one
     * captured locally, so a later replacement cancels this run without touching a newer one.
     */
    private void onFingerUp() {
        if (isProcessingNow) {
            return;
        }

        isProcessingNow = true;

        isProcessCanceled.set( true);

        isProcessCanceled = new AtomicBoolean( false);
        AtomicBoolean isLocalProcessCanceled = isProcessCanceled;

        new Thread() {
            @Override
            public void run() {

                Thread.currentThread().setPriority( Thread.MAX_PRIORITY);

                showWaiter();

                // Copies the params so edits made in the dialog during the run do not change this
                // fill.
                InpaintParams localParams = inpaintParams.copyAll();

                try {

                    // Returning here or at the second check still runs finally; the layer is not
                    // closed, so the stroke stays in the open layer.
                    if (isLocalProcessCanceled.get()) return;

                    Bitmap bitmap = getBitmap();
                    InpaintLayer layer = inpaintModel.lastLayer();
                    layer.setParams( localParams);

                    // apply model
                    Bitmap result = new InpaintApplyer( getContext()).apply( bitmap, layer);

                    if (isLocalProcessCanceled.get()) {
                        return;
                    }

                    // The layer close and then the bitmap swap are posted to the main thread.
                    // Closing the layer makes the stroke a committed layer.
                    new Handler( Looper.getMainLooper()).post( new Runnable() {
                        @Override
                        public void run() {
                            inpaintModel.closeLayer();

                            redoLayers.clear();
                        }
                    });

                    // Its post is queued after the layer close, so the clearMask inside the swap
                    // clears the new open layer, not the committed one.
                    setInpaintBimtap( result);
                    if (updateListener != null) {
                        updateListener.updateUndoRedoSafe();
                    }

                    // Starts the fade of the just-closed layer, which onDraw finds at size-2.
                    lastInpaintTime = System.currentTimeMillis();
                    startInvalidateViewForMaskFadeoutAnimation();

                } catch (Throwable ex) {
                    ex.printStackTrace();

                    // On failure the stroke is dropped and the bitmap stays as it was.
                    clearMask();
                } finally {
                    hideWaiter();

                    // Cleared on the main thread after the layer close posted above, so no stroke
                    // or undo runs on a layer list that does not yet hold the committed layer.
                    new Handler( Looper.getMainLooper()).post( new Runnable() {
                        @Override
                        public void run() {
                            isProcessingNow = false;
                        }
                    });
                }

            }
        }.start();

    }

    /**
     * Swaps the displayed bitmap on the main thread and then clears the open layer; a null or
     * recycled result is ignored and the mask kept.
     */
    private void setInpaintBimtap(final Bitmap bitmap) {
        new Handler( Looper.getMainLooper()).post( new Runnable() {
            @Override
            public void run() {

                if (bitmap != null && !bitmap.isRecycled()) {
                    setImageBitmap( bitmap, false);

                    clearMask();
                }

            }
        });

    }

    /**
     * Re-applies every layer to the activity's bitmap on the calling thread.
     */
    private void applyModel() {
        // TODO: Move to async

        if (Utils.getEditActivity( getContext()) instanceof EditActivity) {
            Bitmap bitmap = Utils.getEditActivity( getContext()).getBitmap();

            Bitmap newBitmap = new InpaintApplyer( getContext()).apply( bitmap, inpaintModel);

            setInpaintBimtap( newBitmap);

            invalidate();
        }
    }


    /**
     * Posted to the main looper so both waiter methods can be called from worker threads.
     */
    private void showWaiter() {
        new Handler( Looper.getMainLooper()).post( new Runnable() {
            @Override
            public void run() {
                if (Utils.getEditActivity( getContext()) instanceof EditActivity) {
                    Utils.getEditActivity( getContext()).showWater();
                }
            }
        });
    }

    private void hideWaiter() {
        new Handler( Looper.getMainLooper()).post( new Runnable() {
            @Override
            public void run() {
                if (Utils.getEditActivity( getContext()) instanceof EditActivity) {
                    Utils.getEditActivity( getContext()).hideWater();
                }
            }
        });
    }

    /**
     * Re-applies the whole model to the activity's bitmap on a worker thread. The bitmap is read
     * on the calling thread; if the run is cancelled after applying, the new bitmap is recycled
     * instead of shown. isProcessingNow is cleared from the worker itself.
     */
    private void applyModelAsync() {

        if (modelUpdateCancelFlag != null) {
            modelUpdateCancelFlag.set( true);
        }
        modelUpdateCancelFlag = new AtomicBoolean( false);

        if (Utils.getEditActivity( getContext()) instanceof EditActivity) {
            final Bitmap bitmap = Utils.getEditActivity( getContext()).getBitmap();
            final AtomicBoolean localCancelFlag = modelUpdateCancelFlag;

            isProcessingNow = true;

            showWaiter();

            new Thread() {

                @Override
                public void run() {

                    Thread.currentThread().setPriority( Thread.MAX_PRIORITY);
                    try {

                        if (localCancelFlag.get()) {
                            hideWaiter();
                            isProcessingNow = false;
                            return;
                        }

                        Bitmap newBitmap = new InpaintApplyer( getContext()).apply( bitmap, inpaintModel);

                        if (localCancelFlag.get()) {
                            hideWaiter();
                            if (newBitmap != null && !newBitmap.isRecycled()) {
                                newBitmap.recycle();
                            }
                            isProcessingNow = false;
                            return;
                        }

                        setInpaintBimtap( newBitmap);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    hideWaiter();

                    isProcessingNow = false;
                }
            }.start();


        }
    }

    public boolean isProcessingNow() {
        return isProcessingNow;
    }

    public boolean isTouchedNow() {
        return isTouchedNow;
    }

    /**
     * Removes the layer just before the open last layer. Example: [A, B, open] becomes [A, open]
     * with redoLayers [B], then the image is rebuilt from A alone.
     */
    public void undo() {
        if (isProcessingNow) {
            return;
        }

        // TODO Block button

        if (inpaintModel.getLayers().size() > 1) {
            InpaintLayer layer = inpaintModel.getLayers().remove( inpaintModel.getLayers().size() - 2);
            redoLayers.add( layer);
            if (updateListener != null) {
                updateListener.updateUndoRedo();
            }

            lastInpaintTime = 0;

            applyModelAsync();
        }

    }

    /**
     * More than one because the last layer is always the open one being drawn.
     */
    public boolean isCanUndo() {
        return inpaintModel.getLayers().size() > 1;
    }

    /**
     * Inserts the popped layer before the open layer; continuing the undo example, [A, open] with
     * [B] becomes [A, B, open].
     */
    public void redo() {
        if (isProcessingNow) {
            return;
        }

        if (redoLayers.size() > 0) {
            InpaintLayer layer = redoLayers.remove( redoLayers.size() - 1);
            inpaintModel.getLayers().add( inpaintModel.getLayers().size() - 1, layer);

            if (updateListener != null) {
                updateListener.updateUndoRedo();
            }
            lastInpaintTime = 0;

            applyModelAsync();

        }

    }

    public boolean isCanRedo() {
        return redoLayers.size() > 0;
    }

    public void setUpdateListener(InpaintFragment updateListener) {
        this.updateListener = updateListener;
    }


    private void startInvalidateViewForMaskFadeoutAnimation() {
        mHandler.post( runnableInvalidateViewForMaskFadeoutAnimation);
    }

    /**
     * Only changes what onDraw paints; the model and bitmap are untouched.
     */
    public void showOriginal(boolean show) {
        isShowOriginal = show;
        invalidate();
    }

    /**
     * Shows the inpaint parameters in a dialog and, on Ok, parses them back. The brush fraction is
     * stored before the other fields are parsed, so a bad field leaves the new brush size in place
     * but keeps the old InpaintParams and shows a short toast.
     */
    public void showInpaintParamsDialog() {
        LayoutInflater inflater = LayoutInflater.from( getContext());
        View view = inflater.inflate( R.layout.view_edit_inpaint_dialog, null);

        if (maxBrushSizePercent != null) {
            ((TextView) view.findViewById( R.id.max_brush_size)).setText( (maxBrushSizePercent) + "");
        }

        // Example: on a 1500×1000 bitmap the hint is 150/1000 = 0.15.
        float maxBrushSizeMaxPersent = MAX_BRUSH_SIZE_IN_PIXEL * 1f / Math.min( getBitmap().getWidth(), getBitmap().getHeight());

        ((TextView) view.findViewById( R.id.max_brush_size)).setHint( maxBrushSizeMaxPersent + "");

        ((TextView) view.findViewById( R.id.patch_size)).setText( inpaintParams.getPatch_size() + "");
        ((TextView) view.findViewById( R.id.lookup_size)).setText( inpaintParams.getLookup_size() + "");
        ((TextView) view.findViewById( R.id.lookup_factor)).setText( inpaintParams.getLookup_factor() + "");
        ((TextView) view.findViewById( R.id.lookup_increment)).setText( inpaintParams.getLookup_increment() + "");
        ((TextView) view.findViewById( R.id.blend_size)).setText( inpaintParams.getBlend_size() + "");
        ((TextView) view.findViewById( R.id.blend_threshold)).setText( inpaintParams.getBlend_threshold() + "");
        ((TextView) view.findViewById( R.id.blend_decay)).setText( inpaintParams.getBlend_decay() + "");
        ((TextView) view.findViewById( R.id.blend_scales)).setText( inpaintParams.getBlend_scales() + "");
        ((TextView) view.findViewById( R.id.max_image_size)).setText( inpaintParams.getMax_image_size() + "");

        ((CheckBox) view.findViewById( R.id.is_blend_outer)).setChecked( inpaintParams.is_blend_outer());

        AlertDialog dialog = new AlertDialog.Builder( getContext()).setView( view).setPositiveButton( "Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {

                    String maxBrushSizePercentStr = ((TextView) view.findViewById( R.id.max_brush_size)).getText() + "";

                    // An empty brush field returns the brush to the screen radius.
                    if (!TextUtils.isEmpty( maxBrushSizePercentStr)) {
                        maxBrushSizePercent = Float.parseFloat( maxBrushSizePercentStr);
                    } else {
                        maxBrushSizePercent = null;
                    }

                    // The new params take effect on the next stroke, when onFingerUp copies them.
                    inpaintParams = new InpaintParams(
                            Integer.parseInt( ((TextView) view.findViewById( R.id.patch_size)).getText() + ""),
                            Integer.parseInt( ((TextView) view.findViewById( R.id.lookup_size)).getText() + ""),
                            Float.parseFloat( ((TextView) view.findViewById( R.id.lookup_factor)).getText() + ""),
                            Integer.parseInt( ((TextView) view.findViewById( R.id.lookup_increment)).getText() + ""),
                            Integer.parseInt( ((TextView) view.findViewById( R.id.blend_size)).getText() + ""),
                            Float.parseFloat( ((TextView) view.findViewById( R.id.blend_threshold)).getText() + ""),
                            Float.parseFloat( ((TextView) view.findViewById( R.id.blend_decay)).getText() + ""),
                            Integer.parseInt( ((TextView) view.findViewById( R.id.blend_scales)).getText() + ""),
                            Integer.parseInt( ((TextView) view.findViewById( R.id.max_image_size)).getText() + ""),
                            ((CheckBox) view.findViewById( R.id.is_blend_outer)).isChecked()
                    );
                } catch (Throwable e) {
                    e.printStackTrace();
                    Toast.makeText( getContext(), "Неверный формат", Toast.LENGTH_SHORT).show();
                }

            }
        }).setNegativeButton( "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).create();

        // Errors from show are only logged.
        try {
            dialog.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
