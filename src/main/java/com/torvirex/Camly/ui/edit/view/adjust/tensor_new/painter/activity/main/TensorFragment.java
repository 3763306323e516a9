/*
 * Hosts a DrawPresenter-driven editor as a full-screen overlay over an EditActivity's image, then
 * either commits or discards the result. show attaches it to the activity's center view and gives
 * the presenter the current bitmap; if none is loaded yet, it waits for onBitmapLoadedComplete.
 * Applying runs on a new thread that saves a TensorAction and renders the filtered bitmap. Unless
 * the fragment is cancelled meanwhile, that thread records the action in history and posts the
 * bitmap back to the activity before closing. Cancel and a finished apply both end in onCancel,
 * which detaches the view and restores the activity's header controls.
 */
package com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.activity.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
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

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.TensorAction;
import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.utils.SD;
import com.torvirex.Camly.ui.edit.view.design.stickers.SvgHash;
import com.torvirex.Camly.ui.edit.view.filter.applay.IBitmapLoadListener;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;

public class TensorFragment extends FrameLayout implements
        IBitmapLoadListener,
        View.OnClickListener {

    private EditActivity activity;
    private DrawPresenter drawPresenter;

    private View cancelView;
    private View applayView;
    private View toolbarView;


    /**
     * Volatile because the apply worker thread reads it after the main thread sets it in onCancel.
     * Once it is true, a finishing apply drops its result.
     */
    private volatile boolean isCanceled = false;


    public TensorFragment(Context context) {
        super(context);
        init();
    }

    public TensorFragment(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TensorFragment(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public TensorFragment(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Every constructor ends here. The inflated layout must contain views with ids toolbar,
     * tool_cancel and tool_applay.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_tensor_activity_main, this, true);
        // Empties the photos directory through SD each time the view is built.
        SD.clearDir("photos", getContext());

        drawPresenter = new DrawPresenter(this);

        toolbarView = this.findViewById(R.id.toolbar);
        cancelView = this.findViewById(R.id.tool_cancel);
        applayView = this.findViewById(R.id.tool_applay);


        cancelView.setOnClickListener(this);
        applayView.setOnClickListener(this);

        toolbarView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.up));
    }

    /**
     * A null or recycled bitmap is ignored, so the presenter is neither shown nor given an image.
     */
    private void setBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            drawPresenter.show();
            drawPresenter.onImageOpen(bitmap);
        }
    }

    public void applayStandart() {
        GoogleAnalyticsUtils.getInstance(getContext()).trackScreen(getScreenTitleForTrack() + ".Apply");
        activity.showWater();
        // Blocks further toolbar clicks until the worker either closes the view or restores the
        // flag on failure.
        isClickable = false;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    isClickable = false;


                    // The action captures the current brush parameters and saves them. After a
                    // successful save it drops its reference to them. An IOException is only
                    // printed, and the apply goes on with the unsaved action.
                    TensorAction action = new TensorAction(drawPresenter.getDiffusionProcess().getBrashParams());
                    action.setIcon("drawable://2131230991");
                    action.setTitle(getResources().getString(R.string.filters_tensor_paint_button));
                    action.setContext(getContext());
                    try {
                        action.save();
                        action.setBrashParams(null);
                    } catch (IOException e) {

                        e.printStackTrace();
                    }
                    // Rendering happens on this worker thread. The cancel check comes after it, so
                    // a close during rendering leaves history untouched.
                    final Bitmap bitmap = drawPresenter.getGlImageView().getGpuImage().getBitmapWithFilterApplied();
                    if (isCanceled) {
                        return;
                    }
                    if (bitmap != null && !bitmap.isRecycled()) {
                        // The action reaches history only when a usable bitmap was produced; the
                        // activity is then updated on the main thread.
                        activity.getHistory().addAction(action);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                activity.setBitmap(bitmap);
                                activity.hideWater();
                                close();
                            }
                        });
                    } else {
                        isClickable = true;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                activity.hideWater();
                            }
                        });
                    }
                } catch (OutOfMemoryError e) {
                    // On OutOfMemoryError, clicks are re-enabled, showWater is undone on the main
                    // thread, the image loader's memory cache and the SvgHash map are cleared, and
                    // a garbage collection is requested.
                    isClickable = true;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            activity.hideWater();
                        }
                    });
                    ImageLoader.getInstance().clearMemoryCache();
                    SvgHash.getInstance().getMap().clear();
                    System.gc();
                }
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();

    }

    /**
     * Always returns true; nothing here requests permissions.
     */
    public boolean checkPermissions() {
        return true;
    }

    /**
     * Both a finished apply and the cancel button end here, so all teardown goes through onCancel.
     */
    protected void close() {
        onCancel();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Back is handled on key down only. Every other key event returns false without reaching
        // super.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            close();
            return true;
        }
        return false;
    }

    /**
     * The cast is unchecked and its type comes from the caller's target, so a wrong type fails
     * with ClassCastException at the assignment.
     */
    public <T> T findView(int id) {
        return (T) findViewById(id);
    }

    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.DiffusionTensor";
    }

    protected void onApplay() {
        applayStandart();
    }

    @Override
    public void onBitmapLoadedComplete() {
        // Requires show to have set activity first. This is the path that delivers the bitmap when
        // show found none.
        setBitmap(activity.getBitmap());
        this.activity.hideWater();
    }

    protected void onCancel() {
        isClickable = false;
        // Set before teardown so that a running apply worker discards its result. The view is
        // detached only when its parent is a ViewGroup.
        isCanceled = true;
        if (getParent() instanceof ViewGroup) {
            drawPresenter.hide();
            ((ViewGroup) getParent()).removeView(this);
        }
        activity.setBackAndShareVisibility(View.VISIBLE);
        this.activity.hideWater();
        // Any failure in finding or hiding the logo is printed and ignored.
        try {
            activity.getHeaderLayout().findViewById(R.id.logo).setVisibility(View.GONE);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Guards onClick. It is set false while applying or closing, and set back to true only when an
     * apply fails.
     */
    protected boolean isClickable = true;

    @Override
    public void onClick(View view) {

        if (!isClickable)
            return;


        if (applayView == view) {
            onApplay();
        }
        if (cancelView == view) {
            close();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {

    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch so that touches do not fall through to views beneath the overlay.
        return true;
    }


    /**
     * Must be called before anything else uses activity. When the activity has no bitmap yet, this
     * calls showWater, and the image arrives later through onBitmapLoadedComplete.
     */
    public void show(EditActivity activity) {

        this.activity = activity;
        setBitmap(this.activity.getBitmap());
        this.activity.getCenterView().addView(this);
        this.activity.setBackAndShareVisibility(View.GONE);
        // Focus is requested so that this view receives the Back key in dispatchKeyEvent.
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.requestFocus();
        if (this.activity.getBitmap() == null) {
            this.activity.showWater();
        }
    }
}
