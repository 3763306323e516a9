/*
 * A full-screen blur tool panel. show() attaches it to the activity's center view, hides back and
 * share, and loads the current bitmap into an ImageViewBlur. The radial, linear and total buttons
 * switch that view's mask type, and a press-and-hold button added to the activity header shows the
 * original. Apply runs on a worker thread: it builds an AdjustBlurAction with the view's mask,
 * applies it, records it in history, and posts the result to the main thread. isClickable blocks
 * clicks and Back until then, and the water overlay covers the wait. onCancel undoes what show()
 * and init added.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustBlurAction;
import com.torvirex.Camly.ui.edit.view.design.stickers.SvgHash;
import com.torvirex.Camly.ui.edit.view.filter.applay.IBitmapLoadListener;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

public class GaussianBlurViewFragment extends FrameLayout implements View.OnClickListener, IBitmapLoadListener {
    private View cancelView, applayView, toolbarView, radialView, linearView,totalView;
    private ImageViewBlur imageView;
    private EditActivity activity;
    private ImageView showOriginalView;

    public GaussianBlurViewFragment(Context context) {
        super(context);
        init();
    }

    public GaussianBlurViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GaussianBlurViewFragment(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The whole setup sits in one try, so a missing view leaves the panel partly wired instead of
     * failing the constructor.
     */
    private void init() {
        try {
            LayoutInflater.from(this.getContext()).inflate(R.layout.view_edit_blur, this);

            imageView = (ImageViewBlur) findViewById(R.id.blurView);
            toolbarView = this.findViewById(R.id.toolbar);
            cancelView = this.findViewById(R.id.tool_cancel);
            applayView = this.findViewById(R.id.tool_applay);
            radialView = this.findViewById(R.id.radial);
            linearView = this.findViewById(R.id.linear);
            totalView = this.findViewById(R.id.total);

            // Radial starts out as the selected mode button.
            radialView.setSelected(true);

            applayView.setOnClickListener(this);
            cancelView.setOnClickListener(this);
            radialView.setOnClickListener(this);
            linearView.setOnClickListener(this);
            totalView.setOnClickListener(this);

            Animation a = AnimationUtils.loadAnimation(this.getContext(), R.anim.up);
            toolbarView.startAnimation(a);

            // Constructors run before setActivity, so the activity is looked up from the context
            // here. The original button is only added when that lookup succeeds.
            if (activity == null) {
                if (Utils.getEditActivity(this.getContext()) instanceof EditActivity) {
                    activity = (EditActivity) Utils.getEditActivity(this.getContext());
                }
            }

            if(activity != null) {
                ViewGroup showOriginalViewParent = activity.getHeaderLayout();
                LayoutInflater.from(this.getContext()).inflate(R.layout.view_edit_original, showOriginalViewParent);
                showOriginalView = (ImageView) showOriginalViewParent.findViewById(R.id.curves_sections);
                showOriginalView.setOnTouchListener(originalTouchListener);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the original while a finger is down and restores it on up, cancel or outside.
     * Returning true keeps the gesture coming, so the later UP arrives.
     */
    private View.OnTouchListener originalTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                imageView.showOriginal(true);
            }
            if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_UP) {
                imageView.showOriginal(false);
            }
            return true;
        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back closes the panel unless an apply is in progress, and it is consumed either way.
        // Other keys return false without calling super, so children never receive them.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (isClickable) close();
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch that children leave unhandled, so views beneath the panel get none.
        return true;
    }

    @Override
    public void onClick(View v) {
        try {
            // Clicks are ignored while an apply is running. Exactly one mode button stays selected
            // after a mode click.
            if (!isClickable) return;
            if (applayView == v) {
                onApplay();
            }
            if (cancelView == v) {
                close();
            }

            if(radialView == v) {
                totalView.setSelected(false);
                linearView.setSelected(false);
                radialView.setSelected(true);

                imageView.setTypeRadial();
            }
            if(linearView == v) {
                totalView.setSelected(false);
                linearView.setSelected(true);
                radialView.setSelected(false);

                imageView.setTypeLinear();
            }
            if(totalView == v) {
                totalView.setSelected(true);
                linearView.setSelected(false);
                radialView.setSelected(false);

                imageView.setTypeTotal();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void close() {
        // The blur view's resources are recycled before the panel detaches.
        imageView.recycle();
        onCancel();
    }

    private void onApplay() {
        // Apply does nothing until the blur is loaded.
        if (!imageView.isBlurLoaded()) return;

        // This is cleared before the thread starts, so a second tap or Back during apply is
        // ignored.
        isClickable = false;

        GoogleAnalyticsUtils.getInstance(getContext()).trackScreen("android.camly.ui.edit.Blur.Apply");

        activity.showWater();
        Runnable run = new Runnable() {
            @Override
            public void run() {
                try {

                    Bitmap bitmapOrig = imageView.getBitmap();

                    AdjustBlurAction blurAction = new AdjustBlurAction();
                    blurAction.setContext(getContext());
                    // The mask is built from the same bitmap that the action then blurs.
                    blurAction.setMask(imageView.getMaskBitmap(bitmapOrig));

                    Bitmap bitmapORes = blurAction.apply(imageView.getBitmap());

                    // On a null or recycled result, the overlay is hidden and clicks re-enabled,
                    // but the panel stays open and nothing is recorded.
                    if (bitmapORes == null || bitmapORes.isRecycled()) {
                        isClickable = true;
                        onApplayEnd();
                        return;
                    }
                    activity.getHistory().addAction(blurAction);

                    final Bitmap bitmapRes = bitmapORes;

                    // The bitmap swap and view removal touch views, so they run on the main
                    // thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            isClickable = true;
                            activity.setBitmap(bitmapRes);
                            onCancel();
                            onApplayEnd();
                        }
                    });
                } catch (OutOfMemoryError e) {
                    // On OutOfMemoryError, the image loader and SVG caches are cleared and the
                    // panel stays open without a dialog.
                    onApplayEnd();
                    isClickable = true;
                    ImageLoader.getInstance().clearMemoryCache();
                    SvgHash.getInstance().getMap().clear();
                    System.gc();

                } catch (final Throwable e) {

                    // Any other error closes the panel on the main thread and shows the activity's
                    // no-space dialog with the exception.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            onApplayEnd();
                            isClickable = true;
                            e.printStackTrace();
                            close();
                            activity.showNoSpaceDialog(false, null, e);
                        }
                    });
                }
            }
        };
        Thread mThread = new Thread(run);
        mThread.start();
    }

    /**
     * Always posts to the main thread, so it can be called from the worker thread.
     */
    private void onApplayEnd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.hideWater();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * False from the start of apply until its result or error is handled.
     */
    private boolean isClickable = true;

    private void onCancel() {
        // Only detaches when the parent is a ViewGroup. The load task is cancelled and the
        // drawable dropped first.
        if (getParent() instanceof ViewGroup) {
            imageView.cancelLoadTask();
            imageView.setImageDrawable(null);
            ((ViewGroup) getParent()).removeView(this);
        }
        activity.setBackAndShareVisibility(View.VISIBLE);
        // Removes the show-original button that init added to the header.
        try {
            activity.getHeaderLayout().removeView(showOriginalView);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void setActivity(EditActivity activity) {
        this.activity = activity;
    }

    /**
     * Reads one of the nine matrix entries, such as Matrix.MSCALE_X.
     */
    private float getValue(Matrix matrix, int index) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[index];
    }

    private void setValue(Matrix matrix, int index, float value) {
        float[] values = new float[10];
        matrix.getValues(values);
        values[index] = value;
        matrix.setValues(values);
    }

    public void setBitmap(Bitmap bitmap) {
        // A null bitmap is ignored, and the current image stays.
        if(bitmap == null) return;
        imageView.setImageBitmap(bitmap);
    }

    @Override
    public void onBitmapLoadedComplete() {
        // When loading finishes, the activity's current bitmap is reloaded into the blur view.
        setBitmap(activity.getBitmap());
    }


    public void show(EditActivity editActivity) {
        try {
            // The activity is set first, because the later steps and onCancel rely on it.
            setActivity(editActivity);
            setBitmap(editActivity.getBitmap());
            editActivity.getCenterView().addView(this);
            editActivity.setBackAndShareVisibility(View.GONE);

            // Focus is requested so dispatchKeyEvent receives Back presses.
            this.setFocusable(true);
            this.setFocusableInTouchMode(true);
            this.requestFocus();

            GoogleAnalyticsUtils.getInstance(getContext()).trackScreen("android.camly.ui.edit.Blur");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
