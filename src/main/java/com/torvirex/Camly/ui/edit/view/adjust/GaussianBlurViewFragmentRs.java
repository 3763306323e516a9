/*
 * A full-screen editing overlay that blurs the editor's current image, lets the user choose a
 * radial, linear or whole-image blur mode, and saves the result as an undoable history action.
 * show() attaches it to the activity and calls setBitmap(), which makes a working copy, sets up a
 * background HandlerThread and, when possible, a RenderScript blur intrinsic. Each slider change
 * goes through setBlurRadius(), which cancels the previous BlurRunnable and queues a new one; that
 * runnable blurs on the worker thread and posts the result to the image view. Apply builds an
 * AdjustBlurRsAction on a separate thread and hands the result to the activity; cancel, back and a
 * finished apply all end in onCancel(), which detaches the overlay and releases the thread,
 * RenderScript objects and bitmaps.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustBlurRsAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.BaseAction;
import com.torvirex.Camly.ui.edit.view.adjust.paint.HeaderLayoutController;
import com.torvirex.Camly.ui.edit.view.design.stickers.SvgHash;
import com.torvirex.Camly.ui.edit.view.filter.applay.IBitmapLoadListener;
import com.torvirex.Camly.ui.edit.view.filter.applay.LongTouchListener;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.view.PercentScroller;
import com.nostra13.universalimageloader.core.ImageLoader;

public class GaussianBlurViewFragmentRs extends FrameLayout implements View.OnClickListener, IBitmapLoadListener, PercentScroller.Listener {
    private EditActivity activity;
    private ImageView showOriginalView;
    private ImageViewBlurRs imageView;

    private View toolbarView;
    private View applayView;
    private View cancelView;
    private View totalView;
    private View linearView;
    private View radialView;
    private PercentScroller seekBarView;
    /**
     * Pressing the header button shows the unblurred image until the finger lifts, the gesture is
     * cancelled or it leaves the view. Returning true from ACTION_DOWN is what keeps the later UP
     * and CANCEL events coming to this listener.
     */
    private View.OnTouchListener originalTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                imageView.showOriginal(true);
            }
            if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE
                    || event.getAction() == MotionEvent.ACTION_UP) {
                imageView.showOriginal(false);
            }
            return true;
        }
    };
    /**
     * Cleared while an apply is running, and checked by onClick, onPercentChanged and the back key
     * so nothing can start a second apply or alter the state being saved.
     */
    private boolean isClickable = true;
    /**
     * Created only in setBitmap(); until then it is null and setBlurRadius() silently drops
     * requests.
     */
    private Handler blurHandler;
    private HandlerThread blurThread;
    private BlurRunnable blurRunnable;
    /**
     * tmpIn wraps bitmapForBlur and tmpOut wraps blurBitmap, so both match the possibly
     * scaled-down source in size; they stay null if RenderScript setup threw, which sends
     * BlurRunnable to its software fallback.
     */
    private Allocation tmpIn;
    private Allocation tmpOut;
    private RenderScript renderScript;
    private ScriptIntrinsicBlur theIntrinsic;

    private HeaderLayoutController headerLayoutController;

    /**
     * A single blur pass at one strength, run on blurThread. The cancel flag is rechecked after
     * each costly stage so that a pass superseded by a newer slider value never copies into
     * blurBitmap or posts its result.
     */
    private class BlurRunnable implements Runnable {

        private double blurRadius;

        private boolean isCancel = false;
        public BlurRunnable(double blurRadius) {
            this.blurRadius = blurRadius;
        }

        public void cancel() {
            isCancel = true;
        }

        @Override
        public void run() {

            if (isCancel) return;

            if (theIntrinsic != null && tmpOut != null) {
                // Maps the slider fraction 0..1 onto an intrinsic radius of 1..25; for example 0.5
                // gives 1 + 12 = 13. forEach reads the input set in setBitmap() and writes into
                // tmpOut, and copyTo then moves the pixels into blurBitmap.
                theIntrinsic.setRadius(1.0f + (float) (blurRadius * 24f));
                theIntrinsic.forEach(tmpOut);
                if (isCancel) return;
                tmpOut.copyTo(blurBitmap);
            } else {
                // Used when RenderScript could not be set up; the same 0.5 maps to (int) 12 + 1 =
                // 13, so both paths give the same integer radius at that position.
                blurBitmap   = Blur.blur(bitmapForBlur, ((int) (blurRadius * 24)) + 1);
            }

            if (isCancel) return;

            // The image view must be updated on the main thread. Cancel is checked again there
            // because a newer pass may have been queued while this post was waiting.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!isCancel) imageView.setImageBlur(blurBitmap);
                }
            });
        }
    }

    public GaussianBlurViewFragmentRs(Context context) {
        super(context);
        init();
    }

    public GaussianBlurViewFragmentRs(Context context, AttributeSet attrs){
        super(context, attrs);
        init();
    }

    public GaussianBlurViewFragmentRs(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Backs out without saving: the image view releases its own state first, then onCancel()
     * detaches the overlay and frees everything else.
     */
    private void close() {
        imageView.recycle();
        onCancel();
    }

    /**
     * Reads entry index (0..8) of the matrix's 3x3 value array.
     */
    private float getValue(Matrix matrix, int index) {
        float[] tmpArray = new float[9];
        matrix.getValues(tmpArray);
        return tmpArray[index];
    }

    /**
     * Replaces one entry by reading all matrix values, changing one and writing them all back.
     * setValues only uses the first nine entries of the array.
     */
    private void setValue(Matrix matrix, int index, float value) {
        float[] tmpArray = new float[10];
        matrix.getValues(tmpArray);
        tmpArray[index] = value;
        matrix.setValues(tmpArray);
    }

    /**
     * Inflates the layout and wires the tool buttons and slider to this view. Every error is
     * caught and printed, so a failure here leaves the overlay partly built rather than throwing
     * out of the constructor.
     */
    private void init() {
        try {
            LayoutInflater.from(getContext()).inflate(R.layout.view_edit_blur_rs, this);

            imageView = findViewById(R.id.blurView);

            toolbarView = findViewById(R.id.toolbar);

            cancelView = findViewById(R.id.tool_cancel);
            applayView = findViewById(R.id.tool_applay);

            radialView = findViewById(R.id.radial);
            linearView = findViewById(R.id.linear);
            totalView = findViewById(R.id.total);
            seekBarView = findViewById(R.id.percentScroller);

            // Radial mode and the 0.5 slider position are the defaults, matching the
            // setBlurRadius(0.5) that setBitmap() queues first.
            radialView.setSelected(true);

            applayView.setOnClickListener(this);
            cancelView.setOnClickListener(this);

            radialView.setOnClickListener(this);
            linearView.setOnClickListener(this);
            totalView.setOnClickListener(this);
            seekBarView.setPercent(0.5);
            seekBarView.setListener(this);

            toolbarView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.up));

            // The show-original button goes into the activity's header only when the host is an
            // EditActivity; onCancel() removes it again.
            if (Utils.getEditActivity(getContext()) instanceof EditActivity) {
                LayoutInflater.from(getContext()).inflate(R.layout.view_edit_original, Utils.getEditActivity(getContext()).getHeaderLayout());
                showOriginalView = (ImageView)  Utils.getEditActivity(getContext()).getHeaderLayout().findViewById(R.id.curves_sections);
                showOriginalView.setOnTouchListener(originalTouchListener);
            }

            ((FrameLayout_DispatchTouchListener) findViewById(R.id.size_center)).addOnTouchListener(new LongTouchListener() {
                // A long press anywhere on the centre area also shows the unblurred image until
                // the press ends.
                @Override
                protected void onStartLongPress() {
                    imageView.showOriginal(true);
                }

                @Override
                protected void onCancelLongPress() {
                    imageView.showOriginal(false);
                }
            });

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Saves the current blur. Nothing happens until the image view reports a loaded blur. The
     * heavy work runs on a new thread while the activity's showWater()/hideWater() pair wraps it.
     */
    private void onApplay() {

        if (!imageView.isBlurLoaded()) return;

        isClickable = false;
        GoogleAnalyticsUtils.getInstance(getContext()).trackScreen("android.camly.ui.edit.Blur.Apply");

        activity.showWater();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {

                    // Stops any queued or running blur pass so it cannot change blurBitmap or the
                    // preview after the values below have been read.
                    if (blurRunnable != null) blurRunnable.cancel();

                    Bitmap bitmap = imageView.getBitmap();
                    AdjustBlurRsAction adjustAction = new AdjustBlurRsAction();
                    adjustAction.setContext(getContext());
                    adjustAction.setMask(imageView.getMaskBitmap(bitmap));
                    adjustAction.setBlurPercent(seekBarView.getPercent());
                    // The action gets its own copies of the blur and the base image, because
                    // onCancel() recycles blurBitmap and the image view's bitmap straight after a
                    // successful apply.
                    adjustAction.setBlur(blurBitmap.copy(Bitmap.Config.ARGB_8888, true));

                    final Bitmap result = adjustAction.apply(imageView.getBitmap().copy(Bitmap.Config.ARGB_8888, true));

                    // A missing or recycled result leaves the overlay open and usable: clicks are
                    // enabled again and the indicator is hidden, with nothing added to history.
                    if (result == null || result.isRecycled()) {
                        isClickable = true;
                        onApplayEnd();
                        return;
                    }

                    // The action is recorded before the activity's bitmap is replaced on the main
                    // thread.
                    activity.getHistory().addAction(adjustAction);

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            isClickable = true;
                            activity.setBitmap(result);
                            // Tears down the overlay after the activity has taken the new bitmap,
                            // so recycleAll() compares against the new activity bitmap.
                            onCancel();
                            onApplayEnd();
                        }
                    });

                } catch (OutOfMemoryError error) {
                    // On out of memory the overlay stays open; the image loader's memory cache and
                    // the SVG map are cleared and a GC is requested so that a retry has room.
                    onApplayEnd();
                    isClickable = true;
                    ImageLoader.getInstance().clearMemoryCache();
                    SvgHash.getInstance().getMap().clear();
                    System.gc();
                } catch (final Throwable t) {
                    // Any other failure closes the overlay on the main thread and passes the error
                    // to the activity's no-space dialog.
                    onApplayEnd();
                    isClickable = true;
                    t.printStackTrace();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            close();
                            activity.showNoSpaceDialog(false, null, t);
                        }
                    });
                }
            }

        };

        new Thread(runnable).start();

    }

    /**
     * Posted to the main thread because it is called from the apply worker; errors from
     * hideWater() are only printed.
     */
    private void onApplayEnd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.hideWater();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });
    }

    /**
     * Shared teardown for close, back and a finished apply. The drawable is cleared before the
     * bitmaps it may show are recycled in recycleAll().
     */
    private void onCancel() {
        if (getParent() instanceof ViewGroup) {
            imageView.setImageDrawable(null);
            ((ViewGroup)getParent()).removeView(this);
        }
        activity.setBackAndShareVisibility(View.VISIBLE);

        try {
            activity.getHeaderLayout().removeView(showOriginalView);

            if (headerLayoutController != null)
                headerLayoutController.removeFromHeaderLayout();
        }catch (Throwable th) {
            th.printStackTrace();
        }

        recycleAll();
    }

    /**
     * Releases resources in dependency order: stop blur work, end the thread, destroy the
     * RenderScript objects, then recycle bitmaps.
     */
    private void recycleAll() {
        if (blurHandler != null) {
            if (blurRunnable != null) {
                blurRunnable.cancel();
                blurHandler.removeCallbacks(blurRunnable);
            }
        }

        // quit() lets a pass that is already running finish, and join() waits for it, so no blur
        // is using the allocations when they are destroyed below.
        if (blurThread != null) {
            try {
                blurThread.quit();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                    blurThread.quitSafely();
                blurThread.join();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        try {
            if (tmpIn != null) {
                tmpIn.destroy();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (tmpOut != null) {
                tmpOut.destroy();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (theIntrinsic != null)
                theIntrinsic.destroy();
        }catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (renderScript != null)
                renderScript.destroy();
        }catch (Exception e) {
            e.printStackTrace();
        }

        // Recycling is skipped for any bitmap that is the activity's bitmap. bitmapForBlur is the
        // activity's bitmap itself whenever the first copy in setBitmap() succeeded.
        if (blurBitmap != activity.getBitmap()) {
            Utils.resycle(blurBitmap);
        }
        if (bitmapForBlur != activity.getBitmap()) {
            Utils.resycle(bitmapForBlur);
        }
        if (imageView.getBitmap() != activity.getBitmap()) {
            Utils.resycle(imageView.getBitmap());
        }
    }

    /**
     * Blurred output: written on blurThread, shown on the main thread and copied by apply; same
     * size as bitmapForBlur.
     */
    private Bitmap blurBitmap = null;

    /**
     * Consumes every touch so nothing reaches the editor views underneath the overlay.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        return true;
    }

    /**
     * Only the latest slider value is computed: the previous runnable is flagged and removed from
     * the queue if it has not started, then the new one is posted.
     */
    private void setBlurRadius(double blurRadius) {
        if (blurHandler == null) return;
        if (blurRunnable != null) {
            blurRunnable.cancel();
            blurHandler.removeCallbacks(blurRunnable);
        }
        blurRunnable = new BlurRunnable(blurRadius);
        blurHandler.post(blurRunnable);
    }


    /**
     * Blur source: the activity's bitmap, or a scaled-down copy if copying it at full size failed.
     */
    private Bitmap bitmapForBlur;

    /**
     * Runs only once per overlay, since blurBitmap is set here; later calls, for example from
     * onBitmapLoadedComplete(), do nothing. A null or recycled bitmap is ignored.
     */
    public void setBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled() && blurBitmap == null) {
            blurThread = new HandlerThread("blurThread");
            blurThread.start();
            blurHandler = new Handler(blurThread.getLooper());

            // On failure to copy, retry with a smaller scaled-down copy
            Bitmap resize = bitmap;
            // Retries with smaller copies on failure. For a 4000x3000 image, a failure at i=1
            // rescales at the same size, a failure at i=2 tries 2000x1500 and a failure at i=3
            // tries 1333x1000. Intermediate copies are recycled, but never the original.
            for (int i = 1; i < 10 ; i++) {
                try {
                    blurBitmap = resize.copy(Bitmap.Config.ARGB_8888, true);
                    break;
                } catch (Throwable t) {
                    t.printStackTrace();
                    if (resize != bitmap && resize != null && !resize.isRecycled()) {
                        resize.recycle();
                    }
                    try {
                        resize = Bitmap.createScaledBitmap(bitmap,
                                bitmap.getWidth() / i,
                                bitmap.getHeight() / i,
                                true);
                    } catch (Throwable t2) {
                        t2.printStackTrace();
                    }
                }
            }

            // If all nine attempts fail, the overlay closes itself.
            if (blurBitmap == null) {
                close();
                return;
            }

            bitmapForBlur = resize;

            // A RenderScript failure is logged and then ignored; the view still opens and
            // BlurRunnable uses its software path.
            try {

                renderScript = RenderScript.create(getContext());
                theIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));

                tmpIn = Allocation.createFromBitmap(renderScript, resize);
                tmpOut = Allocation.createFromBitmap(renderScript, blurBitmap);

                theIntrinsic.setInput(tmpIn);
            }catch (RSRuntimeException e) {
                BaseAction.logRsException(getContext(), e);
                e.printStackTrace();
            }

            // The unblurred source is shown at once, and the first blur pass at the default
            // strength is queued behind it.
            imageView.setImageBitmap(resize);
            setBlurRadius(0.5d);
        }
    }

    @Override
    public void onClick(View view) {
        try {
            // While an apply is running, every button is ignored, including cancel.
            if (!isClickable) return;

            if(applayView == view) {
                onApplay();
            }

            if (cancelView == view) {
                close();
            }

            // The three mode buttons act as one exclusive selection, and each one switches the
            // image view's blur shape.
            if (radialView == view) {
                totalView.setSelected(false);
                linearView.setSelected(false);
                radialView.setSelected(true);
                imageView.setTypeRadial();
            }

            if (linearView == view) {
                totalView.setSelected(false);
                linearView.setSelected(true);
                radialView.setSelected(false);
                imageView.setTypeLinear();
            }

            if (totalView == view) {
                totalView.setSelected(true);
                linearView.setSelected(false);
                radialView.setSelected(false);
                imageView.setTypeTotal();
            }

        } catch ( Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onEndTouch() {
        PercentScroller.Listener.super.onEndTouch();
    }

    @Override
    public void onPercentChanged(double percent) {
        // Slider moves during an apply are dropped, so the blur being saved is not replaced.
        if (!isClickable) return;

        setBlurRadius(percent);
    }

    @Override
    public void onStartTouch() {
        PercentScroller.Listener.super.onStartTouch();
    }


    /**
     * Back is consumed even while applying but closes only when clicks are allowed. Other keys
     * return false without going through the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (isClickable) close();
            return true;
        }
        return false;
    }

    public void setActivity(EditActivity activity) {
        this.activity = activity;
    }

    /**
     * Called when the activity's bitmap finishes loading; ignored if setBitmap() already succeeded
     * from show().
     */
    @Override
    public void onBitmapLoadedComplete() {
        setBitmap(activity.getBitmap());
    }

    /**
     * Entry point. The bitmap is set before the view is attached, and focus is requested so
     * dispatchKeyEvent() receives the back key.
     */
    public void show(EditActivity editActivity) {
        try {
            setActivity(editActivity);
            setBitmap(editActivity.getBitmap());
            editActivity.getCenterView().addView(this);
            editActivity.setBackAndShareVisibility(View.GONE);
            setFocusable(true);
            setFocusableInTouchMode(true);
            requestFocus();
            GoogleAnalyticsUtils.getInstance(getContext()).trackScreen("android.camly.ui.edit.Blur");

            headerLayoutController = new HeaderLayoutController(editActivity);
            headerLayoutController.setHeaderLayout(findViewById(R.id.toolbar_subpanel));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
