/*
 * Straighten panel laid over the edit activity: show() attaches it to the center view, loads the
 * current bitmap, hides back and share, and adds a grid toggle to the header. The seek bar and the
 * percent scroller each map a 0..1 position to a tilt between -MAX_ANGLE and +MAX_ANGLE degrees
 * and pass it to the rotating image view. Apply inverts the view's rotation matrix, runs it
 * through a BitmapTransformAction recorded in history, and hands the result to the activity.
 * Cancel, back and a successful apply all end in onCancel, which detaches the panel and restores
 * the header. setActivity or show must run before any click or load callback, since those use the
 * activity.
 */
package com.torvirex.Camly.ui.edit.view.design;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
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
import com.torvirex.Camly.ui.edit.actions_history.actions.BitmapTransformAction;
import com.torvirex.Camly.ui.edit.view.design.stickers.SvgHash;
import com.torvirex.Camly.ui.edit.view.filter.applay.IBitmapLoadListener;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.view.GreedViewPainter;
import com.torvirex.Camly.utils.view.PercentScroller;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class RotateViewFragment extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, PercentScroller.Listener, IBitmapLoadListener {

    /**
     * Largest tilt in degrees either way; the two ends of either control map to -MAX_ANGLE and
     * +MAX_ANGLE.
     */
    public static final int MAX_ANGLE = 25;

    private ImageViewRotate imageView;
    private View toolbarView;
    private View cancelView;
    private View applayView;
    private SeekBar seekBar;
    private PercentScroller percentScroller;
    private ImageView gridView;

    private EditActivity activity;

    /**
     * Cleared while apply runs and set again only on a null bitmap or a failure, so after a
     * successful apply further clicks are ignored.
     */
    private boolean isClickable = true;

    private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .build();

    public RotateViewFragment(Context context) {
        super(context);
        init();
    }

    public RotateViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RotateViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void close() {
        onCancel();
    }

    /**
     * Reads one entry of the 3x3 matrix by its index in the flattened array (0..8).
     */
    private float getValue(Matrix matrix, int valueIndex) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[valueIndex];
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_rotate, this);

        imageView = findViewById(R.id.cropView);
        toolbarView = findViewById(R.id.toolbar);
        cancelView = findViewById(R.id.tool_cancel);
        applayView = findViewById(R.id.tool_applay);
        seekBar = findViewById(R.id.seekBar);
        percentScroller = findViewById(R.id.percentScroller);
        percentScroller.setCountItems(10);
        percentScroller.setMultiplyIndex(5);

        // Both controls start at their midpoint, which maps to zero tilt: (0.5 * 2 - 1) * 25 = 0.
        seekBar.setProgress(seekBar.getMax() / 2);

        applayView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        toolbarView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.up));

        seekBar.setOnSeekBarChangeListener(this);

        percentScroller.setPercent(0.5);
        percentScroller.setListener(this);

        imageView.setRotationChangeListener(this);

        // Toggles the grid painter's section count once at startup; each tap on the header
        // switcher toggles it again.
        imageView.getGreedView().switchSectionsCount();
    }

    /**
     * The switcher goes into the activity's header rather than this panel, so onCancel must remove
     * it from there.
     */
    private void initGridSwitcher(EditActivity activity) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_distortion_grid, activity.getHeaderLayout());
        gridView = activity.getHeaderLayout().findViewById(R.id.grid_switcher);
        gridView.setOnClickListener(this);
    }

    private void onApplay() {
        isClickable = false;
        GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.Straighten.Apply");
        try {
            activity.clearFingerMaskCache();
            Bitmap srcBitmap = imageView.getBitmap();
            if (srcBitmap == null) {
                isClickable = true;
                return;
            }
            // Get user matrix.
            Matrix userMatrix = imageView.getRotateMatrix(srcBitmap.getWidth(), srcBitmap.getHeight());
            // The clip rectangle spans the whole source bitmap from its origin.
            RectF clipRect = new RectF(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());
            Matrix matrix = new Matrix();
            // invert fills matrix only when userMatrix is invertible; otherwise matrix stays the
            // identity it was created as.
            userMatrix.invert(matrix);
            BitmapTransformAction action = new BitmapTransformAction();
            action.setMatrix(matrix, clipRect);
            // The action is applied here and then added to history, so the history entry carries
            // the same matrix and clip rectangle.
            Bitmap result = action.apply(srcBitmap);
            // Add action to history.
            activity.getHistory().addAction(action);
            // Result.
            activity.setBitmap(result);

            onCancel();
        } catch (Throwable e) {
            isClickable = true;

            ImageLoader.getInstance().clearMemoryCache();
            SvgHash.getInstance().getMap().clear();
            System.gc();
        }
    }

    /**
     * Clearing the drawable before removal drops this view's reference to the bitmap; the header
     * and back/share restore runs even if the panel was never attached.
     */
    private void onCancel() {
        if (getParent() instanceof ViewGroup) {
            imageView.setImageDrawable(null);
            // Remove user view.
            ((ViewGroup) getParent()).removeView(this);
        }
        // Show tool button.
        activity.setBackAndShareVisibility(View.VISIBLE);
        activity.getHeaderLayout().removeView(gridView);
        activity.hideWater();
    }

    private void setValue(Matrix matrix, int valueIndex, float x) {
        float[] values = new float[10];
        matrix.getValues(values);
        values[valueIndex] = x;
        matrix.setValues(values);
    }

    /**
     * invalidate redraws the image view so the grid overlay shows the new section count next to
     * the updated header icon.
     */
    private void switchGreed() {
        GreedViewPainter greedViewPainter = imageView.getGreedView();
        greedViewPainter.switchSectionsCount();
        gridView.setImageResource(greedViewPainter.getIconResId());
        imageView.invalidate();
    }

    /**
     * Back key down closes the panel and is consumed; every other key returns false and is not
     * passed on to child views.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Handle back button.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            close();
            return true;
        }
        return false;
    }

    public PercentScroller getPercentScroller() {
        return percentScroller;
    }

    public SeekBar getSeekBar() {
        return seekBar;
    }

    /**
     * Runs once the activity's bitmap finishes loading, which show handles by showing the water
     * view; the current scroller percent is reapplied so the chosen tilt carries over.
     */
    @Override
    public void onBitmapLoadedComplete() {
        setBitmap(activity.getBitmap());
        onPercentChanged(percentScroller.getPercent());
        activity.hideWater();
    }

    @Override
    public void onClick(View view) {

        if (!isClickable) return;

        if (applayView == view) {
            onApplay();
        }
        if (cancelView == view) {
            close();
        }
        if (gridView == view) {
            switchGreed();
        }
    }

    @Override
    public void onEndTouch() {
        PercentScroller.Listener.super.onEndTouch();
    }

    @Override
    public void onPercentChanged(double percent) {
        // Example: percent 0.8 gives (1.6 - 1) * 25 = 15 degrees; percent 0 gives -25.
        float value = (float) (percent * 2 - 1) * MAX_ANGLE;
        imageView.setRotationCustom(value);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Same mapping as the scroller: progress 75 of max 100 gives 0.75, then 0.5, then 12.5
        // degrees; neither control updates the other.
        float x = progress / (float) seekBar.getMax();
        x = x * 2 - 1;
        x *= MAX_ANGLE;
        imageView.setRotationCustom(x);
    }

    @Override
    public void onStartTouch() {
        PercentScroller.Listener.super.onStartTouch();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Consumes every touch so none reaches the views beneath the panel.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        return true;
    }

    public void setActivity(EditActivity activity) {
        this.activity = activity;
    }

    /**
     * A null bitmap is ignored and the image view keeps its current image.
     */
    public void setBitmap(Bitmap bitmap) {
        if (bitmap != null)
            imageView.setImageBitmap(bitmap);
    }

    /**
     * The activity is stored first because the later steps and every callback use it; focus is
     * requested so dispatchKeyEvent receives the back key.
     */
    public void show(EditActivity activity) {
        setActivity(activity);
        setBitmap(activity.getBitmap());
        activity.getCenterView().addView(this);
        activity.setBackAndShareVisibility(View.GONE);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();

        initGridSwitcher(activity);

        if (activity.getBitmap() == null) {
            activity.showWater();
        }
        GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.Straighten");
    }

}
