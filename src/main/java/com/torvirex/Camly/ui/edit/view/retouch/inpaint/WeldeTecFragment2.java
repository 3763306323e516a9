/*
 * A full-screen healing-brush editor that show() places over the activity's center view, together
 * with an "original" header button and a subscription banner. addLayer bakes each stroke the image
 * view holds into the shown bitmap through HealingApplayer and pushes it onto WeldeTecHistory.
 * Undo rebuilds the image by replaying the undo list from the original bitmap, and redo reapplies
 * the next redo item over the current bitmap. Apply bakes any pending stroke, then a worker thread
 * hands the history to a HealingAction and posts the result back to the main thread. activity and
 * subscriptionBanner are set only in show(), which has to run before the buttons are used.
 */
package com.torvirex.Camly.ui.edit.view.retouch.inpaint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.Action;
import com.torvirex.Camly.ui.edit.actions_history.actions.HealingAction;
import com.torvirex.Camly.ui.edit.view.filter.applay.IBitmapLoadListener;
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.SubscriptionBanner;
import com.torvirex.Camly.utils.view.PercentScroller;
import com.weldetec.HealingApplayer;

public class WeldeTecFragment2 extends FrameLayout implements View.OnClickListener, IBitmapLoadListener, PercentScroller.Listener {

    /**
     * Set by show() through setActivity, and read by the apply, cancel, layout and bitmap-loaded
     * paths.
     */
    protected EditActivity activity;
    private ImageViewWeldeTec2 imageView;
    private View paintButton;
    private View eraseButton;
    private View cancelView;
    private View applayView;
    private View clearButton;
    private View redoView;
    private View undoView;
    private View toolbarView;
    private ImageView originalView;
    private PercentScroller percentScroller;
    private View addLayerButton;
    private View healApplyView;

    private SubscriptionBanner subscriptionBanner;

    /**
     * Turned off while the apply thread runs, so clicks and back presses are ignored. Only the
     * failure path of that thread turns it back on.
     */
    protected boolean isClickable = true;

    /**
     * addLayer pushes each baked stroke here. Undo replays these items from the original, and
     * apply passes the whole history to HealingAction.
     */
    private WeldeTecHistory weldeTecHistory = new WeldeTecHistory();
    private boolean isCanceled = false;

    /**
     * Lets onLayout adopt the filter view's display matrix only on the first layout that reports a
     * change.
     */
    private boolean isFirstLayout = true;

    public WeldeTecFragment2(@NonNull Context context) {
        super(context);
        init();
    }

    public WeldeTecFragment2(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WeldeTecFragment2(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Works on a mutable ARGB_8888 copy of the shown bitmap. If HealingApplayer throws, the
     * exception is printed and the image and history are left as they were.
     */
    private void addLayer(){
        try {
            WeldeTecHistoryItem item = imageView.getWeldeTecHistoryItem();
            Bitmap bitmap = HealingApplayer.applay(imageView.getBitmap().copy(Bitmap.Config.ARGB_8888, true),
                    item.getPath(),
                    item.getMatrixAreaOrigin(),
                    item.getMatrixAreaStamp(),
                    (float) item.getForce(),
                    item.getPathDots(),
                    item.isHealApplay()
            );
            imageView.setImageBitmap(bitmap, false);
            imageView.clearAreas();
            // Pushed only after the new bitmap is shown. That keeps the undo list equal to the
            // layers baked into the screen, which undo's replay relies on.
            weldeTecHistory.addUndo(item);

            updateUndoRedoButtons();
        } catch (Throwable throwable){
            throwable.printStackTrace();
        }
    }

    private void initHeaderViews(EditActivity activity) {

        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_retouch_healing_header, activity.getHeaderLayout());

        originalView = (ImageView) activity.getHeaderLayout().findViewById(R.id.curves_original);

        // Press and hold: ACTION_DOWN shows the original, and up, cancel or outside restores the
        // edit. Returning true keeps the rest of the gesture coming here.
        originalView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) imageView.showOriginal(true);

                if (motionEvent.getAction() == MotionEvent.ACTION_UP ||
                        motionEvent.getAction() == MotionEvent.ACTION_CANCEL ||
                        motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    imageView.showOriginal(false);
                }
                return true;
            }
        });
    }

    /**
     * Called after every history change so each button reflects whether its stack has items.
     */
    private void updateUndoRedoButtons(){
        redoView.setEnabled(!weldeTecHistory.isRedoEmpty());
        undoView.setEnabled(!weldeTecHistory.isUndoEmpty());
    }

    protected void close() {
        onCancel();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (isClickable) close();
                return true;
            }
        }

        return false;
    }

    @NonNull
    protected Action getAdjustAction() {
        return new HealingAction(weldeTecHistory);
    }

    protected void init() {
        // Inflating into this view is what lets the findViewById calls below resolve.
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_healing_brush2, this);

        imageView = findViewById(R.id.gl_surface_view);

        toolbarView = findViewById(R.id.toolbar);

        cancelView = findViewById(R.id.tool_cancel);
        applayView = findViewById(R.id.tool_applay);
        clearButton = findViewById(R.id.clearButton);
        addLayerButton = findViewById(R.id.addLayerButton);
        paintButton = findViewById(R.id.paintButton);
        eraseButton = findViewById(R.id.eraseButton);
        undoView = findViewById(R.id.undoView);
        redoView = findViewById(R.id.redoView);
        healApplyView = findViewById(R.id.healApply);

        percentScroller = findViewById(R.id.percentScroller);

        applayView.setOnClickListener(this);
        cancelView.setOnClickListener(this);

        clearButton.setOnClickListener(this);
        addLayerButton.setOnClickListener(this);
        undoView.setOnClickListener(this);
        redoView.setOnClickListener(this);
        eraseButton.setOnClickListener(this);
        paintButton.setOnClickListener(this);
        healApplyView.setOnClickListener(this);
        percentScroller.setListener(this);
        // Values from this scroller go straight to the image view as stroke force in
        // onPercentChanged. Undo and redo write each item's force back into it.
        percentScroller.setFromZero(true);
        percentScroller.setCountItems(10);
        percentScroller.setPercent(1d);

        toolbarView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.up));

        updateUndoRedoButtons();
        // Any change to the stroke matrix drops the redo stack, because redo items would otherwise
        // be applied over a different stroke. Posting moves the clearing out of the image view's
        // own callback.
        imageView.setMatrixChangeListener(() -> {
            new Handler().post(() -> {
                if (!weldeTecHistory.isRedoEmpty()) {
                    weldeTecHistory.clearRedo();
                    updateUndoRedoButtons();
                }
            });
        });
        // These start disabled; the state listener below enables them once the view leaves
        // fingerDraw.
        clearButton.setEnabled(false);
        paintButton.setEnabled(false);
        eraseButton.setEnabled(false);
        // In fingerDraw the three tools are disabled, and in any other state they are enabled. The
        // isEnabled checks skip calls that would change nothing.
        imageView.setStateChangeListener(state -> {
            if (state == ImageViewWeldeTec2.State.fingerDraw){
                if (paintButton.isEnabled()) paintButton.setEnabled(false);
                if (eraseButton.isEnabled()) eraseButton.setEnabled(false);
                if (clearButton.isEnabled()) clearButton.setEnabled(false);
            } else {
                if (!paintButton.isEnabled()) paintButton.setEnabled(true);
                if (!eraseButton.isEnabled()) eraseButton.setEnabled(true);
                if (!clearButton.isEnabled()) clearButton.setEnabled(true);
            }
        });
        healApplyView.setSelected(imageView.isHealApply());
    }

    protected void onApplay() {
        // A stroke still pending (any state but fingerDraw) is baked first, so it is part of the
        // history the action replays.
        if (imageView.getState() != ImageViewWeldeTec2.State.fingerDraw){
            addLayer();
        }
        // If the banner blocks apply, the view stays open, and the layer just added stays in the
        // history.
        if (!subscriptionBanner.checkForApply(applayView)) return;

        isClickable = false;
        activity.showWater();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Action adjustAction = getAdjustAction();

                    // The action receives a mutable copy of the original bitmap, not the on-screen
                    // one.
                    final Bitmap bitmap = adjustAction.apply(imageView.getOriginalBitmap()
                            .copy(Bitmap.Config.ARGB_8888, true));

                    activity.getHistory().addAction(adjustAction);
                    if (bitmap != null && !bitmap.isRecycled()) {
                        // This runs on a worker thread, so the activity's bitmap and views are
                        // touched only from a main-looper post.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                activity.setBitmap(bitmap);
                                activity.hideWater();
                                close();
                            }
                        });
                    }
                } catch (final Throwable throwable) {
                    // On any throw, clicks are enabled again and the view closes without changing
                    // the activity's bitmap.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            isClickable = true;
                            throwable.printStackTrace();
                            activity.hideWater();
                            close();
                        }
                    });
                }
            }
        };
        new Thread(runnable).start();
    }

    @Override
    public void onBitmapLoadedComplete() {
        setBitmap(activity.getBitmap());
        activity.hideWater();
    }

    protected void onCancel() {
        isCanceled = true;

        // After the first removal getParent() is null, so a repeated close skips this step.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }

        activity.setBackAndShareVisibility(View.VISIBLE);
        activity.hideWater();

        // Removes the header button that initHeaderViews added.
        activity.getHeaderLayout().removeView(originalView);
        if (subscriptionBanner != null) subscriptionBanner.hide();

        // Hands the current zoom and pan back to the filter view so the framing stays the same
        // after closing.
        if (activity.getBitmap() != null && activity.getBitmap().isRecycled() == false) {
            activity.getFilterViewFragment().getImageView().setSuppMatrix(imageView.getDisplayMatrix());
        }
    }

    @Override
    public void onClick(View v) {
        if (!isClickable) return;

        if (applayView == v) {
            onApplay();
        }

        // Drops the areas being drawn and deselects both brush modes; the history is not touched.
        if (clearButton == v){
            paintButton.setSelected(false);
            eraseButton.setSelected(false);
            imageView.clearAreas();
        }

        if (addLayerButton == v){
            addLayer();
        }

        if (undoView == v){
            try {
                // rebuild the image from the original by replaying every layer but the last,
                // before the history changes
                Bitmap bitmap = imageView.getOriginalBitmap().copy(Bitmap.Config.ARGB_8888, true);
                // Example: with undo items A, B and C, this loop applies A and then B to the
                // original, so the image shows A and B once C is undone. With zero or one items
                // the bound is -1 or 0, and nothing is replayed.
                for (int i = 0; i < weldeTecHistory.getUndoItems().size() - 1; i++){
                    WeldeTecHistoryItem item2 = weldeTecHistory.getUndoItems().get(i);
                    bitmap = HealingApplayer.applay(bitmap,
                            item2.getPath(),
                            item2.getMatrixAreaOrigin(),
                            item2.getMatrixAreaStamp(),
                            (float) item2.getForce(),
                            item2.getPathDots(),
                            item2.isHealApplay()
                    );
                }
                // The replay above runs before undo() changes the list. The item returned here is
                // loaded back into the view as the editable stroke, and its force goes to the
                // scroller. A null return leaves everything unchanged.
                WeldeTecHistoryItem item = weldeTecHistory.undo();
                if (item != null){
                    imageView.setImageBitmap(bitmap, false);
                    imageView.clearAreas();
                    updateUndoRedoButtons();

                    imageView.setWeldeTecHistoryItem(item);
                    percentScroller.setPercent(item.getForce());

                    paintButton.setSelected(false);
                    eraseButton.setSelected(false);
                }
            } catch (Throwable throwable){
                throwable.printStackTrace();
            }
        }

        if (redoView == v){
            try {
                // The item is only peeked here and is applied over the current bitmap. redo() runs
                // only after that succeeds, so a throw leaves the history as it was.
                WeldeTecHistoryItem item = weldeTecHistory.getLastRedo();
                if (item != null){
                    Bitmap bitmap = HealingApplayer.applay(imageView.getBitmap().copy(Bitmap.Config.ARGB_8888, true),
                            item.getPath(),
                            item.getMatrixAreaOrigin(),
                            item.getMatrixAreaStamp(),
                            (float) item.getForce(),
                            item.getPathDots(),
                            item.isHealApplay()
                    );
                    weldeTecHistory.redo();
                    imageView.setImageBitmap(bitmap, false);
                    imageView.clearAreas();
                    updateUndoRedoButtons();

                    // After the redo, the next redo item, if there is one, becomes the editable
                    // stroke, with its force shown on the scroller.
                    item = weldeTecHistory.getLastRedo();
                    if (item != null){
                        imageView.setWeldeTecHistoryItem(item);
                        percentScroller.setPercent(item.getForce());
                    }

                    paintButton.setSelected(false);
                    eraseButton.setSelected(false);
                }
            } catch (Throwable throwable){
                throwable.printStackTrace();
            }
        }

        // Erase and paint act as exclusive toggles: selecting one deselects the other.
        if (eraseButton == v){
            paintButton.setSelected(false);
            eraseButton.setSelected(!eraseButton.isSelected());
            imageView.setEraseMode(eraseButton.isSelected());
        }

        if (paintButton == v){
            eraseButton.setSelected(false);
            paintButton.setSelected(!paintButton.isSelected());
            imageView.setPaintMode(paintButton.isSelected());
        }

        if (healApplyView == v) {
            // Flips heal mode, mirrors it on the button, and asks for a redraw.
            imageView.setHealApply(!imageView.isHealApply());
            healApplyView.setSelected(imageView.isHealApply());
            imageView.postInvalidate();
        }

        if (cancelView == v) {
            close();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Every size change resets the supplementary matrix to identity. Only the first one then
        // copies the filter view's display matrix, so its zoom carries over.
        if (changed) {
            imageView.setSuppMatrix(new Matrix());

            if (isFirstLayout) {
                isFirstLayout = false;
                if (activity.getBitmap() != null && activity.getBitmap().isRecycled() == false) {
                    imageView.setSuppMatrix(activity.getFilterViewFragment().getImageView().getDisplayMatrix());
                }

            }
        }
    }

    @Override
    public void onPercentChanged(double percent) {
        // Uses the scroller value as the stroke force and redraws.
        imageView.setAdjustForce(percent);
        imageView.postInvalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch so that nothing reaches the views underneath this overlay.
        return true;
    }

    public void setActivity(EditActivity activity) {
        this.activity = activity;
    }

    public void setBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    public void show(EditActivity activity) {
        // The activity has to be set first, because everything below reads it.
        setActivity(activity);
        setBitmap(activity.getBitmap());
        activity.getCenterView().addView(this);
        activity.setBackAndShareVisibility(View.GONE);

        // Taking focus is what routes the back key to dispatchKeyEvent.
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();

        // A bitmap that is still null keeps the watermark up until onBitmapLoadedComplete.
        if (activity.getBitmap() == null) {
            activity.showWater();
        }

        initHeaderViews(activity);

        subscriptionBanner = new SubscriptionBanner();
        subscriptionBanner.show(activity.getCenterView());

        // The filter view's display matrix is copied here as well as on the first changed layout.
        if (activity.getBitmap() != null && activity.getBitmap().isRecycled() == false) {
            imageView.setSuppMatrix(activity.getFilterViewFragment().getImageView().getDisplayMatrix());
        }
    }
}
