/*
 * Shows a full-screen panel that warps the current image with a mesh, lets the user pick among
 * four mesh controllers, and supports undo and redo of the warp. Every constructor runs init(),
 * which inflates the layout and routes all tool buttons to onClick. show() must come next: it
 * supplies the EditActivity, loads its bitmap, and inserts the panel into the activity's center
 * view. Applying builds a MeshAction from the view's mesh, runs it on a worker thread and posts
 * the result back to the main looper. Cancel, the back key, and a finished or failed apply all end
 * in onCancel, which detaches the panel and its header button.
 */
package com.torvirex.Camly.ui.edit.view.rotate;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.NonNull;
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

public class MeshDistortion extends FrameLayout implements View.OnClickListener, IBitmapLoadListener {

    /**
     * Null until setActivity or show; onLayout and every button path dereference it, so show()
     * sets it before addView triggers the first layout.
     */
    protected EditActivity activity;


    private ImageViewMesh imageView;



    private View applayView;
    private View cancelView;
    private View linearSmallView,  linearBigView, radialExternalView, radialInnerView;
    private View undoView, redoView;

    private View toolbarView;

    private ImageView originalView;

    /**
     * Gates every onClick branch; onApplay clears it so a second tap cannot start another worker
     * thread while one is running.
     */
    protected boolean isClickable = true;
    private boolean isCanceled = false;

    public MeshDistortion(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public MeshDistortion(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MeshDistortion(Context context) {
        super(context);
        init();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only a back-key press closes the panel and is consumed; every other key event, and the
        // back release, returns false.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                this.close();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBitmapLoadedComplete() {
        // Reached when the activity's bitmap arrives after show() found none and raised the
        // loading indicator; the bitmap is pushed into the mesh view and the indicator hidden.
        setBitmap(activity.getBitmap());
        activity.hideWater();
    }

    @Override
    public void onClick(View v) {
        // Each comparison is independent; a controller button installs a freshly built controller
        // each tap, so no controller state carries over between selections.
        if(isClickable) {
            if (applayView == v)
                onApplay();
            if (cancelView == v)
                close();

            if (linearBigView == v)
                imageView.setMeshController(new MeshControllerLinearBig(getContext()));
            if (linearSmallView == v)
                imageView.setMeshController(new MeshControllerLinearSmall(getContext()));
            if (radialExternalView == v)
                imageView.setMeshController(new MeshControllerRadialOuter(getContext()));
            if (radialInnerView == v)
                imageView.setMeshController(new MeshControllerRadialInner(getContext()));

            // The undo and redo stacks change, so both buttons are re-evaluated right away.
            if (undoView == v) {
                imageView.undo();
                updateUndo();
            }
            if (redoView == v) {
                imageView.redo();
                updateUndo();
            }
        }
    }

    public void updateUndo()
    {
        // Undo needs at least two entries, so a stack of size 1 leaves it disabled while size 2
        // enables it; redo is enabled by a single entry.
        undoView.setEnabled(imageView.undo.size() > 1);
        redoView.setEnabled(imageView.redo.size() > 0);
    }

    private void initHeaderViews(EditActivity activity) {
        // The button is inflated into the activity's shared header layout, not this panel, so
        // onCancel must remove it explicitly through originalView.
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_mask_original, activity.getHeaderLayout());


        originalView = (ImageView) activity.getHeaderLayout().findViewById(R.id.curves_original);
        originalView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Press and hold shows the unwarped image; release, cancel or an outside touch
                // restores the warped one. Returning true keeps the rest of the gesture coming
                // here.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    imageView.showOriginal(true);

                if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL) || (event.getAction() == MotionEvent.ACTION_OUTSIDE))
                    imageView.showOriginal(false);

                return true;
            }
        });
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch that reaches the panel, so nothing under it in the center view
        // receives input while it is open.
        return true;
    }

    public void setActivity(EditActivity activity) {
        this.activity = activity;
    }

    public void setBitmap(Bitmap bitmap) {
        this.imageView.setImageBitmap(bitmap);
    }

    public void show(EditActivity activity) {
        this.setActivity(activity);
        this.setBitmap(activity.getBitmap());
        // Adding the panel can trigger onLayout, which reads activity, so setActivity has to run
        // first.
        activity.getCenterView().addView(this);
        activity.setBackAndShareVisibility(View.GONE);

        setFocusable(true);
        setFocusableInTouchMode(true);
        // Taking focus lets dispatchKeyEvent see the back key.
        requestFocus();


        // With no bitmap yet, the loading indicator stays up until onBitmapLoadedComplete hides
        // it.
        if (activity.getBitmap() == null) {
            activity.showWater();
        }

        initHeaderViews(activity);
    }



    protected void close() {
        onCancel();
    }

    @NonNull
    protected Action getAdjustAction() {
        MeshAction adjust = new MeshAction();
        adjust.setMesh01(this.imageView.getMesh01());
        return adjust;
    }

    protected void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_distortion_mesh, this);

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

        applayView.setOnClickListener(this);
        cancelView.setOnClickListener(this);

        linearBigView.setOnClickListener(this);
        linearSmallView.setOnClickListener(this);
        radialInnerView.setOnClickListener(this);
        radialExternalView.setOnClickListener(this);
        redoView.setOnClickListener(this);
        undoView.setOnClickListener(this);

        // The toolbar slides in on construction, before the panel is shown.
        this.toolbarView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.up));

        // Starts with the linear-big controller; updateUndo then sets the initial enabled state of
        // both history buttons.
        imageView.setMeshController(new MeshControllerLinearBig(this.getContext()));
        imageView.setUndoListener(this);
        updateUndo();
    }



    protected void onApplay() {
        // Clicks are disabled and the loading indicator shown before the worker starts, and each
        // completion path below re-enables or closes.
        isClickable = false;
        activity.showWater();

        Runnable run = new Runnable() {
            @Override
            public void run() {
                try {
                    activity.clearFingerMaskCache();

                    Action adjustAction = getAdjustAction();

                    // apply runs on the worker thread, so warping a large bitmap does not block
                    // the UI.
                    final Bitmap bitmap = adjustAction.apply(imageView.getBitmap());

                    // The action enters history only when apply returns a usable bitmap; a null or
                    // recycled result leaves the activity bitmap untouched and turns clicks back on.
                    if(bitmap != null && !bitmap.isRecycled()) {
                        activity.getHistory().addAction(adjustAction);
                        // Activity and view updates go through the main looper because the worker
                        // thread must not touch the UI.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {

                                activity.setBitmap(bitmap);

                                activity.hideWater();
                                close();
                            }
                        });
                    } else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                isClickable = true;
                                activity.hideWater();
                            }
                        });
                    }
                } catch (final Throwable e) {
                    // Any Throwable, OutOfMemoryError included, closes the panel with nothing
                    // added to history and the activity bitmap unchanged.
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
        new Thread(run).start();
    }

    protected void onCancel() {
        // Detaching only happens while attached, so removeView is not called on a missing parent.
        isCanceled = true;
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }

        activity.setBackAndShareVisibility(View.VISIBLE);
        activity.hideWater();
        // Removes the header button added by initHeaderViews.
        activity.getHeaderLayout().removeView(originalView);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // On a size change the activity's current bitmap is reloaded; a null or recycled one is
        // skipped and the view keeps what it has.
        if (changed) {
            Bitmap bitmap = activity.getBitmap();

            if (bitmap != null && !bitmap.isRecycled()) {
                setBitmap(bitmap);
            }
        }
    }
}
