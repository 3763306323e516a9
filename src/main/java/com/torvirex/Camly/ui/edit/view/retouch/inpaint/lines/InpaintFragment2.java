/*
 * Builds a full-screen line-removal editor as a FrameLayout placed in the activity's center view.
 * It wires the toolbar buttons, a brush-size seek bar and a hold-to-compare header button to an
 * ImageViewInpaint2, which does the actual editing. show(EditActivity) must run first, because
 * nearly every handler reads the activity field it sets. Apply works on a background thread that
 * stores the view's action in history and then posts to the main thread to set the bitmap and
 * close. Closing detaches the screen and hands the view's display matrix back to the filter view,
 * so the zoom carries over.
 */
package com.torvirex.Camly.ui.edit.view.retouch.inpaint.lines;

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

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.Action;
import com.torvirex.Camly.ui.edit.view.adjust.paint.SeekBarCustom;
import com.torvirex.Camly.ui.edit.view.design.TutorialInpaintLineActivity;
import com.torvirex.Camly.ui.edit.view.filter.applay.IBitmapLoadListener;
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.BrushSizeView;
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.SubscriptionBanner;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.Utils;

/**
 * Implements IBitmapLoadListener so the image view can report, through onBitmapLoadedComplete,
 * that the activity bitmap is ready.
 */
public class InpaintFragment2 extends FrameLayout implements View.OnClickListener, IBitmapLoadListener,
        SeekBar.OnSeekBarChangeListener {

    /**
     * Editing surface; undo, redo, settings, apply and the compare button all delegate to it.
     */
    private ImageViewInpaint2 imageView;
    private View toolbarView, cancelView, applayView, undoView, redoView;
    private View settingsView;
    private BrushSizeView brushSizeView;
    private SeekBarCustom brushSizeSeekBar;
    private ImageView originalView;
    /**
     * Cleared while apply runs so clicks and the back key are ignored. It is restored only on the
     * failure path, because success closes the screen.
     */
    protected boolean isClickable = true;
    protected EditActivity activity;
    private boolean isCanceled = false;

    public InpaintFragment2(Context context) {
        super(context);
        init();
    }

    public InpaintFragment2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InpaintFragment2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Inflates the compare button into the activity header rather than into this layout; onCancel
     * removes it again.
     */
    private void initHeaderViews(EditActivity activity) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_mask_original, activity.getHeaderLayout());
        originalView = activity.getHeaderLayout().findViewById(R.id.curves_original);
        originalView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    imageView.showOriginal(true);
                }
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    imageView.showOriginal(false);
                }
                // Consuming every event keeps this button receiving the up or cancel that turns
                // the original preview off.
                return true;
            }
        });
    }

    protected void close() {
        onCancel();
    }

    /**
     * Back is consumed even while clicks are disabled, so the activity cannot handle it during
     * apply. Other keys return false without calling super, so they are not passed to children.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    if (isClickable) close();
                    return true;
            }
        }

        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Super runs first so the image view and seek bar update their touched state before it is
        // checked below.
        boolean result = super.dispatchTouchEvent(ev);

        // The brush preview shows during a two-finger touch on the image or while the seek bar is
        // dragged; any other event hides it.
        if (ev.getPointerCount() == 2 && imageView.isTouchedNow()) {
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
        return "android.camly.ui.edit.LineRemoval";
    }

    public void hideBrushSizeView() {
        brushSizeView.setVisibility(GONE);
    }

    /**
     * Called from every constructor; the layout must be inflated before the findViewById lookups.
     */
    protected void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_inpaint_2, this);

        imageView = findViewById(R.id.gl_surface_view);
        toolbarView = findViewById(R.id.toolbar);
        cancelView = findViewById(R.id.tool_cancel);
        applayView = findViewById(R.id.tool_applay);
        settingsView = findViewById(R.id.settings_button);
        undoView = findViewById(R.id.undo_button);
        redoView = findViewById(R.id.redo_button);
        brushSizeSeekBar = findViewById(R.id.brushSizeSeekBar);
        brushSizeView = findViewById(R.id.brushSizeView);

        // The listener is attached before the progress is set, so the mid value (max 100 gives 50)
        // goes through onProgressChanged and sets the initial radius whenever it differs from the
        // current progress.
        brushSizeSeekBar.setOnSeekBarChangeListener(this);

        brushSizeSeekBar.setProgress(brushSizeSeekBar.getMax() / 2);

        applayView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        undoView.setOnClickListener(this);
        redoView.setOnClickListener(this);
        settingsView.setOnClickListener(this);

        toolbarView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.up));

        imageView.setUpdateListener(this);

        updateUndoRedo();

        // Unlike the automatic tutorial at the end of show, this one calls resetShowSettings
        // before showing.
        findViewById(R.id.infoButton).setOnClickListener((v) -> {
            TutorialInpaintLineActivity lineTutorialActivity = new TutorialInpaintLineActivity(getContext());
            lineTutorialActivity.resetShowSettings();
            lineTutorialActivity.show();
        });
    }

    /**
     * Nothing happens while the view is still processing or when the banner check refuses.
     */
    protected void onApplay() {
        if (imageView.isProcessingNow())
            return;

        if (!subscriptionBanner.checkForApply(applayView))
            return;

        // Clicks are blocked and the overlay is shown before the worker starts, so a second tap
        // cannot start another apply.
        isClickable = false;
        activity.showWater();

        GoogleAnalyticsUtils.getInstance(getContext()).trackScreen(getScreenTitleForTrack() + ".Apply");

        final Runnable processTask = new Runnable() {
            @Override
            public void run() {
                try {
                    // Background processing is stopped before the action and bitmap are read from
                    // the view.
                    imageView.cancelBgProcess();

                    activity.clearFingerMaskCache();

                    Action action = getAdjustAction();
                    final Bitmap bitmap = imageView.getBitmap();

                    // The action goes into history only after the bitmap check passes; a missing
                    // bitmap takes the failure path below.
                    if (bitmap == null || bitmap.isRecycled())
                        throw new IllegalStateException("No bitmap to apply");

                    activity.getHistory().addAction(action);

                    // This runs on the worker thread, so view and activity updates are posted to
                    // the main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            activity.setBitmap(bitmap);

                            activity.hideWater();
                            close();
                        }
                    });

                } catch (final Throwable e) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            isClickable = true;
                            e.printStackTrace();
                            activity.hideWater();
                            close();
                        }
                    });
                }

            }
        };

        new Thread(processTask).start();

    }

    @Override
    public void onBitmapLoadedComplete() {
        setBitmap(activity.getBitmap());
        activity.hideWater();
    }

    protected void onCancel() {
        // Background work is cancelled before the screen detaches itself.
        imageView.cancelBgProcess();
        isCanceled = true;
        if (getParent() instanceof ViewGroup)
            ((ViewGroup) getParent()).removeView(this);

        activity.setBackAndShareVisibility(View.VISIBLE);
        activity.hideWater();
        activity.getHeaderLayout().removeView(originalView);

        // The banner is created only in show, so it may still be null here.
        if (subscriptionBanner != null)
            subscriptionBanner.hide();

        // Copies the current zoom and pan back to the filter view, but only when the activity
        // bitmap is usable.
        if (activity.getBitmap() != null && !activity.getBitmap().isRecycled())
            activity.getFilterViewFragment().getImageView().setSuppMatrix(imageView.getDisplayMatrix());
    }

    /**
     * Views are matched by identity. Apply, cancel and settings go through Utils.disableTemporary
     * first; undo and redo do not.
     */
    @Override
    public void onClick(View v) {
        if (!isClickable)
            return;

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
            imageView.undo();
        }

        if (redoView == v) {
            imageView.redo();
        }

    }

    /**
     * Consumes touches that no child handled, so they do not reach views underneath in the center
     * view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    private boolean isFirstLayout = true;

    /**
     * On each size change the supplementary matrix resets to identity. On the first changed layout
     * only, it takes the filter view's display matrix instead, so editing starts at the same view.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (changed) {
            imageView.setSuppMatrix(new Matrix());

            if (isFirstLayout) {
                isFirstLayout = false;

                if (activity.getBitmap() != null && !activity.getBitmap().isRecycled())
                    imageView.setSuppMatrix(activity.getFilterViewFragment().getImageView().getDisplayMatrix());
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

        // The 4 mm and 12 mm bounds are converted to pixels for this screen's density.
        float radius_min = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 4,
                getContext().getResources().getDisplayMetrics());
        float radius_max = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 12,
                getContext().getResources().getDisplayMetrics());

        // The fraction progress/max (50 of 100 gives 0.5) goes to Utils.range with those bounds. A
        // max of 0 divides a double by zero, giving Infinity or NaN rather than throwing.
        float brashRadius = Utils.range((double) i * 1.0D / (double) seekBar.getMax(), radius_min, radius_max);
        // The same radius goes to both the image view and the preview, so the preview matches the
        // brush; invalidate redraws it.
        imageView.setScreenBrashRadius(brashRadius);
        brushSizeView.setScreenBrashRadius(brashRadius);
        brushSizeView.invalidate();
        showBrushSizeView();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public void setActivity(EditActivity activity) {
        this.activity = activity;
    }

    public void setBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    private SubscriptionBanner subscriptionBanner;

    /**
     * The activity is stored before anything else, because later steps and the listeners read it.
     */
    public void show(EditActivity activity) {
        setActivity(activity);
        setBitmap(activity.getBitmap());
        activity.getCenterView().addView(this);
        activity.setBackAndShareVisibility(View.GONE);

        // Focus is taken so that dispatchKeyEvent receives the back key.
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();

        // With no bitmap yet, the overlay stays up until onBitmapLoadedComplete hides it.
        if (activity.getBitmap() == null) {
            activity.showWater();
        }

        initHeaderViews(activity);

        subscriptionBanner = new SubscriptionBanner();
        subscriptionBanner.show((FrameLayout) findViewById(R.id.size_center));

        GoogleAnalyticsUtils.getInstance(getContext()).trackScreen(getScreenTitleForTrack());

        if (activity.getBitmap() != null && !activity.getBitmap().isRecycled())
            imageView.setSuppMatrix(activity.getFilterViewFragment().getImageView().getDisplayMatrix());

        TutorialInpaintLineActivity lineTutorialActivity = new TutorialInpaintLineActivity(getContext());
        lineTutorialActivity.show();
    }

    public void showBrushSizeView() {
        brushSizeView.setVisibility(VISIBLE);
    }

    /**
     * Touches views directly, so it must run on the main thread.
     */
    public void updateUndoRedo() {
        undoView.setEnabled(imageView.isCanUndo());
        redoView.setEnabled(imageView.isCanRedo());
    }

    /**
     * Posts to the main looper, so it can be called from any thread.
     */
    public void updateUndoRedoSafe() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                updateUndoRedo();
            }
        });
    }

}
