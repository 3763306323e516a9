/*
 * Hosts a full-screen mesh-warp editor on top of the edit activity, where the user deforms an
 * image with tools, animates the warp, exports it as a video and commits it to the activity's
 * history. init inflates the layout, routes every button to the single onClick dispatcher and
 * picks the starting tool. show attaches the panel to the activity and copies the main image
 * view's display matrix into the mesh view. Tool buttons swap the ImageViewMesh controller,
 * handing it the mesh view's anchors, path list or freeze mask. Apply runs a MeshAction on a
 * worker thread and returns its result on the main thread, while cancel, back and a successful
 * apply all end in onCancel. activity must be set, through show or setActivity, before layout or
 * clicks, because those paths dereference it.
 */
package com.torvirex.Camly.ui.edit.view.design.mesh_movie;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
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
import android.widget.Toast;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.Action;
import com.torvirex.Camly.ui.edit.actions_history.actions.MeshAction;
import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.activity.share.VideoShareHelper;
import com.torvirex.Camly.ui.edit.view.design.MeshControllerAnchorCreate;
import com.torvirex.Camly.ui.edit.view.design.MeshControllerMaskDraw;
import com.torvirex.Camly.ui.edit.view.design.MeshControllerMaskErase;
import com.torvirex.Camly.ui.edit.view.design.MeshControllerRadialInner;
import com.torvirex.Camly.ui.edit.view.design.MeshControllerRadialOuter;
import com.torvirex.Camly.ui.edit.view.design.MeshControllerStabilify;
import com.torvirex.Camly.ui.edit.view.design.mesh_movie.triangulation.MashApplier;
import com.torvirex.Camly.ui.edit.view.design.mesh_movie.triangulation.MashApplierThread;
import com.torvirex.Camly.ui.edit.view.design.mesh_movie.triangulation.MeshControllerObjectRemove;
import com.torvirex.Camly.ui.edit.view.design.mesh_movie.triangulation.MeshControllerPathWithAnchors;
import com.torvirex.Camly.ui.edit.view.filter.applay.IBitmapLoadListener;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Implements OnClickListener so that one dispatcher serves every button. Implements
 * IBitmapLoadListener so the activity can push its bitmap in once loading finishes.
 */
public class MeshDistortionMoovie extends FrameLayout implements View.OnClickListener, IBitmapLoadListener {
    /**
     * Gate checked first in onClick. onApplay clears it while the worker thread runs.
     */
    protected boolean isClickable = true;
    /**
     * Toggle that switches freeze-mask and anchor drawing together.
     */
    protected View freezMaskVisibleView;

    private ImageViewMesh imageView;
    private View undoView;
    private View redoView;
    private View cancelView;
    private View applayView;
    private View infoButton;
    private View toolbarView;
    private ImageView originalView;

    private View playAnimationBlendButton;
    private View playAnimationReverseButton;
    private View playAnimationRestartButton;

    private View playAnimationSpeed1;
    private View playAnimationSpeed2;
    private View playAnimationSpeed3;

    private View saveToVideoButton;
    /**
     * Non-null only while an export runs. The listener's onEnd clears it, and onClick starts no
     * new export until then, so only one export runs at a time.
     */
    private VideoGeneratorForMeshMovie videoGenerator = null;

    protected View freezView;
    protected View unfreezView;
    protected View anchorCreateView;
    protected View anchorRemoveView;
    protected View pathView;
    protected View radialInnerView;
    protected View radialExternalView;
    protected View linearBigView;
    protected View linearSmallView;
    protected View stabilifyView;
    protected View pathCountTypeView;

    protected EditActivity activity;

    /**
     * Set by onCancel and read by the apply callback, so a result that arrives after the panel
     * closed is dropped.
     */
    private boolean isCanceled = false;
    /**
     * Lets onLayout reset vertices and copy the display matrix only on the first changed layout.
     */
    private boolean isFirstLayout = true;

    /**
     * All three constructors run init, so the layout and listeners exist however the view is
     * created. activity stays null until show or setActivity.
     */
    public MeshDistortionMoovie(Context context) {
        super(context);
        init();
    }

    public MeshDistortionMoovie(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MeshDistortionMoovie(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The listener ties the export lifecycle to the activity. onStart shows the water overlay and
     * onEnd hides it. onSuccess shares the temp file, and onFail shows a toast.
     */
    private VideoGeneratorForMeshMovie createVideoGeneratorForMeshMovie() {
        return new VideoGeneratorForMeshMovie(new VideoGeneratorForMeshMovie.Listener() {
            @Override
            public void onStart() {
                activity.showWater();
            }

            @Override
            public void onSuccess(File tmpFile) {
                // The mesh view's current bitmap is sent along with the video path.
                VideoShareHelper videoShareHelper = new VideoShareHelper(tmpFile.getPath(), imageView.getBitmap(), activity);
                videoShareHelper.share();
            }

            @Override
            public void onFail() {
                Toast.makeText(getContext(), "Save Error", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onEnd() {
                activity.hideWater();
                // Clearing the reference lets the save button start a new export.
                videoGenerator = null;
            }

            @Override
            public void onProgress(int progress, long total) {
                // Progress is only logged and no UI shows it.
                Log.e("Video Generate", "progress " + progress + " from " + total);
            }
        });
    }

    /**
     * Leaves the given button untouched so the caller can still read its old selected state and
     * choose between stop and start.
     */
    private void deselectPalyButtonsExceptOne(View button) {
        if (playAnimationBlendButton != button) playAnimationBlendButton.setSelected(false);
        if (playAnimationReverseButton != button) playAnimationReverseButton.setSelected(false);
        if (playAnimationRestartButton != button) playAnimationRestartButton.setSelected(false);
    }

    /**
     * Clears the highlight of every tool that owns the mesh controller. The triangulation, info,
     * mask-visibility, play and speed buttons keep their own state.
     */
    private void deselectStates(){
        linearBigView.setSelected(false);
        linearSmallView.setSelected(false);
        pathView.setSelected(false);
        radialExternalView.setSelected(false);
        radialInnerView.setSelected(false);
        stabilifyView.setSelected(false);
        freezView.setSelected(false);
        unfreezView.setSelected(false);
        anchorCreateView.setSelected(false);
        anchorRemoveView.setSelected(false);
    }

    /**
     * Adds a compare button to the activity header. Holding it shows the original image, and up,
     * cancel or outside shows the edit again. onCancel removes it.
     */
    private void initHeaderViews(EditActivity editActivity) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_mask_original, editActivity.getHeaderLayout());
        originalView = (ImageView) editActivity.getHeaderLayout().findViewById(R.id.curves_original);
        originalView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    imageView.showOriginal(true);
                }
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    imageView.showOriginal(false);
                }
                // Consuming ACTION_DOWN is what makes the later UP or CANCEL of the same gesture
                // reach this listener.
                return true;
            }
        });
    }

    /**
     * Every exit path (cancel button, back key, finished apply) goes through here, so a subclass
     * can override the way the panel leaves.
     */
    protected void close() {
        onCancel();
    }

    /**
     * Back is handled on key down only. Other keys return false without calling super, so child
     * views get no key events through this panel.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            close();
            return true;
        }
        return false;
    }

    /**
     * Packs the mesh view's current mesh into a MeshAction. The same object is applied to the
     * bitmap and then stored in history.
     */
    protected Action getAdjustAction() {
        MeshAction action = new MeshAction();
        action.setMesh01(imageView.getMesh01());
        return action;
    }

    /**
     * Used as the analytics screen name. onApplay appends ".Apply" to it.
     */
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.Mesh";
    }

    /**
     * Steps run in order: inflate, look up views, attach listeners, animate the toolbar, register
     * with the mesh view, then pick the default tools.
     */
    protected void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_distortion_mesh_moview, this);

        imageView = (ImageViewMesh) findViewById(R.id.gl_surface_view);

        toolbarView = findViewById(R.id.toolbar);
        cancelView = findViewById(R.id.tool_cancel);
        applayView = findViewById(R.id.tool_applay);
        linearBigView = findViewById(R.id.linearBig);
        linearSmallView = findViewById(R.id.linearSmall);
        pathView = findViewById(R.id.pathView);
        pathCountTypeView = findViewById(R.id.pathRemoveView);
        radialInnerView = findViewById(R.id.circleBig);
        stabilifyView = findViewById(R.id.stabilifyView);
        freezView = findViewById(R.id.freezView);
        unfreezView = findViewById(R.id.unfreezView);
        anchorCreateView = findViewById(R.id.anchorCreateView);
        anchorRemoveView = findViewById(R.id.anchorRemoveView);
        freezMaskVisibleView = findViewById(R.id.freezMaskVisibleView);
        radialExternalView = findViewById(R.id.circleSmall);
        undoView = findViewById(R.id.clearDistortion);
        redoView = findViewById(R.id.redoDistortion);
        infoButton = findViewById(R.id.infoButton);

        playAnimationBlendButton = findViewById(R.id.playAnimationBlend);
        playAnimationReverseButton = findViewById(R.id.playAnimationReverse);
        playAnimationRestartButton = findViewById(R.id.playAnimationRestart);

        playAnimationSpeed1 = findViewById(R.id.playAnimationSpeed1);
        playAnimationSpeed2 = findViewById(R.id.playAnimationSpeed2);
        playAnimationSpeed3 = findViewById(R.id.playAnimationSpeed3);
        saveToVideoButton = findViewById(R.id.saveToVideoButton);

        applayView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        linearBigView.setOnClickListener(this);
        linearSmallView.setOnClickListener(this);
        pathView.setOnClickListener(this);
        pathCountTypeView.setOnClickListener(this);
        radialInnerView.setOnClickListener(this);
        stabilifyView.setOnClickListener(this);
        freezView.setOnClickListener(this);
        unfreezView.setOnClickListener(this);
        anchorCreateView.setOnClickListener(this);
        anchorRemoveView.setOnClickListener(this);
        freezMaskVisibleView.setOnClickListener(this);
        radialExternalView.setOnClickListener(this);
        redoView.setOnClickListener(this);
        undoView.setOnClickListener(this);
        infoButton.setOnClickListener(this);

        playAnimationBlendButton.setOnClickListener(this);
        playAnimationReverseButton.setOnClickListener(this);
        playAnimationRestartButton.setOnClickListener(this);

        playAnimationSpeed1.setOnClickListener(this);
        playAnimationSpeed2.setOnClickListener(this);
        playAnimationSpeed3.setOnClickListener(this);

        saveToVideoButton.setOnClickListener(this);

        // Slides the toolbar in with the up animation each time the panel is built.
        toolbarView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.up));

        // Hands this panel to the mesh view. updateUndo then matches the undo and redo buttons to
        // the current stacks.
        imageView.setUndoListener(this);
        updateUndo();

        // The linear-big highlight is cleared again by the pathView click below, which leaves the
        // path tool active. The mask-visibility toggle starts highlighted, but the mesh view's
        // show flags change only when it is clicked.
        linearBigView.setSelected(true);
        freezMaskVisibleView.setSelected(true);

        pathView.performClick();
        // Advances the triangulation algorithm once and sets the button icon. If the mesh view has
        // no bitmap yet, no paths are recomputed.
        pathCountTypeView.performClick();

        // Long press makes every tool in the scroller visible
        pathCountTypeView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // scrollerID is assumed to be a ViewGroup, and each of its direct children is
                // shown.
                ViewGroup viewGroup = (ViewGroup) findViewById(R.id.scrollerID);
                for (int i=0; i<viewGroup.getChildCount(); i++) {
                    View view = viewGroup.getChildAt(i);
                    view.setVisibility(VISIBLE);
                }

                return true;
            }
        });
    }

    /**
     * Shows the overlay, logs the apply and builds and runs the action off the main thread. Every
     * outcome posts back to the main looper, because history, bitmap and view changes belong on
     * the UI thread.
     */
    protected void onApplay() {
        // Blocks every button, cancel included, while the background apply runs. Only the failure
        // paths set it back, because success closes the view.
        isClickable = false;
        activity.showWater();

        GoogleAnalyticsUtils.getInstance(getContext()).trackScreen(getScreenTitleForTrack() + ".Apply");

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.clearFingerMaskCache();

                    final Action action = getAdjustAction();
                    // The possibly heavy apply runs on the worker thread against the mesh view's
                    // bitmap.
                    final Bitmap bitmap = action.apply(imageView.getBitmap());

                    // The action goes into history only after the result bitmap is checked.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Back may have closed the editor while apply ran.
                                if (isCanceled) return;
                                activity.getHistory().addAction(action);
                                activity.setBitmap(bitmap);
                                activity.hideWater();
                                // close runs onCancel, which detaches the panel and passes the
                                // display matrix back to the main image view.
                                close();
                            }
                        });
                    } else {
                        // A null or recycled result re-enables the buttons and keeps the panel
                        // open, with no history entry.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                isClickable = true;
                                activity.hideWater();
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
                            close();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Called once the activity's bitmap is ready. It loads that bitmap into the mesh view and
     * hides the overlay that show raised when no bitmap was present.
     */
    @Override
    public void onBitmapLoadedComplete() {
        setBitmap(activity.getBitmap());
        activity.hideWater();
    }

    /**
     * Calls MashApplierThread.execute with true and a callback that returns null, marks the panel
     * canceled and detaches it. It then restores back and share, hides the overlay, removes the
     * header button and, if the activity bitmap is usable, copies the mesh view's display matrix
     * to the main image view.
     */
    protected void onCancel() {
        MashApplierThread.INSTANCE.execute(true, new Function1<AtomicBoolean, Unit>() {
            @Override
            public Unit invoke(AtomicBoolean atomicBoolean) {
                return null;
            }
        });
        // Set before the main-thread work below, so an apply callback posted later sees the panel
        // as closed.
        isCanceled = true;

        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        activity.setBackAndShareVisibility(View.VISIBLE);
        activity.hideWater();
        activity.getHeaderLayout().removeView(originalView);

        if (activity.getBitmap() != null && !activity.getBitmap().isRecycled()) {
            activity.getFilterViewFragment().getImageView().setSuppMatrix(imageView.getDisplayMatrix());
        }
    }

    /**
     * The branches are separate ifs, not else-ifs. Each button matches one field, so one branch
     * runs per click. Nothing runs while isClickable is false.
     */
    @Override
    public void onClick(View v) {
        if (!isClickable) {
            return;
        }

        if (applayView == v) {
            onApplay();
        }
        if (cancelView == v) {
            close();
        }

        if (linearBigView == v) {
            deselectStates();
            v.setSelected(true);
            // Both linear tools get the same 0.25f argument and the mesh view's anchors. Only the
            // controller class differs.
            imageView.setMeshController(new MeshControllerLinearBigWithAnchors(
                    getContext(),
                    0.25f,
                    imageView.getAnchors()));
        }

        if (linearSmallView == v) {
            deselectStates();
            v.setSelected(true);
            imageView.setMeshController(new MeshControllerLinearSmallWithAnchors(
                    getContext(),
                    0.25f,
                    imageView.getAnchors()));
        }

        if (pathView == v) {
            deselectStates();
            v.setSelected(true);
            // The path tool receives both the anchors and the path point list, as do the
            // anchor-create and object-remove tools below.
            imageView.setMeshController(new MeshControllerPathWithAnchors(
                    getContext(),
                    imageView.getAnchors(),
                    imageView.getPathsPointsList()));
        }

        // Cycles the triangulation algorithm. Icons are set only for values 0, 1 and 2, so any
        // other value keeps the previous icon.
        if (pathCountTypeView == v) {
            MashApplier.Companion.incTriangulationAlgorithm();

            if (MashApplier.Companion.getTriangulationAlgorithm() == 0) {
                ((ImageView)pathCountTypeView).setImageResource(R.drawable.style_bg_1_big);
            }
            if (MashApplier.Companion.getTriangulationAlgorithm() == 1) {
                ((ImageView)pathCountTypeView).setImageResource(R.drawable.style_bg_2_big);
            }
            if (MashApplier.Companion.getTriangulationAlgorithm() == 2) {
                ((ImageView)pathCountTypeView).setImageResource(R.drawable.style_bg_3_big);
            }

            if (imageView.getBitmap() != null) {
                // Recomputes the vertices right away with the new algorithm. It passes the vertex
                // buffer, 101 * 101 (10201), the bitmap size as a Point, the image matrix, anchors
                // and paths, then asks for a redraw.
                MashApplierThread.INSTANCE.applyPaths(
                        imageView.getmVertsLink(),
                        101 * 101,
                        new Point(imageView.getBitmap().getWidth(), imageView.getBitmap().getHeight()),
                        imageView.getImageMatrix(),
                        imageView.getAnchors(),
                        imageView.getPathsPointsList()
                );

                MashApplierThread.INSTANCE.invalidateView(imageView);
            }
        }

        if (radialExternalView == v) {
            deselectStates();
            v.setSelected(true);
            imageView.setMeshController(new MeshControllerRadialOuter(getContext()));
        }

        if (radialInnerView == v) {
            deselectStates();
            v.setSelected(true);
            imageView.setMeshController(new MeshControllerRadialInner(getContext()));
        }

        if (stabilifyView == v) {
            deselectStates();
            v.setSelected(true);
            imageView.setMeshController(new MeshControllerStabilify(getContext()));
        }

        if (freezView == v) {
            deselectStates();
            v.setSelected(true);
            imageView.setMeshController(new MeshControllerMaskDraw(getContext(), imageView.getFreezMask()));
        }

        if (unfreezView == v) {
            deselectStates();
            v.setSelected(true);
            imageView.setMeshController(new MeshControllerMaskErase(getContext(), imageView.getFreezMask()));
        }

        if (anchorCreateView == v) {
            deselectStates();
            v.setSelected(true);
            imageView.setMeshController(new MeshControllerAnchorCreate(
                    getContext(),
                    imageView.getAnchors(),
                    imageView.getPathsPointsList()));
        }

        if (anchorRemoveView == v) {
            deselectStates();
            v.setSelected(true);
            imageView.setMeshController(new MeshControllerObjectRemove(
                    getContext(),
                    imageView.getAnchors(),
                    imageView.getPathsPointsList()));
        }

        // One toggle drives both the freeze mask and the anchor overlay, so they are always shown
        // or hidden together. invalidate redraws the result.
        if (freezMaskVisibleView == v) {
            freezMaskVisibleView.setSelected(!freezMaskVisibleView.isSelected());
            imageView.setFreezMaskShow(freezMaskVisibleView.isSelected());
            imageView.setAnchorsShow(freezMaskVisibleView.isSelected());
            imageView.invalidate();
        }

        // After undo or redo the buttons are enabled again from the new stack sizes.
        if (undoView == v) {
            imageView.undo();
            updateUndo();
        }

        if (redoView == v) {
            imageView.redo();
            updateUndo();
        }

        if (infoButton == v) {
            onInfoClicked();
        }

        // The state before the toggle decides the action. A selected button stops the animation
        // and an unselected one starts it, then the flag flips. Example: blend is playing and
        // reverse is tapped, so blend is deselected, reverse was unselected, a reverse animation
        // starts and reverse becomes selected.
        if (playAnimationBlendButton == v) {
            deselectPalyButtonsExceptOne(playAnimationBlendButton);

            if (playAnimationBlendButton.isSelected()) {
                imageView.stopAnimatePath();
            } else {
                imageView.animatePaths(ImageViewMesh.AnimationType.blend, imageView.getAnimationDuration());
            }
            playAnimationBlendButton.setSelected(!playAnimationBlendButton.isSelected());
        }

        if (playAnimationReverseButton == v) {
            deselectPalyButtonsExceptOne(playAnimationReverseButton);

            // Uses the same toggle pattern as blend, with the reverse animation type.
            if (playAnimationReverseButton.isSelected()) {
                imageView.stopAnimatePath();
            } else {
                imageView.animatePaths(ImageViewMesh.AnimationType.reverse, imageView.getAnimationDuration());
            }


            playAnimationReverseButton.setSelected(!playAnimationReverseButton.isSelected());
        }

        if (playAnimationRestartButton == v) {
            deselectPalyButtonsExceptOne(playAnimationRestartButton);

            // Uses the same toggle pattern, with the restart animation type.
            if (playAnimationRestartButton.isSelected()) {
                imageView.stopAnimatePath();
            } else {
                imageView.animatePaths(ImageViewMesh.AnimationType.restart, imageView.getAnimationDuration());
            }

            playAnimationRestartButton.setSelected(!playAnimationRestartButton.isSelected());
        }

        // Exactly one speed button stays highlighted. The three buttons set the mesh view's
        // duration to 1000, 2500 or 5000.
        if (playAnimationSpeed1 == v || playAnimationSpeed2 == v || playAnimationSpeed3 == v) {
            playAnimationSpeed1.setSelected(false);
            playAnimationSpeed2.setSelected(false);
            playAnimationSpeed3.setSelected(false);
            v.setSelected(true);

            if (playAnimationSpeed1 == v) imageView.setAnimationDuration(1000);
            if (playAnimationSpeed2 == v) imageView.setAnimationDuration(2500);
            if (playAnimationSpeed3 == v) imageView.setAnimationDuration(5000);

            // Restart the running animation so the new duration takes effect
            View[] playAnimationButtons = new View[] {playAnimationBlendButton, playAnimationReverseButton, playAnimationRestartButton};
            for (View playButton : playAnimationButtons) {
                if (playButton.isSelected()) {
                    // Each performClick re-enters onClick. The first one sees the button selected,
                    // so it stops and deselects. The second sees it unselected, so it starts again
                    // with the new getAnimationDuration() and reselects it.
                    playButton.performClick();
                    playButton.performClick();
                }
            }
        }

        // Taps are ignored while videoGenerator is non-null, meaning an export is still running.
        if (saveToVideoButton == v) {
            if (videoGenerator == null) {
                videoGenerator = createVideoGeneratorForMeshMovie();
                videoGenerator.startGenerate(imageView);
            }
        }
    }

    /**
     * Does nothing here. Being protected, it can be overridden.
     */
    protected void onInfoClicked() {

    }

    /**
     * On every changed layout the supplementary matrix is reset to identity. Only the first one
     * also resets the vertices and, with a usable activity bitmap, copies the main view's display
     * matrix. show sets activity before addView, so activity is set by this point.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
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

    /**
     * Consumes every touch that reaches the panel, so taps do not fall through to views under it
     * in the center view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    public void setActivity(EditActivity activity) {
        this.activity = activity;
    }

    /**
     * A null or recycled bitmap is ignored, and the mesh view keeps its previous image.
     */
    public void setBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * activity is set before addView so that onLayout and listeners can use it. Focus is requested
     * so the back key reaches dispatchKeyEvent. With no bitmap yet, the overlay stays up until
     * onBitmapLoadedComplete.
     */
    public void show(EditActivity editActivity) {
        setActivity(editActivity);
        setBitmap(editActivity.getBitmap());
        editActivity.getCenterView().addView(this);
        editActivity.setBackAndShareVisibility(View.GONE);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        if (editActivity.getBitmap() == null) {
            editActivity.showWater();
        }
        initHeaderViews(editActivity);
        GoogleAnalyticsUtils.getInstance(getContext()).trackScreen(getScreenTitleForTrack());
        if (editActivity.getBitmap() != null && !editActivity.getBitmap().isRecycled()) {
            imageView.setSuppMatrix(editActivity.getFilterViewFragment().getImageView().getDisplayMatrix());
        }
    }

    /**
     * Undo needs at least two entries and redo at least one. Example: undo size 1 and redo size 0
     * leave both buttons disabled.
     */
    public void updateUndo() {
        undoView.setEnabled(imageView.undo.size() > 1);
        redoView.setEnabled(imageView.redo.size() > 0);
    }
}
