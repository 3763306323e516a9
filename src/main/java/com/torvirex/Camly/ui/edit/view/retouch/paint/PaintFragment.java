/*
 * Shows a full-screen overlay on the edit screen where the user paints on the current image with
 * brushes, then applies the result as an undoable action or cancels. show() attaches it to the
 * activity's center view, loads the activity bitmap into ImageViewPaint and its draw presenter,
 * and copies the filter view's display matrix so zoom and pan match. onCancel() reverses this and
 * hands the matrix back. Apply runs the action on a worker thread, posts results to the main
 * thread, and uses isClickable to block buttons and Back meanwhile. The seek bar sets a screen
 * brush radius that showBrushSizeView() converts to image coordinates for the brushes panel.
 */
package com.torvirex.Camly.ui.edit.view.retouch.paint;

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
import com.torvirex.Camly.ui.edit.view.adjust.paint.HeaderLayoutController;
import com.torvirex.Camly.ui.edit.view.design.GreedDrawer;
import com.torvirex.Camly.ui.edit.view.design.TutorialInpaintActivity;
import com.torvirex.Camly.ui.edit.view.filter.applay.IBitmapLoadListener;
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.BrushSizeView;
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.InpaintSeekBar;
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.SubscriptionBanner;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.Utils;

import kotlin.Unit;

public class PaintFragment extends FrameLayout implements View.OnClickListener, IBitmapLoadListener, SeekBar.OnSeekBarChangeListener {
    private final boolean IS_PAID_ADJUST = false;
    protected EditActivity activity;
    /**
     * False while an apply is running; both onClick and the Back key check it.
     */
    protected boolean isClickable = true;
    private ImageViewPaint imageView;
    private View pressureView, stilusView, undoView, redoView, applayView, cancelView, originalView, toolbarView;
    private ImageView greedView;
    private SubscriptionBanner subscriptionBanner;
    private boolean isCanceled = false;
    private HeaderLayoutController headerLayoutController;

    private InpaintSeekBar brushSizeSeekBar;
    private BrushSizeView brushSizeView;
    private BrushesPanelView brushesPanelView;

    /**
     * Makes only the first layout copy the filter view's matrix; later layout changes reset it to
     * identity.
     */
    private boolean isFirstLayout = true;

    public PaintFragment(Context context) {
        super(context);
        init();
    }

    public PaintFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PaintFragment(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Registers this overlay's header layout with a new controller; onCancel() removes it again,
     * so show() must run before any cancel.
     */
    private void initHeaderViews(EditActivity activity) {
        headerLayoutController = new HeaderLayoutController(activity);
        headerLayoutController.setHeaderLayout(this.findViewById(R.id.header_layout_paint_fragment));
    }

    protected void close() {
        onCancel();
    }

    /**
     * Back is consumed even when isClickable is false, so the overlay cannot be left during an
     * apply. Every other key and every key-up returns false without calling super, so child views
     * never receive key events.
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
        // Dispatching first lets imageView and the seek bar update their touched state before it
        // is read below.
        boolean result = super.dispatchTouchEvent(ev);

        // The size preview shows during a two-finger gesture on the image or while the seek bar is
        // dragged. A one-finger paint stroke hides it.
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

    public BrushesPanelView getBrushesPanelView() {
        return brushesPanelView;
    }

    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.Heal";
    }

    public void hideBrushSizeView() {
        brushSizeView.setVisibility(GONE);
    }

    protected void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_paint, this);

        imageView = (ImageViewPaint) findViewById(R.id.gl_surface_view);
        toolbarView = findViewById(R.id.toolbar);
        cancelView = findViewById(R.id.tool_cancel);
        applayView = findViewById(R.id.tool_applay);
        undoView = findViewById(R.id.undo_button);
        redoView = findViewById(R.id.redo_button);
        originalView = findViewById(R.id.curves_original);
        greedView = (ImageView) findViewById(R.id.greedView);
        pressureView = findViewById(R.id.preassureView);
        stilusView = findViewById(R.id.stilusView);

        brushesPanelView = (BrushesPanelView) findViewById(R.id.brushesPanelView);
        // The lambda reads the bitmap each time it is called, so the panel sees bitmaps set later
        // through setBitmap().
        brushesPanelView.setBitmapSource(() -> imageView.getBitmap());
        brushesPanelView.setDrawPresenter(imageView.getDrawPresenter());
        // These listeners are Kotlin function types, so each must return Unit.INSTANCE.
        brushesPanelView.setPictureUpdateListener(() -> {
            imageView.invalidate();
            return Unit.INSTANCE;
        });
        brushesPanelView.setUndoRedoUpdateListener(() -> {
            updateUndoRedo();
            return Unit.INSTANCE;
        });

        brushSizeSeekBar = (InpaintSeekBar) findViewById(R.id.brushSizeSeekBar);
        brushSizeView = (BrushSizeView) findViewById(R.id.brushSizeView);
        brushSizeSeekBar.setOnSeekBarChangeListener(this);
        // The listener is registered first, so if this changes the progress, onProgressChanged
        // passes the starting radius to both views. With max 100 the fraction is 0.5, between the
        // 1 mm and 4 mm bounds.
        brushSizeSeekBar.setProgress(brushSizeSeekBar.getMax() / 2);

        applayView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        undoView.setOnClickListener(this);
        redoView.setOnClickListener(this);
        originalView.setOnClickListener(this);
        greedView.setOnClickListener(this);
        pressureView.setOnClickListener(this);
        stilusView.setOnClickListener(this);

        toolbarView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.up));
        imageView.setUpdateListener(this);
        updateUndoRedo();

        // Returning true consumes the whole gesture, so the unedited image is shown from finger
        // down until up, cancel or outside.
        originalView.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    imageView.showOriginal(true);
                }
                if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL
                        || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    imageView.showOriginal(false);
                }
                return true;
            }
        });
    }

    protected void onApplay() {
        // The banner can veto the apply; nothing else changes in that case.
        if (subscriptionBanner != null) if (!subscriptionBanner.checkForApply(applayView))
            return;

        // This blocks every button in onClick while the action is applied. Only the failure paths
        // set it back, because success closes the overlay.
        isClickable = false;
        activity.showWater();

        GoogleAnalyticsUtils.getInstance(getContext()).trackScreen(getScreenTitleForTrack() + ".Apply");

        // apply the action off the main thread, then update the activity on the main thread
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    // The image view's background work is stopped and the finger mask cache
                    // cleared before the action is applied to the activity's bitmap.
                    imageView.cancelBgProcess();
                    activity.clearFingerMaskCache();
                    Action action = getAdjustAction();
                    final Bitmap bitmap = action.apply(activity.getBitmap());
                    // The action is recorded only after apply() returns a usable bitmap.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        activity.getHistory().addAction(action);
                        // Bitmap, overlay and activity updates must run on the main thread, so the
                        // result is posted there.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                activity.setBitmap(bitmap);
                                activity.hideWater();
                                close();
                            }
                        });
                    } else {
                        // On a null or recycled result the overlay stays open with buttons
                        // re-enabled, so the user can retry.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                isClickable = true;
                                activity.hideWater();
                            }
                        });
                    }
                } catch (final Throwable e) {
                    // On any throwable the buttons are re-enabled and the overlay closes,
                    // discarding the painting without recording an action.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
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
        // isClickable stays false until a posted callback runs, so a second tap cannot start
        // another worker.
        new Thread(task).start();
    }

    @Override
    public void onBitmapLoadedComplete() {
        setBitmap(activity.getBitmap());
        this.activity.hideWater();
    }

    /**
     * Stops background work, detaches from the parent and restores the activity's back and share
     * buttons. The current display matrix goes back to the filter view so zoom carries over. The
     * presenter is destroyed only while it still holds an unrecycled bitmap.
     */
    protected void onCancel() {
        imageView.cancelBgProcess();
        isCanceled = true;
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        activity.setBackAndShareVisibility(View.VISIBLE);
        activity.hideWater();
        headerLayoutController.removeFromHeaderLayout();
        if (subscriptionBanner != null) subscriptionBanner.hide();

        if (activity.getBitmap() != null && !activity.getBitmap().isRecycled()) {
            activity.getFilterViewFragment().getImageView().setSuppMatrix(imageView.getDisplayMatrix());
        }

        if (imageView != null && imageView.getDrawPresenter()!=null
                && imageView.getDrawPresenter().getBitmap()!=null && !imageView.getDrawPresenter().getBitmap().isRecycled())
            imageView.getDrawPresenter().onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Ignores every button while an apply is in flight.
        if (!isClickable) return;

        if (applayView == v) {
            Utils.disableTemporary(v);
            onApplay();
        }

        if (cancelView == v) {
            Utils.disableTemporary(v);
            close();
        }
        if (undoView == v) {
            imageView.undo();
            updateUndoRedo();
        }
        if (redoView == v) {
            imageView.redo();
            updateUndoRedo();
        }
        if (greedView == v) {
            // Each tap moves the grid to its next section count; the icon and the canvas are
            // refreshed to match.
            GreedDrawer gd = imageView.getGreedDrawer();
            gd.switchSectionsCount();
            greedView.setImageResource(gd.getIconResId());
            imageView.invalidate();
        }
        if (pressureView == v) {
            Utils.disableTemporary(v);
            // Each switch returns the new state, which the button shows as selected.
            v.setSelected(imageView.switchPressureCounter());
        }
        if (stilusView == v) {
            Utils.disableTemporary(v);
            v.setSelected(imageView.switchOnlyStilus());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Any size change resets the supplementary matrix to identity. Only the first copies the
        // filter view's matrix, and it reads activity, so setActivity() must run before the first
        // layout.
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
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Converted to pixels with the display's xdpi. At 254 xdpi, 1 mm is 10 px and 4 mm is 40
        // px.
        float screen_brash_radius_min = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, getContext().getResources().getDisplayMetrics());
        float screen_brash_radius_max = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 4, getContext().getResources().getDisplayMetrics());
        // The 1.0 factor forces floating-point division: progress 50 of 100 gives 0.5, not integer
        // 0.
        float radius = Utils.range(1.0 * progress / seekBar.getMax(), screen_brash_radius_min, screen_brash_radius_max);

        imageView.setScreenBrashRadius(radius);
        brushSizeView.setScreenBrashRadius(radius);
        brushSizeView.invalidate();
        showBrushSizeView();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    public void setActivity(EditActivity activity) {
        this.activity = activity;
    }

    /**
     * The view and the draw presenter must receive the same bitmap, or painting and display
     * diverge.
     */
    public void setBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
        imageView.getDrawPresenter().initBitmap(bitmap);
    }

    /**
     * Sets the activity first, because setBitmap, layout and the header all rely on it.
     */
    public void show(final EditActivity activity) {
        setActivity(activity);
        setBitmap(activity.getBitmap());
        activity.getCenterView().addView(this);
        activity.setBackAndShareVisibility(View.GONE);
        setFocusable(true);
        setFocusableInTouchMode(true);
        this.requestFocus();

        // With no bitmap yet, the loading indicator stays up until onBitmapLoadedComplete() hides
        // it.
        if (activity.getBitmap() == null) activity.showWater();
        initHeaderViews(activity);
        GoogleAnalyticsUtils.getInstance(getContext()).trackScreen(getScreenTitleForTrack());

        if (activity.getBitmap() != null && !activity.getBitmap().isRecycled())
            imageView.setSuppMatrix(activity.getFilterViewFragment().getImageView().getDisplayMatrix());

        (new TutorialInpaintActivity(getContext())).show();
    }

    /**
     * The slider sets the radius in screen pixels, but the brushes panel draws in image pixels, so
     * the radius is mapped through the inverse view matrix. At 2x zoom, a 20 px screen radius
     * becomes 10 image pixels.
     */
    public void showBrushSizeView() {
        brushSizeView.setVisibility(VISIBLE);

        // convert the on-screen brush radius into image coordinates
        Matrix invertMParent = new Matrix();
        imageView.getImageViewMatrix().invert(invertMParent);

        brushesPanelView.setBrushSize(invertMParent.mapRadius(brushSizeView.getScreenBrashRadius()));
    }

    public void updateUndoRedo() {
        undoView.setEnabled(imageView.isCanUndo());
        redoView.setEnabled(imageView.isCanRedo());
    }

    /**
     * Posts the refresh to the main thread, so it can be called from a worker thread.
     */
    public void updateUndoRedoSafe() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                updateUndoRedo();
            }
        });
    }
}
