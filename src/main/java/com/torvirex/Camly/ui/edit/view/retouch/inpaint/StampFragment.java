/*
 * Hosts a stroke-based healing editor inside EditActivity's center view, with mode buttons
 * inflated into the activity's header. The StampImageView holds the stroke being edited as a
 * WeldeTecHistoryItem. Adding a layer bakes that stroke into the shown bitmap through
 * HealingApplayer and pushes it onto weldeTecHistory; undo rebuilds from the original bitmap, and
 * redo reapplies one item. Applying hands the whole history to a HealingAction on a background
 * thread and posts the result to the activity on the main thread. Closing detaches the screen and
 * returns its display matrix to the filter view, and show() must come before anything that reads
 * activity.
 */
package com.torvirex.Camly.ui.edit.view.retouch.inpaint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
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
import com.torvirex.Camly.ui.edit.actions_history.actions.Action;
import com.torvirex.Camly.ui.edit.actions_history.actions.HealingAction;
import com.torvirex.Camly.ui.edit.view.filter.applay.IBitmapLoadListener;
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.SubscriptionBanner;
import com.torvirex.Camly.utils.view.PercentScroller;
import com.weldetec.HealingApplayer;

public class StampFragment extends FrameLayout implements View.OnClickListener, IBitmapLoadListener, PercentScroller.Listener {
    /**
     * Gates clicks and the back key; onApplay clears it before the background work so no second
     * tap or back press can interfere, and only the failure path sets it back to true.
     */
    protected boolean isClickable = true;
    /**
     * Set by show() before the view is added, which matters because onLayout, onCancel and
     * onApplay all dereference it.
     */
    protected EditActivity activity;
    private StampImageView imageView;
    private View toolbarView;
    private View cancelView;
    private View applayView;
    private View healApplyView;
    private View undoView;
    private View redoView;
    private View clearButton;
    private View addLayerButton;
    private PercentScroller percentScroller;

    /**
     * Each constructor ends in init(), so the layout and listeners exist before show(), while
     * activity is still null.
     */
    public StampFragment(Context context) {
        super(context);
        init();
    }

    public StampFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StampFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setActivity(EditActivity activity) {
        this.activity = activity;
    }

    public void setBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Sets activity before addView so the first onLayout can read it; the subscription banner
     * created here is required by onApplay.
     */
    public void show(EditActivity activity) {
        setActivity(activity);
        setBitmap(activity.getBitmap());
        activity.getCenterView().addView(this);
        activity.setBackAndShareVisibility(GONE);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        // With no bitmap yet, the waiting overlay stays up until onBitmapLoadedComplete sets the
        // bitmap and hides it.
        if (activity.getBitmap() == null) {
            activity.showWater();
        }
        initHeaderViews(activity);
        subscriptionBanner = new SubscriptionBanner();
        subscriptionBanner.show(activity.getCenterView());

        // Copies the filter view's display matrix so this view opens at the same zoom and pan; a
        // missing or recycled bitmap skips it.
        if (activity.getBitmap() != null && !activity.getBitmap().isRecycled()) {
            imageView.setSuppMatrix(activity.getFilterViewFragment().getImageView().getDisplayMatrix());
        }
    }

    protected void close() {
        onCancel();
    }

    /**
     * Undo and redo stacks of baked strokes; the same object is passed to HealingAction on apply,
     * so it drives the final render.
     */
    private WeldeTecHistory weldeTecHistory = new WeldeTecHistory();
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

    private boolean isCanceled = false;
    /**
     * Copies the shown bitmap to a mutable ARGB_8888 bitmap, bakes the view's current stroke into
     * it, shows the result, clears the stroke areas and records the item for undo. A throw inside
     * HealingApplayer prints the trace and leaves both image and history unchanged.
     */
    private void addLayer() {
        try {
            WeldeTecHistoryItem weldeTecHistoryItem = imageView.getWeldeTecHistoryItem();
            Bitmap bitmap = HealingApplayer.applay(imageView.getBitmap().copy(Bitmap.Config.ARGB_8888, true), weldeTecHistoryItem.getPath(), weldeTecHistoryItem.getMatrixAreaOrigin(), weldeTecHistoryItem.getMatrixAreaStamp(), (float) weldeTecHistoryItem.getForce(), weldeTecHistoryItem.getPathDots(), weldeTecHistoryItem.isHealApplay());
            imageView.setImageBitmap(bitmap, false);
            imageView.clearAreas();
            weldeTecHistory.addUndo(weldeTecHistoryItem);
            updateUndoRedoButtons();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private View eyeButton;
    private View eraseButton;
    private View paintButton;
    private View moveButton;
    private ImageView originalView;
    private View stampCenterWaiter;

    private void initHeaderViews(EditActivity activity) {
        // Inflated into the shared header layout; onCancel removes it again by the
        // stamp_header_baselayout id.
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_retouch_stamp_header, activity.getHeaderLayout());

        originalView = activity.getHeaderLayout().findViewById(R.id.curves_original);
        paintButton = activity.getHeaderLayout().findViewById(R.id.stamp_header_paint);
        eraseButton = activity.getHeaderLayout().findViewById(R.id.stamp_header_erase);
        moveButton = activity.getHeaderLayout().findViewById(R.id.stamp_header_move);
        eyeButton = activity.getHeaderLayout().findViewById(R.id.stamp_header_eye);

        eraseButton.setOnClickListener(this);
        paintButton.setOnClickListener(this);
        moveButton.setOnClickListener(this);
        eyeButton.setOnClickListener(this);
        // Paint, erase and move stay disabled until the first state change other than fingerDraw
        // enables them; the eye starts enabled and selected.
        paintButton.setEnabled(false);
        eraseButton.setEnabled(false);
        moveButton.setEnabled(false);
        eyeButton.setEnabled(true);
        eyeButton.setSelected(true);

        // Press-and-hold preview: the unedited image shows from ACTION_DOWN until up, cancel or
        // outside, and returning true keeps the rest of the gesture coming to this listener.
        originalView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    imageView.showOriginal(true);
                }

                if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL || motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    imageView.showOriginal(false);
                }

                return true;
            }
        });
    }

    /**
     * Enables each button only when its stack is non-empty; called after every history change.
     */
    private void updateUndoRedoButtons() {
        redoView.setEnabled(!weldeTecHistory.isRedoEmpty());
        undoView.setEnabled(!weldeTecHistory.isUndoEmpty());
    }

    protected void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_retouch_stamp, this);
        imageView = findViewById(R.id.gl_surface_view);
        toolbarView = findViewById(R.id.toolbar);
        cancelView = findViewById(R.id.tool_cancel);
        applayView = findViewById(R.id.tool_applay);
        clearButton = findViewById(R.id.clearButton);
        addLayerButton = findViewById(R.id.addLayerButton);


        undoView = findViewById(R.id.undoView);
        redoView = findViewById(R.id.redoView);
        healApplyView = findViewById(R.id.healApply);

        percentScroller = findViewById(R.id.percentScroller);
        stampCenterWaiter = findViewById(R.id.stamp_center_waiter);


        applayView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        addLayerButton.setOnClickListener(this);

        undoView.setOnClickListener(this);
        redoView.setOnClickListener(this);

        healApplyView.setOnClickListener(this);

        percentScroller.setListener(this);
        // Counts from zero in 10 steps, starting at 1.0; onPercentChanged forwards the value to
        // the image view as stroke force.
        percentScroller.setFromZero(true);
        percentScroller.setCountItems(10);
        percentScroller.setPercent(1.0d);

        {
            toolbarView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.up));
        }

        updateUndoRedoButtons();


        // Any change of the stamp areas invalidates the redo stack
        imageView.setMatrixChangeListener(new StampImageView.MatrixChangeListener() {
            @Override
            public void update() {
                // Handler() binds to the calling thread's looper, so the redo check runs later on
                // that thread instead of inside the matrix callback; buttons are touched only when
                // there was redo to drop.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!weldeTecHistory.isRedoEmpty()) {
                            weldeTecHistory.clearRedo();
                            updateUndoRedoButtons();
                        }
                    }
                });
            }
        });

        // Starts disabled; the state listener enables it on the first state other than fingerDraw.
        clearButton.setEnabled(false);

        imageView.setStateChangeListener(new StampImageView.StateChangeListener() {
            @Override
            public void updateState(StampImageView.State state) {
                Log.e("State", "State = " + state);
                if (state == StampImageView.State.areaWait) {
                    stampCenterWaiter.setVisibility(VISIBLE);
                } else {
                    stampCenterWaiter.setVisibility(GONE);
                }


                // Highlights change only for these four states, and any other state keeps the
                // previous selection. For example, eraseMode selects erase and clears paint and
                // move, while fingerDraw selects paint.
                if (state == StampImageView.State.eraseMode || state == StampImageView.State.paintMode || state == StampImageView.State.areaIdle || state == StampImageView.State.fingerDraw) {
                    eraseButton.setSelected(state == StampImageView.State.eraseMode);
                    paintButton.setSelected(state == StampImageView.State.paintMode || state == StampImageView.State.fingerDraw);
                    moveButton.setSelected(state == StampImageView.State.areaIdle);
                }

                // While a finger stroke is drawn, the four header buttons and clear are disabled;
                // any other state re-enables all five. The isEnabled checks skip redundant
                // setEnabled calls.
                if (state == StampImageView.State.fingerDraw) {
                    if (paintButton.isEnabled()) paintButton.setEnabled(false);
                    if (eraseButton.isEnabled()) eraseButton.setEnabled(false);
                    if (clearButton.isEnabled()) clearButton.setEnabled(false);
                    if (moveButton.isEnabled()) moveButton.setEnabled(false);
                    if (eyeButton.isEnabled()) eyeButton.setEnabled(false);
                } else {
                    if (!paintButton.isEnabled()) paintButton.setEnabled(true);
                    if (!eraseButton.isEnabled()) eraseButton.setEnabled(true);
                    if (!clearButton.isEnabled()) clearButton.setEnabled(true);
                    if (!moveButton.isEnabled()) moveButton.setEnabled(true);
                    if (!eyeButton.isEnabled()) eyeButton.setEnabled(true);
                }
            }
        });

        healApplyView.setSelected(imageView.isHealApply());
    }



    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public void onClick(View v) {
        if (!isClickable) return;

        if (applayView == v) {
            onApplay();
        }

        if (clearButton == v) {
            paintButton.setSelected(false);
            eraseButton.setSelected(false);
            imageView.clearAreas();
        }

        if (addLayerButton == v) {
            addLayer();
        }

        if (undoView == v) {
            try {
                // Rebuild the image from the original by replaying every undo item but the last,
                // before the history changes
                Bitmap bitmap = imageView.getOriginalBitmap().copy(Bitmap.Config.ARGB_8888, true);
                // With undo items [A, B, C] the loop runs i = 0 and 1, applying A then B to the
                // fresh copy; the size is read on each pass, before undo() changes it.
                for (int i = 0; i < weldeTecHistory.getUndoItems().size() - 1; i++) {
                    WeldeTecHistoryItem item = weldeTecHistory.getUndoItems().get(i);
                    bitmap = HealingApplayer.applay(bitmap, item.getPath(), item.getMatrixAreaOrigin(), item.getMatrixAreaStamp(), (float) item.getForce(), item.getPathDots(), item.isHealApplay());
                }
                WeldeTecHistoryItem weldeTecHistoryItem = weldeTecHistory.undo();
                // A null item discards the rebuilt bitmap. Otherwise the undone item is loaded
                // back into the view as the active stroke and its force is restored on the slider,
                // so it can be edited and added again.
                if (weldeTecHistoryItem != null) {
                    imageView.setImageBitmap(bitmap, false);
                    imageView.clearAreas();
                    updateUndoRedoButtons();


                    imageView.setWeldeTecHistoryItem(weldeTecHistoryItem);
                    percentScroller.setPercent(weldeTecHistoryItem.getForce());

                    paintButton.setSelected(false);
                    eraseButton.setSelected(false);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        if (redoView == v) {
            try {
                // Applies the top redo item on the current bitmap before redo() moves it, then
                // loads the next redo item, if any, into the view with its force.
                WeldeTecHistoryItem weldeTecHistoryItem = weldeTecHistory.getLastRedo();
                if (weldeTecHistoryItem != null) {
                    Bitmap bitmap = HealingApplayer.applay(imageView.getBitmap().copy(Bitmap.Config.ARGB_8888, true), weldeTecHistoryItem.getPath(), weldeTecHistoryItem.getMatrixAreaOrigin(), weldeTecHistoryItem.getMatrixAreaStamp(), (float) weldeTecHistoryItem.getForce(), weldeTecHistoryItem.getPathDots(), weldeTecHistoryItem.isHealApplay());
                    weldeTecHistory.redo();
                    imageView.setImageBitmap(bitmap, false);
                    imageView.clearAreas();
                    updateUndoRedoButtons();

                    WeldeTecHistoryItem item = weldeTecHistory.getLastRedo();
                    if (item != null) {
                        imageView.setWeldeTecHistoryItem(item);
                        percentScroller.setPercent(item.getForce());
                    }
                    paintButton.setSelected(false);
                    eraseButton.setSelected(false);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        if (eraseButton == v) {
            imageView.setEraseMode(true);
        }

        if (paintButton == v) {
            imageView.setPaintMode(true);
        }

        if (moveButton == v) {
            // Move mode is paint mode switched off.
            imageView.setPaintMode(false);
        }

        // Toggles whether stroke paths are drawn while the view is idle.
        if (eyeButton == v) {
            eyeButton.setSelected(!eyeButton.isSelected());

            imageView.setPathsDisplayOnIdle(eyeButton.isSelected());
        }

        if (healApplyView == v) {
            // Flips the view's heal flag, mirrors it on the button and schedules a redraw.
            imageView.setHealApply(!imageView.isHealApply());

            healApplyView.setSelected(imageView.isHealApply());
            imageView.postInvalidate();
        }

        if (cancelView == v) {
            close();
        }
    }

    /**
     * Hook for the action recorded in the activity history; it wraps the live weldeTecHistory, not
     * a snapshot made here.
     */
    protected Action getAdjustAction() {
        return new HealingAction(weldeTecHistory);
    }

    private SubscriptionBanner subscriptionBanner;

    protected void onApplay() {
        // Bakes the pending stroke first unless a finger stroke is still being drawn. This runs
        // before the banner check, so a blocked apply still leaves that layer added.
        if (imageView.getState() != StampImageView.State.fingerDraw) {
            addLayer();
        }

        if (!subscriptionBanner.checkForApply(applayView)) {
            return;
        }

        isClickable = false;
        activity.showWater();

        Runnable applyRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Action action = getAdjustAction();
                    // Renders the action onto a mutable copy of the original bitmap and records
                    // the action, both on the worker thread.
                    Bitmap tmpBitmap = action.apply(imageView.getOriginalBitmap().copy(Bitmap.Config.ARGB_8888, true));
                    activity.getHistory().addAction(action);

                    if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
                        final Bitmap bitmap = tmpBitmap;

                        // Bitmap hand-off, overlay hide and close run on the main looper because
                        // they touch views.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                activity.setBitmap(bitmap);
                                activity.hideWater();
                                close();
                            }
                        });
                    }
                } catch (final Throwable e) {
                    // On any throw, clicks are re-enabled, the trace is printed and the screen
                    // closes without changing the activity bitmap.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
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
        Thread t = new Thread(applyRunnable);
        t.start();
    }

    @Override
    public void onBitmapLoadedComplete() {
        setBitmap(activity.getBitmap());
        activity.hideWater();
    }

    /**
     * Reverses show(): detaches from the parent, restores back and share, hides the overlay,
     * removes the header views and banner, and returns this view's display matrix so the filter
     * view keeps the same zoom and pan.
     */
    protected void onCancel() {
        isCanceled = true;
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup)getParent()).removeView(this);
        }

        activity.setBackAndShareVisibility(VISIBLE);
        activity.hideWater();

        activity.getHeaderLayout().removeView(activity.getHeaderLayout().findViewById(R.id.stamp_header_baselayout));

        if (subscriptionBanner != null) {
            subscriptionBanner.hide();
        }

        if (activity.getBitmap() != null && !activity.getBitmap().isRecycled()) {
            activity.getFilterViewFragment().getImageView().setSuppMatrix(imageView.getDisplayMatrix());
        }
    }

    private boolean isFirstLayout = true;
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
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

    @Override
    public void onStartTouch() {
        PercentScroller.Listener.super.onStartTouch();
    }

    @Override
    public void onEndTouch() {
        PercentScroller.Listener.super.onEndTouch();
    }

    @Override
    public void onPercentChanged(double percent) {
        imageView.setAdjustForce(percent);
        imageView.postInvalidate();
    }


}
