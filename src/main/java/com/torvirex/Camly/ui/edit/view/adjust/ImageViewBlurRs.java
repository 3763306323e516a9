/*
 * Draws a blurred copy of the view's bitmap over the plain image, limited to an area mask that a
 * presenter paints and that the user moves, scales and rotates with gestures. The main bitmap
 * comes in through setImageBitmap and the blurred one through setImageBlur. Until those two
 * differ, touches are ignored and the blur type setters do nothing. After each touch, and when the
 * blur first arrives, the marked area is drawn at full opacity and then fades out over
 * ANIMATION_DURATION ms. A short view animation keeps invalidating the view while the fade runs.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.view.design.stickersView.RotateController;
import com.torvirex.Camly.utils.view.ImageViewSafe;

public class ImageViewBlurRs extends ImageViewSafe {

    /**
     * Length in ms of both the area fade and the redraw animation that drives it.
     */
    private static final int ANIMATION_DURATION = 500;

    private Bitmap bitmap; // main bitmap source
    private Bitmap bitmapBlur; // blured bitmap source (can be same as main or blured)
    private Paint paintBitmap = new Paint();
    private Paint paintBase = new Paint();
    /**
     * Wall-clock time in ms that the area fade counts from.
     */
    private long lastTouch;
    private GaussianBlurPresenter presenter = new GaussianBlurPresenter();

    /**
     * Gestures go to the current presenter together with the main bitmap, so the mask is placed in
     * bitmap coordinates; with no bitmap they are swallowed.
     */
    private RotateController rotateController = new RotateController(getContext()) {
        @Override
        public void onRotation(double radianAngleDelta, Point center, Point touch) {
            if (bitmap == null || presenter == null) return;
            presenter.onRotation(radianAngleDelta, center, touch, bitmap);
        }

        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            if (bitmap == null || presenter == null) return true;
            presenter.onScale(scaleGestureDetector, bitmap);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (bitmap == null || presenter == null) return true;
            presenter.onScroll(e1, e2, distanceX, distanceY, bitmap, getImageMatrix());
            return true;
        }
    };
    /**
     * Reused by every onDraw to hold the bitmap bounds mapped to view space.
     */
    private RectF rectClip = new RectF();
    private boolean isTouchNow = false;
    private boolean showOriginal = false;

    /**
     * The animation changes nothing itself; each frame only calls postInvalidate, so onDraw
     * recomputes the fade alpha for 500 ms.
     */
    private void startUpdateAnimation() {
        clearAnimation();
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                postInvalidate();
            }
        };
        animation.setDuration(ANIMATION_DURATION);
        startAnimation(animation);
    }

    public ImageViewBlurRs(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ImageViewBlurRs(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paintBitmap = new Paint();
        paintBitmap.setAntiAlias(true);
        paintBitmap.setFilterBitmap(true);
        paintBitmap.setDither(true);
        paintBitmap.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));

        paintBase = new Paint();

        paintBase.setAntiAlias(true);
        paintBase.setFilterBitmap(true);
        paintBase.setDither(true);

        presenter.onInit(getContext());
    }


    /**
     * Only the touch state matters here: down or move marks a touch in progress, and up, cancel or
     * outside ends it.
     */
    private void updateIsTouchNow(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN
                || event.getAction() == MotionEvent.ACTION_MOVE) {
            isTouchNow = true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL
                || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            isTouchNow = false;
        }
    }

    /**
     * The fade counts from the moment of release, so lastTouch is refreshed only when the touch
     * ends.
     */
    private void updateLastTouch(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL
                || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            updateLastTouchForce();
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Draws the mask and the blurred bitmap straight into the main bitmap, so that bitmap is
     * changed in place. The blur is drawn at twice its size through paintBitmap's DST_ATOP mode.
     * The separate blur bitmap is then recycled and replaced by the main one, which makes
     * isBlurLoaded false afterwards. If no separate blur was ever set, the main bitmap is returned
     * untouched.
     */
    public Bitmap getBitmapFormated(){
        if (bitmapBlur == bitmap) return bitmap;
        Canvas canvas = new Canvas(bitmap);
        canvas.save();
        presenter.onDraw_(canvas);
        canvas.restore();
        Matrix matrix = new Matrix();
        matrix.setScale(2,2);
        canvas.drawBitmap(bitmapBlur, matrix, paintBitmap);

        if (bitmapBlur != null && !bitmapBlur.isRecycled()) {
            if (bitmapBlur != bitmap) {
                bitmapBlur.recycle();
                this.bitmapBlur = bitmap;
            }
        }
        return bitmapBlur;
    }

    /**
     * Makes a red mask at a fraction of the bitmap size. When allocation throws, the divisor grows
     * from 2 up to 29 before null is returned. The canvas is scaled down, so the presenter still
     * draws in full-bitmap coordinates. For example, a 4000x3000 bitmap at divisor 2 gives a
     * 2000x1500 mask and a canvas scale of 0.5.
     */
    public Bitmap getMaskBitmap(Bitmap bitmap) {
        int scale = 2;

        // shrink the mask until it can be allocated
        Bitmap maskEx = null;
        while (scale < 30) {
            try {
                maskEx = Bitmap.createBitmap(bitmap.getWidth() / scale, bitmap.getHeight() / scale, Bitmap.Config.ARGB_8888);
                break;
            } catch (Throwable e) {
                e.printStackTrace();
                scale++;
            }
        }
        if (maskEx == null) return null;
        Canvas canvas = new Canvas(maskEx);
        canvas.scale(maskEx.getWidth() * 1.0f / bitmap.getWidth(), maskEx.getHeight() * 1.0f / bitmap.getHeight());
        canvas.drawColor(Color.RED);
        presenter.onDraw_(canvas);
        return maskEx;
    }

    /**
     * Hides a sibling view with id waiter in the parent, if one exists.
     */
    public void hideWaiter() {
        if (getParent() == null) return;
        if (!(getParent() instanceof ViewGroup)) return;
        ViewGroup groupParent = (ViewGroup) getParent();
        View waiter = groupParent.findViewById(R.id.waiter);
        if (waiter == null) return;
        waiter.setVisibility(GONE);
    }

    /**
     * The blur counts as loaded only while it is a separate object from the main bitmap.
     */
    public boolean isBlurLoaded() {
        return bitmap != bitmapBlur;
    }

    /**
     * super draws the plain image first, and with showOriginal set nothing more is added.
     * Otherwise the canvas is clipped to the bitmap's on-screen bounds and takes on the image
     * matrix. The presenter's mask and the blurred bitmap are then drawn in bitmap coordinates,
     * with the blur combined through DST_ATOP.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        if (showOriginal) return;
        Matrix matrix = new Matrix(getImageMatrix());
        if (bitmap == null || bitmap.isRecycled()) return;

        rectClip.set(0,0,bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(rectClip);
        canvas.clipRect(rectClip);
        canvas.save();
        canvas.concat(matrix);
        if (bitmapBlur == null || bitmapBlur.isRecycled()) return;
        if (bitmapBlur != bitmap) {
            canvas.save();
            presenter.onDraw_(canvas);
            canvas.restore();

            Matrix identityMatrix = new Matrix();
            identityMatrix.setScale(1,1);

            canvas.drawBitmap(bitmapBlur, identityMatrix, paintBitmap);
            canvas.restore();
            if (isTouchNow) {
                presenter.onDrawArea(canvas, matrix, 255);
            } else {
                // fade the area out after the last touch
                long diff = System.currentTimeMillis() - lastTouch;
                if (diff < ANIMATION_DURATION) {
                    int alpha = 255 - (int) (255 * diff / ANIMATION_DURATION);
                    presenter.onDrawArea(canvas, matrix, alpha);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            if (!isBlurLoaded()) return true;

            rotateController.onTouchEvent(event);

            updateIsTouchNow(event);
            updateLastTouch(event);

            postInvalidate();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Only a separate blur bitmap is freed here; the main bitmap is left to whoever supplied it.
     */
    public void recycle() {
        if (bitmapBlur != null && !bitmapBlur.isRecycled()) {
            if (bitmapBlur != bitmap) {
                bitmapBlur.recycle();
            }
        }
    }

    /**
     * Keeps the bitmap used for masks, clipping and gestures in step with what is shown.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        bitmap = bm;
    }

    /**
     * Changes only the displayed image; the bitmap field used for sizes and drawing stays as it
     * was.
     */
    public void setImageBitmapSuper(Bitmap bm) {
        super.setImageBitmap(bm);
    }

    /**
     * The first blur restarts the fade so the area briefly shows, and it hides the waiter. Each
     * call also resizes the presenter's mask to the main bitmap.
     */
    public void setImageBlur(Bitmap bitmap) {
        if (bitmapBlur == null) {
            updateLastTouchForce();
            hideWaiter();
        }
        bitmapBlur = bitmap;
        presenter.onResetMaskSize(this.bitmap);
        invalidate();
    }

    /**
     * Each type setter swaps in a new presenter and restarts the fade so the new area shape is
     * shown, with the mask state starting fresh.
     */
    public void setTypeLinear() {
        if (!isBlurLoaded()) return;
        presenter = new GaussianBlurPresenterLine();
        presenter.onInit(getContext());
        presenter.onResetMaskSize(bitmap);
        updateLastTouchForce();
        invalidate();
    }

    public void setTypeRadial() {
        if (!isBlurLoaded()) return;
        presenter = new GaussianBlurPresenter();
        presenter.onInit(getContext());

        presenter.onResetMaskSize(bitmap);
        updateLastTouchForce();
        invalidate();
    }

    public void setTypeTotal() {
        if (!isBlurLoaded()) return;
        presenter = null;
        presenter = new GaussianBlurPresenterTotal();

        updateLastTouchForce();
        invalidate();
    }

    /**
     * While true, onDraw shows only the unblurred image.
     */
    public void showOriginal(boolean isRelease) {
        this.showOriginal = isRelease;
        invalidate();
    }

    public void updateLastTouchForce() {
        lastTouch = System.currentTimeMillis();
        startUpdateAnimation();
    }
}
