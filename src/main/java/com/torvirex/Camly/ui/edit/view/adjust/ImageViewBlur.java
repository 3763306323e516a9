/*
 * Shows an image for a gaussian-blur tool: the sharp bitmap, with a blurred copy drawn over it
 * after a presenter draws the mask area. setImageBitmap stores the bitmap in both bitmap and
 * bitmapBlur, then starts BlurTaskImpl to compute the blurred copy. Until that copy arrives the
 * two fields are the same object, which isBlurLoaded() reads as not loaded; touches and type
 * changes are ignored in that state. Touches go through a RotateController that hands rotation,
 * scale and scroll to the presenter. After release, the area outline fades over 500 ms while a
 * short animation keeps invalidating the view.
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
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.view.design.stickersView.RotateController;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.view.ImageViewSafe;
import com.torvirex.Camly.utils.view.WaiterDrawable;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;

public class ImageViewBlur extends ImageViewSafe {
    private static final int ANIMATION_DURATION = 500;


    /**
     * Sharp source image, in the coordinates the presenter draws in.
     */
    private Bitmap bitmap;
    /**
     * Blurred copy; while it is the same object as bitmap, the blur counts as not loaded.
     */
    private Bitmap bitmapBlur;
    private BlurTaskImpl loadTask;

    private Paint paintBitmap = new Paint();
    private Paint paintBase = new Paint();
    /**
     * Draws the mask and area outline and reacts to gestures; radial by default, replaced by the
     * setType methods.
     */
    private GaussianBlurPresenter presenter = new GaussianBlurPresenter();
    /**
     * Forwards gestures to whichever presenter is current, passing the source bitmap; they are
     * skipped while there is no bitmap or presenter.
     */
    private RotateController rotateController = new RotateController(getContext()) {
        @Override
        public void onRotation(double rotation, Point tmpCenter, Point centerAbsolute) {
            if (bitmap==null || presenter == null) return;
            presenter.onRotation(rotation, tmpCenter, centerAbsolute, bitmap);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (bitmap==null || presenter == null) return true;
            presenter.onScale(detector, bitmap);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (bitmap==null || presenter == null) return true;
            presenter.onScroll(e1, e2, distanceX, distanceY, bitmap, getImageMatrix());
            return true;
        }
    };
    private RectF rectClip = new RectF();
    /**
     * Time of the last release or forced refresh; the outline's fade is measured from it.
     */
    private long lastTouch;
    private boolean isTouchNow=false;

    public ImageViewBlur(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ImageViewBlur(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paintBitmap = new Paint();
        paintBitmap.setAntiAlias(true);
        // Blur is blended with DST_ATOP onto what the presenter drew beneath it.
        paintBitmap.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));

        paintBase = new Paint();
        paintBase.setAntiAlias(true);

        presenter.onInit(getContext());
    }

    private void startUpdateAnimation() {

        clearAnimation();

        // The animation transforms nothing; each frame only calls postInvalidate, so onDraw
        // repaints the fading outline for ANIMATION_DURATION.
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                postInvalidate();
            }
        };

        animation.setDuration(ANIMATION_DURATION);
        startAnimation(animation);
    }




    /**
     * DOWN and MOVE set the flag and UP, CANCEL and OUTSIDE clear it; any other action code leaves
     * it unchanged.
     */
    private void updateIsTouchNow(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
            isTouchNow = true;

        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL
                || event.getAction() == MotionEvent.ACTION_OUTSIDE)
            isTouchNow = false;
    }

    /**
     * Only a release, cancel or outside event restarts the fade timer.
     */
    private void updateLastTouch(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE)
            updateLastTouchForce();
    }

    public void cancelLoadTask() {
        if (loadTask!=null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Returns the source unchanged when no blur is loaded. Otherwise it paints the mask and the
     * blur into the source bitmap itself, then recycles the blur and points bitmapBlur at bitmap.
     * Afterwards isBlurLoaded() is false and later calls return bitmap directly.
     */
    public Bitmap getBitmapFormated() {
        if (bitmapBlur == bitmap) return bitmap ;
        Canvas canvas = new Canvas(bitmap);
        canvas.save();
        presenter.onDraw_(canvas);
        canvas.restore();


        Matrix tmpMatrix = new Matrix();
        // Blur is drawn at twice its pixel size in both axes, in source coordinates.
        tmpMatrix.setScale(2, 2);
        canvas.drawBitmap(bitmapBlur, tmpMatrix, paintBitmap);

        if (bitmapBlur != null && !bitmapBlur.isRecycled() && bitmap != bitmapBlur) {
            bitmapBlur.recycle();
            bitmapBlur = bitmap;
        }
        
        return bitmapBlur;
    }

    /**
     * Builds a reduced-size mask image. It tries divisors 2, 3, ... up to 29 until allocation
     * succeeds, so a 4000x3000 source first tries 2000x1500 and, if that throws, 1333x1000. It
     * returns null if every size fails.
     */
    public Bitmap getMaskBitmap(Bitmap bitmap) {

        double counter = 2;
        double maxCounter = 30;
        Bitmap maskBitmap = null;

        while (maskBitmap == null && counter < maxCounter) {
            try {
                maskBitmap = Bitmap.createBitmap(
                        (int)((double)bitmap.getWidth() / counter),
                        (int)((double)bitmap.getHeight() / counter),
                        Bitmap.Config.ARGB_8888);
            } catch (Throwable e) {
                e.printStackTrace();
                counter++;
            }
       }

        if (maskBitmap == null) return null;

        Canvas canvas = new Canvas(maskBitmap);
        // Scaling the canvas lets the presenter draw in source coordinates on the smaller bitmap.
        canvas.scale(
                (float)maskBitmap.getWidth() / (float) bitmap.getWidth(),
                (float)maskBitmap.getHeight() / (float) bitmap.getHeight());
        // The bitmap is filled red before the presenter draws the mask over it.
        canvas.drawColor(Color.RED);

        presenter.onDraw_(canvas);
        return maskBitmap;
    }


    public boolean isBlurLoaded() {
        return bitmap != bitmapBlur;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A failure in the base drawing is swallowed, so the overlay below is still attempted.
        try {
            super.onDraw(canvas);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // When showing the original, only the base image is drawn.
        if (showOriginal) return;
        Matrix mtx = new Matrix(getImageMatrix());

        if(bitmap==null || bitmap.isRecycled()) return;

        // Image bounds are mapped into view coordinates and clipped, so mask and blur stay inside
        // the picture.
        rectClip.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        mtx.mapRect(rectClip);
        canvas.clipRect(rectClip);
        canvas.save();
        canvas.concat(mtx);
        if (bitmapBlur != null && !bitmapBlur.isRecycled() && bitmapBlur != bitmap) {

            canvas.save();
            presenter.onDraw_(canvas);
            canvas.restore();

            Matrix tmpMatrix = new Matrix();
            tmpMatrix.setScale(2, 2);
            canvas.drawBitmap(bitmapBlur, tmpMatrix, paintBitmap);

            // This restores the image-matrix concat, which is why the outline below receives mtx
            // explicitly.
            canvas.restore();

            if (isTouchNow) {
                presenter.onDrawArea(canvas, mtx, 255);
            } else {
                long currentTime = System.currentTimeMillis();
                long dif = currentTime - lastTouch;
                if (dif < ANIMATION_DURATION) {
                    // Alpha falls linearly from 255: 250 ms after release gives 255 - (63750 /
                    // 500) = 255 - 127 = 128, and at 500 ms or later nothing is drawn.
                    int alpha = 255 - (int)((255 * dif) / ANIMATION_DURATION);
                    presenter.onDrawArea(canvas, mtx, alpha);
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
        } catch (Throwable e) { e.printStackTrace(); }
        return true;
    }

    /**
     * Frees only a distinct blur; the source bitmap is left alone.
     */
    public void recycle() {
        if (bitmapBlur != null && !bitmapBlur.isRecycled() && bitmapBlur != bitmap) {
            bitmapBlur.recycle();
        }
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // Both fields hold the new bitmap until the task delivers a blur, so the view is "not
        // loaded" meanwhile. Any running task is cancelled first.
        super.setImageBitmap(bitmap);

        this.bitmap = bitmap;
        this.bitmapBlur = bitmap;
        presenter.onResetMaskSize(bitmap);

        if (loadTask != null) {
            loadTask.cancel(true);
        }

        loadTask = new BlurTaskImpl();
        // The thread-pool executor lets this blur run alongside other AsyncTasks instead of
        // waiting in the serial queue.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bitmap);
    }

    /**
     * Displays a bitmap without resetting the fields or starting a new blur; onPostExecute uses
     * it.
     */
    public void setImageBitmapSuper(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
    }

    /**
     * Each type switch is ignored until the blur loads and builds a fresh presenter, so the
     * previous mask placement is lost. The outline is flashed so the new area shows.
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
        // The total presenter gets no onInit or onResetMaskSize call, unlike the linear and radial
        // ones.
        presenter = new GaussianBlurPresenterTotal();
        updateLastTouchForce();
        invalidate();
    }

    private boolean showOriginal = false;
    public void showOriginal(boolean showOriginal) {
        this.showOriginal = showOriginal;
        invalidate();
    }


   public void updateLastTouchForce() {
        lastTouch = System.currentTimeMillis();
        startUpdateAnimation();
    }


    /**
     * Blurs the bitmap in the background; when that throws, it falls back to blurring a smaller
     * reload of the activity's undo image.
     */
    private class BlurTaskImpl extends Blur.BlurTask {
        private Bitmap reloadedBitmap;

        @Override
        protected Bitmap doInBackground(Bitmap... params) {

            try {
                return super.doInBackground(params);
            } catch (Throwable e) {
                e.printStackTrace();

                // On failure, the source is freed and the undo image is reloaded at shrinking
                // sizes; the other held bitmaps are freed on the UI thread once the reload is
                // shown. size = 5 * max / counter for counter 5..30, so a max of 3000
                // gives 3000, 2500, and so on down to 500.
                if(params[0]!=null)
                    if(!params[0].isRecycled())
                        params[0].recycle();

                // Placeholder drawable shown by the image loader while it loads.
                WaiterDrawable waiterDrawable = new WaiterDrawable(getResources().getDrawable(R.drawable.edit_image_waiter), null);

                if (Utils.getEditActivity(getContext()) instanceof EditActivity)
                {
                    EditActivity activity = (EditActivity) Utils.getEditActivity(getContext());
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .cacheInMemory(true)
                            .cacheOnDisk(true)
                            .showImageOnLoading(waiterDrawable)
                            .considerExifParams(true)
                            .imageScaleType(ImageScaleType.EXACTLY).build();

                    int counter = 5;
                    while (counter <= 30) { // each retry loads a smaller image
                        try {
                            // A cancelled task stops before trying another size.
                            if (isCancelled()) return null;

                            // Memory from a failed attempt is released before the next, smaller
                            // load.
                            if (reloadedBitmap != null && !reloadedBitmap.isRecycled())
                                reloadedBitmap.recycle();
                            reloadedBitmap = null;

                            System.gc();

                            final int imageSizeMax = Utils.getImageMaxSize(getContext());
                            int size = 5 * imageSizeMax / counter;
                            Bitmap loaded = ImageLoader.getInstance().loadImageSync(
                                    activity.getUndoBitmapUrl(),
                                    new ImageSize(size, size),
                                    options);
                            // Kept in a field so onPostExecute can adopt the reload as the new
                            // source.
                            reloadedBitmap = loaded;

                            Bitmap blurred = super.doInBackground(loaded);
                            System.gc();
                            return blurred;
                        } catch (Throwable m) { // catch out of memory
                            m.printStackTrace();
                            counter++;
                        }

                    }
                }

                // Reached when the context gives no EditActivity or every size failed.
                return null;
            }
        }

        /**
         * Hides the first view with the waiter id found under the parent view, if there is one.
         */
        public void hideWaiter() {

            if (getParent() == null) return;
            if (!(getParent() instanceof ViewGroup)) return;

            View genericWaiter = ((ViewGroup)getParent()).findViewById(R.id.waiter);
            if (genericWaiter == null) return;
            genericWaiter.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(Bitmap drawable) {
            loadTask = null;

            // A result from a cancelled task is freed unless it is the displayed source.
            if (isCancelled() && drawable != null && !drawable.isRecycled() && drawable != bitmap) {
                drawable.recycle();
                return;
            }

            // A successful reload replaces the source. Old source, old blur and the activity's
            // bitmap are each recycled unless they are the reloaded bitmap.
            if (reloadedBitmap != null && drawable != null) {
                if (bitmap != null && !bitmap.isRecycled() && bitmap != reloadedBitmap)
                    bitmap.recycle();
                if (bitmapBlur != null && !bitmapBlur.isRecycled() && bitmapBlur != reloadedBitmap)
                    bitmapBlur.recycle();
                if (Utils.getEditActivity(getContext()) instanceof EditActivity) {
                    Bitmap activityBitmap = ((EditActivity) Utils.getEditActivity(getContext())).getBitmap();
                    if (activityBitmap != null && !activityBitmap.isRecycled() && activityBitmap != reloadedBitmap)
                        activityBitmap.recycle();
                }
                bitmap = reloadedBitmap;
            }

            presenter.onResetMaskSize(bitmap);

            hideWaiter();

            // A null result leaves bitmapBlur equal to bitmap, so the blur stays unloaded and
            // touches keep being ignored.
            if(drawable!=null)
                if(!drawable.isRecycled()) {
                    bitmapBlur = drawable;
                    setImageBitmapSuper(bitmap);
                }

            invalidate();
            // Starts the outline fade so the mask area is briefly visible once the blur appears.
            updateLastTouchForce();
            super.onPostExecute(drawable);
        }
    }

}
