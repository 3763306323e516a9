/*
 * Shows an overlay editor that lets the user paint over areas of the current image in an
 * ImageViewInpaint and then either apply the result or leave. show(activity) must run first
 * because almost every handler reads the activity field. show() attaches the view to the
 * activity's center view and copies the filter view's display matrix. Apply runs on a worker
 * thread: it adds the image view's action to history and posts the new bitmap to the activity on
 * the main thread. Both apply and cancel end in onCancel, which detaches the overlay and hands the
 * display matrix back. The brush-size seek bar drives the stroke radius and a preview circle,
 * which dispatchTouchEvent shows or hides on each event.
 */
package com.torvirex.Camly.ui.edit.view.retouch.inpaint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.Action;
import com.torvirex.Camly.ui.edit.view.design.TutorialInpaintActivity;
import com.torvirex.Camly.ui.edit.view.filter.applay.IBitmapLoadListener;
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.SubscriptionBanner;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.Utils;

public class InpaintFragment extends FrameLayout implements View.OnClickListener, IBitmapLoadListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Null until setActivity or show runs; onApplay, onCancel, onLayout and onBitmapLoadedComplete
     * all dereference it.
     */
    protected EditActivity activity;


    private ImageViewInpaint imageView;
    private View toolbarView;
    private View cancelView;
    private View applayView;

    private View settingsView;
    private View undoView;
    private View redoView;

    private InpaintSeekBar brushSizeSeekBar;
    private BrushSizeView brushSizeView;

    private SubscriptionBanner subscriptionBanner;

    /**
     * Cleared when apply starts and set again only on the failure path, because on success the
     * overlay closes; onClick and the back key both check it.
     */
    protected boolean isClickable = true;
    private ImageView originalView;
    private boolean isCanceled = false;
    /**
     * Lets onLayout copy the filter view's display matrix only on the first changed layout; later
     * size changes keep the identity matrix.
     */
    private boolean isFirstLayout = true;

    public InpaintFragment(Context context) {
        super(context);
        init();
    }

    public InpaintFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InpaintFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setActivity(EditActivity activity) {
        this.activity = activity;
    }

    /**
     * The header button is inflated into the activity's header rather than into this overlay, so
     * onCancel removes it explicitly.
     */
    private void initHeaderViews(final EditActivity activity) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_mask_original, activity.getHeaderLayout());
        originalView = activity.getHeaderLayout().findViewById(R.id.curves_original);

        originalView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Press-and-hold comparison: down shows the original, while up, cancel or outside
                // shows the edit again; returning true keeps the gesture so the release reaches
                // this listener.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    imageView.showOriginal(true);
                }

                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    imageView.showOriginal(false);
                }

                return true;
            }
        });
    }


    /**
     * Apply's success path also calls close, so both exits run the same onCancel teardown.
     */
    protected void close() {
        onCancel();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back-key presses are consumed even while apply runs (isClickable false), so the activity
        // never handles back during processing; every other key event returns false.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode()==KeyEvent.KEYCODE_BACK) {
            if (isClickable) close();
            return true;
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // super runs first so the image view and seek bar update their own touched flags for this
        // event before they are read below.
        boolean result = super.dispatchTouchEvent(event);

        // The preview circle stays visible during a two-finger gesture on the image or while the
        // seek bar is held; any other event hides it.
        if (event.getPointerCount() == 2 && imageView.isTouchedNow()) {
            showBrushSizeView();
        } else if (brushSizeSeekBar.isTouchedNow()) {
            showBrushSizeView();
        } else {
            hideBrushSizeView();
        }

        return result;
    }

    protected Action getAdjustAction() {
        return imageView.getAction();
    }

    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.Heal";
    }


    public void hideBrushSizeView() {
        brushSizeView.setVisibility(GONE);
    }

    protected void init() {

        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_inpaint, this);

        imageView = findViewById(R.id.gl_surface_view);

        toolbarView = findViewById(R.id.toolbar);
        cancelView = findViewById(R.id.tool_cancel);
        applayView = findViewById(R.id.tool_applay);
        settingsView = findViewById(R.id.settings_button);
        undoView = findViewById(R.id.undo_button);
        redoView = findViewById(R.id.redo_button);
        brushSizeSeekBar = findViewById(R.id.brushSizeSeekBar);
        brushSizeView = findViewById(R.id.brushSizeView);

        brushSizeSeekBar.setOnSeekBarChangeListener(this);
        // The listener is set first, so this initial half-way progress goes through
        // onProgressChanged and sets the starting radius on both views.
        brushSizeSeekBar.setProgress(brushSizeSeekBar.getMax() / 2);

        applayView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        undoView.setOnClickListener(this);
        redoView.setOnClickListener(this);
        settingsView.setOnClickListener(this);

        toolbarView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.up));

        imageView.setUpdateListener(this);

        // Sets the undo and redo buttons from the image view's initial state; updateUndoRedoSafe
        // refreshes them later.
        updateUndoRedo();

        findViewById(R.id.infoButton).setOnClickListener(view -> {
            TutorialInpaintActivity tutorial = new TutorialInpaintActivity(getContext());
            tutorial.resetShowSettings();
            tutorial.show();
        });

        // The settings button, which opens the inpaint parameters dialog, is shown only when the
        // face-subscription setting is true.
        settingsView.setVisibility(InitDI.Companion.injectSettingsApp().isFaceSubscription() ? VISIBLE : GONE);
    }

    protected void onApplay() {

        // Apply is ignored while the image view is processing or when the subscription banner
        // rejects it; in both cases nothing changes.
        if (imageView.isProcessingNow()) {
            return;
        }

        if (!subscriptionBanner.checkForApply(applayView)) {
            return;
        }

        // Clicks are blocked and the loading overlay shown before the worker starts, so a second
        // apply can't start while this one runs.
        isClickable = false;
        activity.showWater();
        GoogleAnalyticsUtils.getInstance(getContext()).trackScreen(getScreenTitleForTrack() + ".Apply");

        Runnable runnable = new Runnable() {
            public void run() {
                // This body runs on a worker thread, so every view change below is posted to the
                // main looper.
                try {

                    imageView.cancelBgProcess();
                    activity.clearFingerMaskCache();

                    final Action adjustAction = getAdjustAction();
                    final Bitmap bitmap = imageView.getBitmap();

                    // A missing bitmap takes the failure path below, so nothing goes into history.
                    if (bitmap == null || bitmap.isRecycled())
                        throw new IllegalStateException("No bitmap to apply");

                    // The action goes into history on the worker thread before the bitmap is
                    // handed to the activity on the main thread.
                    activity.getHistory().addAction(adjustAction);

                    if (bitmap != null && !bitmap.isRecycled()) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // close leads to onCancel, which also passes the display matrix
                                // back to the filter view.
                                activity.setBitmap(bitmap);
                                activity.hideWater();
                                close();
                            }
                        });
                    }

                } catch (final Throwable e) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            isClickable = true;
                            e.printStackTrace();
                            activity.hideWater();
                            Toast.makeText(getContext(), "Could not apply changes", Toast.LENGTH_SHORT).show();
                        }
                    });

                }
            }
        };

        new Thread(runnable).start();

    }

    @Override
    public void onBitmapLoadedComplete() {
        // Reloads whatever bitmap the activity holds now and removes the loading overlay that
        // show() displays when no bitmap was ready.
        setBitmap(activity.getBitmap());
        activity.hideWater();
    }

    /**
     * Teardown order: stop background work, detach from the parent, restore the activity's back
     * and share buttons, remove the header button and banner, then return the display matrix.
     */
    protected void onCancel() {

        imageView.cancelBgProcess();
        isCanceled = true;

        // The instanceof test is false when there is no parent, so a second call skips the
        // removal.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        activity.setBackAndShareVisibility(View.VISIBLE);
        activity.hideWater();
        activity.getHeaderLayout().removeView(originalView);

        if (subscriptionBanner != null) {
            subscriptionBanner.hide();
        }

        if (activity.getBitmap() != null && !activity.getBitmap().isRecycled()) {
            // Copies this view's display matrix to the filter view, which therefore shows the
            // image under the same matrix after the overlay closes.
            activity.getFilterViewFragment().getImageView().setSuppMatrix(imageView.getDisplayMatrix());
        }
    }

    @Override
    public void onClick(View v) {

        // Every button in this overlay is inert while apply is running.
        if (!isClickable) {
            return;
        }

        if (applayView == v) {
            Utils.disableTemporary(v);
            onApplay();
        }

        if (cancelView == v) {
            Utils.disableTemporary(v);
            close();
        }

        if (settingsView == v) {
            Utils.disableTemporary(v);
            imageView.showInpaintParamsDialog();
        }

        if (undoView == v) {
            // Undo and redo are not disabled temporarily, so repeated taps each take effect once
            // the image view has finished the previous stroke or render.
            imageView.undo();
        }

        if (redoView == v) {
            imageView.redo();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Each changed layout resets the matrix to identity; only the first one replaces it with
        // the filter view's display matrix.
        if (changed) {


            if (changed) {
                imageView.setSuppMatrix(new Matrix());
                if (isFirstLayout) {
                    isFirstLayout = false;
                    if (activity.getBitmap() != null && !activity.getBitmap().isRecycled()) {
                        imageView.setSuppMatrix(activity.getFilterViewFragment().getImageView().getDisplayMatrix());
                    }
                }
            }

        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Brush radius limits are 4 mm and 12 mm, converted to pixels with the device's display
        // metrics.
        float min = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 4, getContext().getResources().getDisplayMetrics());
        float max = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 12, getContext().getResources().getDisplayMetrics());

        // The progress is turned into a fraction of the maximum, for example 50 of 100 gives 0.5,
        // and passed with both limits to Utils.range.
        float radius = Utils.range((progress * 1.0) / seekBar.getMax(), min, max);

        // Both views receive the same radius, so the preview circle and the painted stroke use one
        // value.
        imageView.setScreenBrashRadius(radius);
        brushSizeView.setScreenBrashRadius(radius);
        brushSizeView.invalidate();

        // Shown on every change, including the initial one from init; the next touch event that is
        // neither a seek-bar drag nor a two-finger image gesture hides it.
        showBrushSizeView();

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Consumes all touches that reach the overlay itself, so they never fall through to views
     * underneath.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    public void setBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    public void show(EditActivity activity) {
        // The activity must be stored before anything else here, because the calls below and later
        // callbacks read it.
        setActivity(activity);
        setBitmap(activity.getBitmap());
        activity.getCenterView().addView(this);
        activity.setBackAndShareVisibility(View.GONE);
        // Focus is requested so the back key reaches dispatchKeyEvent of this view.
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();

        // With no bitmap yet, the loading overlay stays up until onBitmapLoadedComplete hides it.
        if (activity.getBitmap() == null) {
            activity.showWater();
        }

        initHeaderViews(activity);

        // A new banner is created on each show and hidden in onCancel.
        subscriptionBanner = new SubscriptionBanner();
        subscriptionBanner.show((FrameLayout) findViewById(R.id.size_center));



        GoogleAnalyticsUtils.getInstance(getContext()).trackScreen(getScreenTitleForTrack());

        if (activity.getBitmap() != null && !activity.getBitmap().isRecycled()) {
            imageView.setSuppMatrix(activity.getFilterViewFragment().getImageView().getDisplayMatrix());
        }

        // Shown on each show; TutorialInpaintActivity decides whether it appears, and the info
        // button resets its settings before showing it.
        new TutorialInpaintActivity(getContext()).show();

    }

    public void showBrushSizeView() {
        brushSizeView.setVisibility(VISIBLE);
    }

    public void updateUndoRedo() {
        undoView.setEnabled(imageView.isCanUndo());
        redoView.setEnabled(imageView.isCanRedo());
    }

    public void updateUndoRedoSafe() {
        // Posting to the main looper lets callers on any thread refresh the buttons, since views
        // may only be changed on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                updateUndoRedo();
            }
        });
    }
}
