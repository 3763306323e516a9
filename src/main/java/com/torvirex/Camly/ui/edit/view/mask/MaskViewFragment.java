/*
 * Editing panel that applies a shape mask to the activity's current photo. show attaches it to the
 * activity's center view, hides back and share, and takes focus so the back key reaches
 * dispatchKeyEvent. setActivity must run before apply or cancel, because both use the activity.
 * Seek bars and color swatches adjust the ImageViewMask live. Apply copies its settings into a
 * MaskAction, runs it on the full bitmap, records it in history and closes the panel.
 */
package com.torvirex.Camly.ui.edit.view.mask;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.MaskAction;
import com.torvirex.Camly.ui.edit.view.filter.applay.IBitmapLoadListener;
import com.torvirex.Camly.ui.edit.view.adjust.CustomSeekBar;
import com.torvirex.Camly.ui.edit.view.size.ColorView;
import com.torvirex.Camly.ui.edit.view.stickers.SvgHash;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MaskViewFragment extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, IBitmapLoadListener {
    private ImageViewMask imageView;
    private EditActivity activity;

    private View toolbarView;
    private View cancelView;
    private LinearLayout colorsPanelView;
    private View applayView;
    private FrameLayout centerView;

    private CustomSeekBar seekBarTransparent;
    private CustomSeekBar seekBarSize;

    /**
     * Mask type chosen at construction; it goes to the factory and is stored in the MaskAction.
     */
    private int typeId;
    private String url;
    /**
     * Cleared while applying or closing so that repeated taps do nothing; it is set back only when
     * apply fails.
     */
    private boolean isClickable = true;
    private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .build();

    public MaskViewFragment(Context context, int typeId) {
        super(context);
        init(typeId);
    }

    private void close() {
        onCancel();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Handles only a back key press, which closes the panel. Other keys return false and are
        // not dispatched to children.
        boolean ret = false;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK: {
                    ret = true;
                    close();
                }
            }
        }

        return ret;
    }

    private void init(int typeId) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_mask, this);
        imageView = (ImageViewMask) findViewById(R.id.imageView);
        centerView = (FrameLayout) findViewById(R.id.collage_panel);
        colorsPanelView = (LinearLayout) findViewById(R.id.toolbar_colors);
        toolbarView = findViewById(R.id.toolbar);

        cancelView = findViewById(R.id.tool_cancel);
        applayView = findViewById(R.id.tool_applay);
        seekBarTransparent = (CustomSeekBar) findViewById(R.id.seekBar);
        seekBarSize = (CustomSeekBar) findViewById(R.id.seekBar2);

        // Every child of the colors panel gets this listener, but onClick acts only on those that
        // are ColorView.
        for (int i = 0; i < colorsPanelView.getChildCount(); i++) {
            View view = colorsPanelView.getChildAt(i);
            view.setOnClickListener(this);
        }

        applayView.setOnClickListener(this);
        cancelView.setOnClickListener(this);

        seekBarTransparent.setOnSeekBarChangeListener(this);
        seekBarSize.setOnSeekBarChangeListener(this);

        toolbarView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.up));


        this.typeId = typeId;
        MaskDrawable maskDrawable = new MaskFactory().getMaskById(typeId, getContext());

        imageView.setMask(maskDrawable);


        seekBarTransparent.isFromCenter = false;
        // Moving to 1 and then to 0 runs the listener with progress 0, which sets full mask size
        // and full opacity. onLayout reapplies both once the view has a size.
        seekBarTransparent.setProgress(1);
        seekBarTransparent.setProgress(0);

        seekBarSize.isFromCenter = false;
        seekBarSize.setProgress(1);
        seekBarSize.setProgress(0);

    }


    private void onApplay() {
        GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.Shapes.Apply");

        isClickable = false;

        try {
            activity.clearFingerMaskCache();

            MaskAction maskAction = new MaskAction();
            maskAction.setContext(getContext());
            maskAction.setTypeId(typeId);
            imageView.bindMaskAction(maskAction);

            // The action renders on the full bitmap rather than the view's zoomed display, using
            // the geometry bound from the view just above.
            Bitmap bitmap = maskAction.apply(imageView.getBitmap());

            activity.getHistory().addAction(maskAction);
            activity.setBitmap(bitmap);
            close();

        } catch (OutOfMemoryError e) {
            isClickable = true;
            ImageLoader.getInstance().clearMemoryCache();
            SvgHash.getInstance().getMap().clear();
            System.gc();
        } catch (Throwable e) {
            Log.e("MaskViewFragment", "Mask apply failed", e);
            isClickable = true;
            ImageLoader.getInstance().clearMemoryCache();
            SvgHash.getInstance().getMap().clear();
            System.gc();
        }
    }

    @Override
    public void onBitmapLoadedComplete() {
        // Reloads the activity's bitmap into the view when loading finishes.
        setBitmap(activity.getBitmap());
    }


    private void onCancel() {
        isClickable = false;
        if (getParent() instanceof ViewGroup) {
            // Drops the image from the view before detaching the panel. Back and share are shown
            // again even if the panel was not attached.
            imageView.setImageDrawable(null);
            ((ViewGroup) getParent()).removeView(this);
        }
        activity.setBackAndShareVisibility(View.VISIBLE);
    }


    @Override
    public void onClick(View v) {
        if (isClickable) {
            if (applayView == v) {
                onApplay();
            }
            if (cancelView == v) {
                close();
            }

            if (v instanceof ColorView) {
                int color = ((ColorView) v).getColor();
                imageView.setBackgroundColor(color);
            }
        }
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        float percent = (float) progress / (float) seekBar.getMax();

        if (seekBar == seekBarSize) {
            // Size is 1 - 0.45p, which runs from 1 down to 0.55. For example, progress 50 of 100
            // gives 0.775.
            percent *= 0.9f;
            percent /= 2f;
            percent = 1f - percent;

            imageView.setMaskBounds(percent);
        }
        if (seekBar == seekBarTransparent) {
            // Opacity is 1 - 0.9p, which runs from 1 down to 0.1. For example, progress 50 of 100
            // gives 0.55.
            percent *= 0.9f;
            percent = 1f - percent;
            imageView.setMaskAlpha(percent);
        }

        // The setters only update the drawable, so a redraw is needed for the change to show.
        imageView.invalidate();
    }


    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch that reaches the panel, so it does not pass to the views behind it.
        return true;
    }

    public void setActivity(EditActivity activity) {
        this.activity = activity;
    }

    public void setBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    public void show(EditActivity activity) {
        setActivity(activity);
        setBitmap(activity.getBitmap());
        activity.getCenterView().addView(this);
        activity.setBackAndShareVisibility(View.GONE);

        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();

        GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.Shapes");
    }
}
