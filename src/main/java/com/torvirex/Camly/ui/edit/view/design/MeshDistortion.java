/*
 * Editing panel that lets the user reshape the current image by warping an ImageViewMesh, then
 * turns the warp into a new bitmap through a MeshAction. show attaches the panel to the activity,
 * loads its bitmap and copies the main image view's display matrix. The tool buttons swap which
 * MeshController the mesh view uses, and undo and redo act on the mesh view's stacks. Applying
 * runs the action on a worker thread and hands the result to the activity and its history on the
 * main thread; cancelling or finishing removes the panel and passes the current display matrix
 * back.
 */
package com.torvirex.Camly.ui.edit.view.design;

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

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.Action;
import com.torvirex.Camly.ui.edit.actions_history.actions.MeshAction;
import com.torvirex.Camly.ui.edit.view.filter.applay.IBitmapLoadListener;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;

public class MeshDistortion extends FrameLayout implements View.OnClickListener, IBitmapLoadListener {
    /**
     * Cleared while an apply is running so that every button is ignored; it is set back only when
     * the apply fails, because success closes the panel.
     */
    protected boolean isClickable = true;
    protected View linearBigView;
    protected View linearSmallView;
    protected View radialExternalView;
    protected View radialInnerView;
    protected EditActivity activity;
    /**
     * Set by onCancel so that an apply result arriving after the panel closed is neither added to
     * history nor shown.
     */
    private boolean isCanceled = false;
    private ImageViewMesh imageView;
    private View toolbarView;
    private View cancelView;
    private View applayView;
    private View undoView;
    private View redoView;
    private View infoButton;
    private ImageView originalView;
    /**
     * Lets onLayout reset the vertices and copy the main view's matrix only on the first sized
     * layout.
     */
    private boolean isFirstLayout = true;

    public MeshDistortion(Context context) {
        super(context);
        init();
    }

    public MeshDistortion(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MeshDistortion(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void deselectStates() {
        linearBigView.setSelected(false);
        linearSmallView.setSelected(false);
        radialExternalView.setSelected(false);
        radialInnerView.setSelected(false);
    }

    private void initHeaderViews(EditActivity activity) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.view_edit_mask_original, activity.getHeaderLayout());

        originalView = (ImageView) activity.getHeaderLayout().findViewById(R.id.curves_original);
        // Holding the header button shows the unwarped image; release, cancel or an outside touch
        // restores the warped view. Returning true keeps this listener receiving the later events
        // of the gesture.
        originalView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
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

    protected void close() {
        onCancel();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch that reaches the panel, so none pass through to views underneath.
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only a back-key press is handled, closing the panel; other keys return false without
        // being passed on to child views.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                close();
                return true;
            }
        }
        return false;
    }

    /**
     * Only the mesh read from getMesh01 is stored in the action; onApplay then passes the view's
     * bitmap to it.
     */
    protected Action getAdjustAction() {
        MeshAction action = new MeshAction();
        action.setMesh01(imageView.getMesh01());
        return action;
    }

    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.Mesh";
    }

    /**
     * Expects the layout to provide every id looked up here. It starts with the one-inch drag tool
     * and its button selected, so the controller and the highlighted button agree, and runs
     * updateUndo once to set the initial enabled state.
     */
    protected void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.view_edit_distortion_mesh, this);
        imageView = (ImageViewMesh) findViewById(R.id.gl_surface_view);
        toolbarView = findViewById(R.id.toolbar);
        cancelView = findViewById(R.id.tool_cancel);
        applayView = findViewById(R.id.tool_applay);
        linearBigView = findViewById(R.id.linearBig);
        linearSmallView = findViewById(R.id.linearSmall);
        radialInnerView = findViewById(R.id.circleBig);
        radialExternalView = findViewById(R.id.circleSmall);
        undoView = findViewById(R.id.clearDistortion);
        redoView = findViewById(R.id.redoDistortion);
        infoButton = findViewById(R.id.infoButton);

        applayView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        linearBigView.setOnClickListener(this);
        linearSmallView.setOnClickListener(this);
        radialInnerView.setOnClickListener(this);
        radialExternalView.setOnClickListener(this);
        undoView.setOnClickListener(this);
        redoView.setOnClickListener(this);
        infoButton.setOnClickListener(this);

        toolbarView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.up));
        imageView.setMeshController(new MeshControllerLinearBig(getContext()));
        imageView.setUndoListener(this);
        updateUndo();
        linearBigView.setSelected(true);
    }

    protected void onApplay() {
        isClickable = false;
        // The overlay shown here stays until the posted success or failure runnable hides it.
        activity.showWater();
        GoogleAnalyticsUtils.getInstance(getContext()).trackScreen(getScreenTitleForTrack() + ".Apply");
        Runnable worker = new Runnable() {
            public void run() {

                try {
                    activity.clearFingerMaskCache();
                    final Bitmap bitmap;
                    final Action action = getAdjustAction();
                    bitmap = action.apply(imageView.getBitmap());

                    // A null or recycled result is turned into an exception, so it takes the same
                    // failure path as any error thrown by apply.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        // Activity state and views are touched only on the main looper; the
                        // isCanceled check drops the result if the panel closed in the meantime.
                        handler.post(new Runnable() {
                            public void run() {
                                if (isCanceled) return;
                                activity.getHistory().addAction(action);
                                activity.setBitmap(bitmap);
                                activity.hideWater();
                                close();
                            }
                        });
                    } else {
                        throw new IllegalStateException("Mesh apply produced no bitmap");
                    }
                } catch (Throwable e) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    // On failure the panel re-enables clicks, hides the overlay and still closes,
                    // so the edit is dropped without a history entry.
                    handler.post(new Runnable() {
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
        new Thread(worker).start();
    }

    @Override
    public void onBitmapLoadedComplete() {
        setBitmap(activity.getBitmap());
        activity.hideWater();
    }

    protected void onCancel() {
        // Set first, so an apply result posted after this point is ignored.
        isCanceled = true;

        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        activity.setBackAndShareVisibility(View.VISIBLE);
        activity.hideWater();
        // The original-view button was inflated into the activity's header, so it must be removed
        // there; removing the panel does not take it away.
        activity.getHeaderLayout().removeView(originalView);

        if (activity.getBitmap() != null && !activity.getBitmap().isRecycled()) {
            // Hands the mesh view's current zoom and pan back to the main image view, so the image
            // stays where the user left it.
            activity.getFilterViewFragment().getImageView().setSuppMatrix(imageView.getDisplayMatrix());
        }
    }

    @Override
    public void onClick(View view) {
        // All buttons, cancel included, are ignored while an apply is running.
        if (!isClickable) return;
        if (applayView == view) {
            onApplay();
        }
        if (cancelView == view) {
            close();
        }
        // Each tool button clears the other highlights, selects itself and installs a fresh
        // controller, so controller settings such as pull force start from their defaults on every
        // switch.
        if (linearBigView == view) {
            deselectStates();
            view.setSelected(true);
            imageView.setMeshController(new MeshControllerLinearBig(getContext()));
        }
        if (linearSmallView == view) {
            deselectStates();
            view.setSelected(true);
            imageView.setMeshController(new MeshControllerLinearSmall(getContext()));
        }
        if (radialExternalView == view) {
            deselectStates();
            view.setSelected(true);
            imageView.setMeshController(new MeshControllerRadialOuter(getContext()));
        }
        if (radialInnerView == view) {
            deselectStates();
            view.setSelected(true);
            imageView.setMeshController(new MeshControllerRadialInner(getContext()));
        }
        // The buttons' enabled state is recomputed after every undo or redo.
        if (undoView == view) {
            imageView.undo();
            updateUndo();
        }
        if (redoView == view) {
            imageView.redo();
            updateUndo();
        }
        if (infoButton == view) {
            onInfoClicked();
        }
    }

    protected void onInfoClicked() {

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Each size change resets the supplementary matrix to identity; only the first one also
        // resets the vertices and copies the main view's matrix. activity must be set by then,
        // which show does before adding the panel to the hierarchy.
        if (changed) {
            imageView.setSuppMatrix(new Matrix());

            if (isFirstLayout) {
                imageView.resetVertices();
                isFirstLayout = false;

                if (activity.getBitmap() != null && !activity.getBitmap().isRecycled()) {
                    imageView.setSuppMatrix(activity.getFilterViewFragment().getImageView().getDisplayMatrix());
                }
            }
        }
    }

    public void setActivity(EditActivity activity) {
        this.activity = activity;
    }

    public void setBitmap(Bitmap sourceBitmap) {
        // Null or recycled bitmaps are ignored, and the previous image stays.
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            imageView.setImageBitmap(sourceBitmap);
        }
    }

    /**
     * The activity is stored before addView so that onLayout can use it; when the activity has no
     * bitmap yet, the overlay is shown and onBitmapLoadedComplete supplies the bitmap later.
     */
    public void show(EditActivity activity) {
        setActivity(activity);
        setBitmap(activity.getBitmap());
        activity.getCenterView().addView(this);
        activity.setBackAndShareVisibility(View.GONE);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();

        if (activity.getBitmap() == null) {
            activity.showWater();
        }

        initHeaderViews(activity);
        GoogleAnalyticsUtils.getInstance(getContext()).trackScreen(getScreenTitleForTrack());

        if (activity.getBitmap() != null && !activity.getBitmap().isRecycled()) {
            // Starts with the same zoom and pan as the main image view when a bitmap is ready.
            imageView.setSuppMatrix(activity.getFilterViewFragment().getImageView().getDisplayMatrix());
        }
    }

    public void updateUndo() {
        // Undo needs more than one entry on the mesh view's undo stack; redo needs at least one.
        undoView.setEnabled(imageView.undo.size() > 1);
        redoView.setEnabled(imageView.redo.size() > 0);
    }
}
