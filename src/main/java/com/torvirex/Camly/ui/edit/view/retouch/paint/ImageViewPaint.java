/*
 * A zoomable image view that turns single-pointer drags and taps into brush strokes on a mask
 * owned by DrawPresenter, while multi-pointer gestures pan and zoom through the parent class. Each
 * touch event first updates the shared isScrolled and isDoublePoints flags in onSingleTapListener.
 * Drags then reach onScroll, which maps every historical and current sample through the inverse
 * image matrix into bitmap coordinates, gets a pressure from the selected pressureCounter and
 * passes it to drawMask. The release ends the stroke through onSingleTap and a posted onFingerUp.
 * onDraw paints the bitmap and mask clipped to the bitmap bounds, or the original bitmap instead,
 * and getAction packs the painted result into an undoable action.
 */
package com.torvirex.Camly.ui.edit.view.retouch.paint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.torvirex.Camly.storage.model.Effect;
import com.torvirex.Camly.storage.model.Filter;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.Action;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.Camly.ui.edit.view.design.GreedDrawer;
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.InpaintLayer;
import com.torvirex.Camly.utils.SingleTaskExecutor;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.view.ImageViewTouchScaled;

import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function4;

public class ImageViewPaint extends ImageViewTouchScaled {

    private static final int MAX_BRUSH_SIZE_IN_PIXEL = 150;
    private static final double MAX_BRUSH_SIZE_IN_BITMAP_PERCENT = 0.05;
    public static final float MAX_PATH_SCALE = 1.f;
    public static final float MIN_PATH_SCALE = 0.1f;
    public static final float MAX_PATH_DISTANCE_IN_DP = 40;


    private long lastInpaintTime;
    /**
     * Length of the mask fade-out in ms; the invalidate loop below keeps redrawing for 1.5 times
     * this after lastInpaintTime.
     */
    long MASK_FADEOUT_ANIMATION_TIME = 500;
    private boolean isShowOriginal = false;


    private Bitmap pointerBitmap;
    private int touchSlop;


    private boolean isFilterActionsOnlyStilus = false;


    /**
     * Stylus mode: the device pressure reported by the event is used unchanged.
     */
    private Function4<Float, Float, Long, Float, Float> pressureCounterStilus = ImageViewPaint::stylusPressure;

    /**
     * Speed-based pressure for fingers: the speed in mm/s is passed to Utils.range with the bounds
     * 50–500 mm/s and 1.0–0.1, the result is clamped to 0.1–1.0, and then it is rate-limited
     * against the previous result per second and per millimetre.
     */
    private Function4<Float, Float, Long, Float, Float> pressureCounterDistance = new Function4<Float, Float, Long, Float, Float>() {
        // State carried between calls; oldPoint starts at (0,0) and oldTime at 0, so the first
        // sample of a session is measured from those.
        private PointF oldPoint = new PointF();
        private long oldTime = 0;
        private Float oldResult = 1.f;

        //settings
        private Float maxSpeed_MmPerSec = 500.f;
        private Float minSpeed_MmPerSec = 50.f;
        private Float maxResultChange_perSec = 18.f;

        private Float maxResultChange_perMM = 0.045f;

        @Override
        public Float invoke(Float x, Float y, Long time, Float pressure) {
            // Distances are in screen pixels, because callers pass raw event coordinates and not
            // the mapped bitmap coordinates.
            float distanceInPixel = x - oldPoint.x;
            float distanceYInPixel = y - oldPoint.y;

            float deltaTime_Sec = (time - oldTime) * 1.f / 1000;

            // Returns null when the point or timestamp did not change, without updating the state;
            // that null pressure is still passed on to drawMask.
            if (distanceInPixel == 0 && distanceYInPixel == 0)
                return null;

            if (deltaTime_Sec == 0)
                return null;

            float distanceinMM = pxToMm((float) Math.hypot(distanceInPixel, distanceYInPixel), getContext());

            float pres = (float) Utils.range(distanceinMM / deltaTime_Sec, (double) minSpeed_MmPerSec, (double) maxSpeed_MmPerSec, 1.0, 0.1f);
            pres = Utils.clampFloat(pres, 0.1f, 1.0f);
            float deltaChange = Math.abs(pres - oldResult);
            // deltaChange is computed once, before either limit is applied. Example: old 1.0,
            // target 0.1, dt 0.016 s gives the limit 18*0.016=0.288, so the result is 0.712.
            if (deltaChange > maxResultChange_perSec * deltaTime_Sec)
                pres = oldResult + Math.signum(pres - oldResult) * deltaTime_Sec * maxResultChange_perSec;

            // If the distance limit also triggers, it replaces the time-limited value. Example: 2
            // mm with deltaChange 0.9 > 0.045*2=0.09 gives 1.0-0.09=0.91.
            if (deltaChange > maxResultChange_perMM * distanceinMM)
                pres = oldResult + Math.signum(pres - oldResult) * distanceinMM * maxResultChange_perMM;

            oldPoint.set(x, y);
            oldTime = time;
            return oldResult = pres;
        }
    };


    /**
     * Distance-based pressure is the default; switchPressureCounter swaps it with the stylus
     * counter.
     */
    private Function4<Float, Float, Long, Float, Float> pressureCounter = pressureCounterDistance;


    private PaintFragment updateListener;
    private AtomicBoolean isProcessCanceled = new AtomicBoolean(false);
    private SingleTaskExecutor singleTaskExecutor = new SingleTaskExecutor();


    private boolean isScrolled = false;

    private boolean isDrawPoint = false;

    static Float stylusPressure(Float x, Float y, Long time, Float pressure) {
        return pressure;
    }

    private DrawPresenter drawPresenter = new DrawPresenter();
    private onSingleTapListener onSingleTapListener = new onSingleTapListener();

    private GreedDrawer greedDrawer;

    private Float maxBrushSizePercent = null;
    private boolean isDoublePoints = false;


    private List<InpaintLayer> redoLayers = new ArrayList<>();


    private AtomicBoolean modelUpdateCancelFlag = new AtomicBoolean(false);


    public ImageViewPaint(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    /**
     * Last step of a scroll: the current sample is drawn only while a bitmap is shown and no
     * second pointer has appeared, but the view is still invalidated in both cases.
     */
    private void applayMeshController(float x, float y, float distanceInPixelX, float distanceInPixelY, Float pressure, Float tiltAngle, Float orientationAngle, MotionEvent event) {
        Log.e("TAG", "tiltAngle=" + tiltAngle + "  orientationAngle=" + orientationAngle);
        Bitmap bitmap = getBitmap();
        if (bitmap != null && !bitmap.isRecycled()) {
            if (!isDoublePoints)
                drawMask(x, y, distanceInPixelX, distanceInPixelY, pressure, tiltAngle, orientationAngle, event);
            invalidate();
        }
    }

    /**
     * Converts one scroll callback into mask dabs, with each sample drawn with the vector from
     * itself back to the previous point.
     */
    private void applayMeshController(MotionEvent event, float rawDistanceScreenX, float rawDistanceScreenY) {
        Matrix imageMatrixInverse = new Matrix();
        Matrix imageMatrix = new Matrix(getImageMatrix());
        imageMatrix.invert(imageMatrixInverse);

        // position before this scroll step, in bitmap coordinates
        float[] olda = new float[2];
        olda[0] = event.getX() + rawDistanceScreenX;
        olda[1] = event.getY() + rawDistanceScreenY;
        imageMatrixInverse.mapPoints(olda);
        // The start point is cut to whole bitmap pixels, while the later historical and current
        // points keep their fractions.
        float oldX = (int) olda[0];
        float oldY = (int) olda[1];

        //draw the movehistory to the screen
        if (!isDoublePoints && event.getAction() == MotionEvent.ACTION_MOVE && event.getHistorySize() > 0) {
            // historical event is older then NEW event
            for (int i = 0; i < event.getHistorySize(); i++) {
                float[] pos = new float[2];
                pos[0] = event.getHistoricalX(i);
                pos[1] = event.getHistoricalY(i);
                imageMatrixInverse.mapPoints(pos);

                // Pressure is computed from screen coordinates and event time, and this advances
                // the stateful distance counter once per sample.
                Float pressure = pressureCounter.invoke(event.getHistoricalX(i), event.getHistoricalY(i), event.getHistoricalEventTime(i), event.getHistoricalPressure(i));

                Float tiltAngle = event.getHistoricalAxisValue(MotionEvent.AXIS_TILT, i);
                Float orientationAngle = event.getHistoricalOrientation(i);

                drawMask(pos[0], pos[1], oldX - pos[0], oldY - pos[1], pressure, tiltAngle, orientationAngle, event);
                oldX = pos[0];
                oldY = pos[1];
            }
        }


        float[] pos = new float[2];
        pos[0] = event.getX();
        pos[1] = event.getY();
        imageMatrixInverse.mapPoints(pos);

        Float pressure = pressureCounter.invoke(event.getX(), event.getY(), event.getEventTime(), event.getPressure());

        Float tiltAngle = event.getAxisValue(MotionEvent.AXIS_TILT);
        Float orientationAngle = event.getOrientation();

        applayMeshController(pos[0], pos[1], oldX - pos[0], oldY - pos[1], pressure, tiltAngle, orientationAngle, event);
    }

    /**
     * Can be called off the main thread: the mask is cleared directly, and only the invalidate is
     * posted to the main looper.
     */
    private void clearMask() {
        drawPresenter.clearMask();
        isDrawPoint = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }

    /**
     * In stylus-only mode, samples whose source is exactly the touchscreen are dropped here, so
     * drags and taps both respect the filter.
     */
    private void drawMask(float x, float y, float distanceInPixelX, float distanceInPixelY, Float pressure, Float tiltAngle, Float orientationAngle, MotionEvent event) {
        if (isFilterActionsOnlyStilus && event.getSource() == InputDevice.SOURCE_TOUCHSCREEN)
            return;
        drawPresenter.onTouch(x, y, distanceInPixelX, distanceInPixelY, pressure, tiltAngle, orientationAngle, event);
    }


    /**
     * Returns the shorter side of the shown bitmap in pixels, or defaultValue when there is no
     * usable bitmap.
     */
    private double getMinBitmapSize(double defaultValue) {
        Bitmap bitmap = getBitmap();
        if (bitmap != null && !bitmap.isRecycled())
            return Math.min(bitmap.getWidth(), bitmap.getHeight());
        else
            return defaultValue;
    }

    /**
     * The unedited bitmap held by EditActivity, used by onDraw while showing the original; null if
     * that is unavailable or recycled.
     */
    private Bitmap getOriginalBitmap() {
        if (Utils.getEditActivity(getContext()) instanceof EditActivity) {
            Bitmap src = Utils.getEditActivity(getContext()).getBitmap();
            if (src != null && !src.isRecycled())
                return src;
        }
        return null;
    }

    private void hideWaiter() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (Utils.getEditActivity(getContext()) instanceof EditActivity)
                    Utils.getEditActivity(getContext()).hideWater();
            }
        });
    }

    /**
     * Closes the current stroke in the presenter and refreshes the fragment's undo/redo state, so
     * setUpdateListener must have been called before the first stroke ends.
     */
    private void onFingerUp() {
        drawPresenter.onFingerUp();
        updateListener.updateUndoRedo();
        invalidate();
    }

    /**
     * Reached on every release of a gesture that never had a second pointer, including
     * single-finger drags, since isScrolled is set only by panning. A drawn stroke therefore also
     * ends with one dab at the lift point, using pressure 1 and zero distance.
     */
    private void onSingleTap(MotionEvent event) {
        if (isScrolled)
            return;
        if (event == null)
            return;

        Matrix imageMatrixInverse = new Matrix();
        Matrix imageMatrix = new Matrix(getImageMatrix());
        imageMatrix.invert(imageMatrixInverse);
        Float distanceInPixelX = 0f;
        Float distanceInPixelY = 0f;
        Float pressure = 1f;
        Float tiltAngle = 0f;
        Float orientationAngle = 0f;

        float[] pos;

        Bitmap originalBitmap = getBitmap();
        if (originalBitmap == null || originalBitmap.isRecycled())
            return;

        pos = new float[2];
        pos[0] = event.getX();
        pos[1] = event.getY();
        imageMatrixInverse.mapPoints(pos);


        drawMask(pos[0], pos[1], distanceInPixelX, distanceInPixelY, pressure, tiltAngle, orientationAngle, event);
        isDrawPoint = true;
        invalidate();
        // onFingerUp is posted rather than called, so the stroke is closed after the current event
        // has been fully handled.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onFingerUp();
            }
        });


    }

    /**
     * Divides by the number of pixels in one millimetre on this display; for example, at 10 px per
     * mm, 40 px gives 4 mm.
     */
    public static float pxToMm(float px, Context context) {
        return px / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, context.getResources().getDisplayMetrics());
    }

    /**
     * Runs on the main thread: it replaces the displayed image without resetting the zoom argument
     * and then drops the mask drawn for the old image.
     */
    private void setInpaintBimtap(Bitmap bitmap) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (bitmap == null || bitmap.isRecycled())
                    return;
                setImageBitmap(bitmap, false);
                clearMask();
            }
        });
    }

    private void showWaiter() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (Utils.getEditActivity(getContext()) instanceof EditActivity)
                    Utils.getEditActivity(getContext()).showWater();
            }
        });
    }

    private void startInvalidateViewForMaskFadeoutAnimation() {
        mHandler.post(runnableInvalidateViewForMaskFadeoutAnimation);
    }

    /**
     * Each run removes pending copies of itself, so repeated starts never stack. It then re-posts
     * every 15 ms while 0 ≤ elapsed ≤ 750 ms (with the 500 ms duration), which is about 50
     * redraws.
     */
    private Runnable runnableInvalidateViewForMaskFadeoutAnimation = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(this);
            long elapsed = System.currentTimeMillis() - lastInpaintTime;
            if (elapsed >= 0 && elapsed <= MASK_FADEOUT_ANIMATION_TIME * 1.5) {
                ImageViewPaint.this.invalidate();
                mHandler.postDelayed(this, 15);
            }
        }
    };

    public void cancelBgProcess() {
        isProcessCanceled.set(true);
    }

    public void clearAllPaints() {
        drawPresenter.clearAllPaints();
    }

    private boolean isTouchedNow = false;
    private float screenBrashRadius = 1.f;
    private RectF greedRect = new RectF();

    /**
     * Tracks whether a finger is on the view. getAction is compared unmasked, so secondary-pointer
     * down and up actions leave the flag unchanged.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN)
            isTouchedNow = true;
        if (ev.getAction() == MotionEvent.ACTION_MOVE)
            isTouchedNow = true;
        if (ev.getAction() == MotionEvent.ACTION_CANCEL)
            isTouchedNow = false;
        if (ev.getAction() == MotionEvent.ACTION_UP)
            isTouchedNow = false;
        if (ev.getAction() == MotionEvent.ACTION_OUTSIDE)
            isTouchedNow = false;
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Renders the painted layer to a transparent ARGB_8888 bitmap, either the presenter's own
     * bitmap or a copy of the shown image erased and drawn from the model, and saves it for undo.
     * It wraps the result as a normal blend effect in a "paint" filter. The bitmap used is
     * recycled once saved. Any throwable falls back to a PaintAction built on the model.
     */
    public Action getAction() {
        try {
            //new mask
            Effect effect = new Effect();
            effect.setType("blend");
            effect.setMode("normal");


            Bitmap bitmap = drawPresenter.getBitmap();
            if (bitmap == null || bitmap.isRecycled()) {
                bitmap = this.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                bitmap.eraseColor(Color.TRANSPARENT);
                drawPresenter.getModel().draw(new Canvas(bitmap));
                bitmap.setHasAlpha(true);

            }
            effect.setLayer(Utils.saveBitmapForUndo(bitmap, getContext()));
            bitmap.recycle();


            ArrayList<Effect> effects = new ArrayList<>();
            effects.add(effect);

            Filter filter = new Filter("paint");

            filter.setEffects(effects);

            return new AdjustAction(filter, getContext());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return new PaintAction(drawPresenter.getModel(), getContext());
    }


    /**
     * Prefers the drawable's bitmap, in either drawable type, and falls back to EditActivity's
     * bitmap; it is null when none applies.
     */
    public Bitmap getBitmap() {
        if (getDrawable() instanceof BitmapDrawable)
            return ((BitmapDrawable) getDrawable()).getBitmap();
        else if (getDrawable() instanceof FastBitmapDrawable)
            return ((FastBitmapDrawable) getDrawable()).getBitmap();
        else if (Utils.getEditActivity(getContext()) instanceof EditActivity) {
            return Utils.getEditActivity(getContext()).getBitmap();
        } else return null;
    }


    public DrawPresenter getDrawPresenter() {
        return drawPresenter;
    }

    public GreedDrawer getGreedDrawer() {
        return greedDrawer;
    }

    @Override
    protected void init() {
        // The grid drawer is created before super.init, so it already exists during the parent's
        // setup.
        greedDrawer = new GreedDrawer(getContext());
        super.init();

        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        // Long press and double tap are disabled, so taps and drags go to painting instead of zoom
        // shortcuts.
        mGestureDetector.setIsLongpressEnabled(false);
        mDoubleTapEnabled = false;

        // Through reflection, the detector's squared touch slop is set to 0 so that onScroll fires
        // from the first movement and strokes start at the touch point. A failure is only logged,
        // and the default slop then stays.
        try {
            Field touchSlopField = mGestureDetector.getClass().getDeclaredField("mTouchSlopSquare"); //NoSuchFieldException
            touchSlopField.setAccessible(true);
            touchSlopField.set(mGestureDetector, new Integer(0)); //IllegalAccessException
        } catch (NoSuchFieldException noSuchFieldException) {
            noSuchFieldException.printStackTrace();
        } catch (IllegalAccessException illegalAccessException) {
            illegalAccessException.printStackTrace();
        }


    }

    public boolean isCanRedo() {
        return drawPresenter.getCanRedo();
    }

    public boolean isCanUndo() {
        return drawPresenter.getCanUndo();
    }

    public boolean isTouchedNow() {
        return isTouchedNow;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The background is filled first so areas outside the image stay dark after panning.
        canvas.drawColor(0xFF232323);

        if (getImageMatrix() == null)
            return;

        Bitmap originalBitmap = getBitmap();
        if (originalBitmap != null && !originalBitmap.isRecycled()) {

            canvas.save();
            canvas.concat(getImageMatrix());
            // Clipping to the bitmap bounds in image space hides mask strokes that extend past the
            // picture edges.
            canvas.clipRect(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight());

            // Showing the original hides both the edited bitmap and the mask.
            if (isShowOriginal) {
                Bitmap src = getOriginalBitmap();
                if (src != null && !src.isRecycled())
                    canvas.drawBitmap(src, 0, 0, null);
            } else {
                canvas.drawBitmap(originalBitmap, 0, 0, null);
                drawPresenter.onDraw(canvas);
            }


            canvas.restore();
        }

        if (originalBitmap == null)
            return;

        // The grid is drawn in screen space over the mapped image rectangle, after restore, so it
        // is not clipped or scaled with the canvas.
        greedRect.set(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight());
        getImageMatrix().mapRect(greedRect);


        greedDrawer.drawGridWithShadow(canvas, greedRect);

    }

    /**
     * Single-pointer flings are swallowed so that a quick brush stroke never sets the image
     * flying.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e2.getPointerCount() >= 2 || e1.getPointerCount() >= 2)
            super.onFling(e1, e2, velocityX, velocityY);

        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float rawDistanceScreenX, float rawDistanceScreenY) {
        // a single pointer paints, unless only the stylus may paint; otherwise the image is moved
        if (e2.getPointerCount() < 2 && e1.getPointerCount() < 2
                && (!isFilterActionsOnlyStilus || e2.getSource() != InputDevice.SOURCE_TOUCHSCREEN)) {
            applayMeshController(e2, rawDistanceScreenX, rawDistanceScreenY);
            return true;
        }

        float pxE1E2x = Math.abs(e1.getX() - e2.getX());
        float pxE1E2y = Math.abs(e1.getY() - e2.getY());

        // Panning starts only once the pointer has moved more than touchSlop on either axis from
        // the gesture start, and smaller moves are consumed. isScrolled then keeps the release
        // from adding a dab.
        if (pxE1E2x > touchSlop || pxE1E2y > touchSlop) {
            isScrolled = true;
        } else
            return true;

        // onScroll distances are previous minus current, so they are negated to move the content
        // with the finger.
        scrollBy(-rawDistanceScreenX, -rawDistanceScreenY);
        invalidate();

        return true;
    }


    /**
     * Left empty because taps are handled on release by onSingleTapListener.
     */
    @Override
    protected void onSingleTapUp(MotionEvent e) {
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The listener runs first so the multi-pointer and scroll flags are current before any
        // gesture callback sees this event.
        onSingleTapListener.onEvent(event);

        // During a scale gesture the gesture detector is also fed the event here, and super always
        // receives it afterwards.
        if (mScaleDetector.isInProgress())
            mGestureDetector.onTouchEvent(event);

        super.onTouchEvent(event);

        // Always returns true so the view keeps receiving the rest of the gesture.
        return true;
    }


    public void redo() {
        drawPresenter.redo();
        invalidate();
    }

    public void setScreenBrashRadius(float screenBrashRadius) {
        this.screenBrashRadius = screenBrashRadius;
    }

    public void setUpdateListener(PaintFragment listener) {
        updateListener = listener;
    }


    public void showOriginal(boolean b) {
        isShowOriginal = b;
        invalidate();
    }

    /**
     * Toggles stylus-only painting and returns the new state.
     */
    public boolean switchOnlyStilus() {
        isFilterActionsOnlyStilus = !isFilterActionsOnlyStilus;
        return isFilterActionsOnlyStilus;
    }

    /**
     * Returns true when the stylus pressure counter is now active, and false when it is back to
     * speed-based pressure.
     */
    public boolean switchPressureCounter() {
        if (pressureCounter == pressureCounterDistance) {
            pressureCounter = pressureCounterStilus;
            return true;
        } else {
            pressureCounter = pressureCounterDistance;
            return false;
        }
    }

    public void undo() {
        drawPresenter.undo();
        invalidate();
    }

    /**
     * Per-event state machine. ACTION_DOWN resets the flags, and any event with two or more
     * pointers marks the gesture as multi-pointer and discards the partial mask. A release of a
     * gesture that stayed single-pointer then goes to onSingleTap. The multi-pointer flag stays
     * set until the next single-pointer ACTION_DOWN.
     */
    private class onSingleTapListener {
        public void onEvent(MotionEvent event) {
            if (event == null)
                return;
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                isScrolled = false;
            if (event.getAction() == MotionEvent.ACTION_DOWN && event.getPointerCount() == 1)
                isDoublePoints = false;
            if (event.getPointerCount() > 1) {
                isDoublePoints = true;
                clearMask();
            }

            if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_UP)
                if (!isDoublePoints) {

                    onSingleTap(event);
                    isDoublePoints = false;
                }
        }

    }


}
