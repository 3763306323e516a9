/*
 * Provides a skin-smoothing tool: a small blurred copy of the photo and a lightness threshold
 * drive a GPU face-blur filter, and the seek bar fraction sets how strongly the filter's shadows
 * parameter is lowered. The blurred copy and filter are built once, on the first updatePercentage
 * call that finds a usable source bitmap; onCancel recycles the copy. In mask mode the slider is
 * hidden, strength is fixed at full, and the user paints where the effect applies with a preset
 * soft finger brush.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.Camly.ui.edit.view.design.TutorialSmoothActivity;
import com.torvirex.Camly.ui.edit.view.retouch.AdditionalProgressBarController;
import com.torvirex.Camly.utils.gpufilters.GPUImageFaceBlurFilter;

public class SmoothViewFragment extends BasePercentViewFragment {

    @Override
    protected int getBaseLayout() {
        // This layout must contain R.id.infoButton, which init() looks up.
        return R.layout.view_edit_retouch_tooth;
    }

    private GPUImageFaceBlurFilter filter;
    private Bitmap bitmapBlur;

    public SmoothViewFragment(Context context) {
        super(context);
    }

    public SmoothViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmoothViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected AdjustAction applyFilterChild() {
        // Saves the raw 0–1 slider fraction as the action value.
        return new AdjustAction("noisereduction", getSeekBar().getPercent(), getContext());
    }

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.Smooth";
    }


    @Override
    protected void init() {
        super.init();
        setTitle(R.string.edit_adjust_smooth);
        getSeekBar().setFromZero(true);

        setPurchaseBySubscription(true);

        // Resets the tutorial's show settings before showing it, so the info button opens it on
        // demand.
        findViewById(R.id.infoButton).setOnClickListener(v -> {
            TutorialSmoothActivity tutorial = new TutorialSmoothActivity(getContext());
            tutorial.resetShowSettings();
            tutorial.show();
        });
    }

    @Override
    protected boolean isPaintTutorialAnimationNeed() {
        return false;
    }

    @Override
    protected void onCancel() {
        super.onCancel();
        if (bitmapBlur != null) {
            bitmapBlur.recycle();
        }
    }

    @Override
    protected void updatePercentage(float percent) {
        // Setup is attempted only while no filter exists and the source bitmap is present and not
        // recycled. Until then the filter stays null and later calls apply nothing.
        if (filter == null && bitmapBlur == null) {
            if (gpuImage.getBitmapSrc() != null
                    && !gpuImage.getBitmapSrc().isRecycled()) {
                filter = new GPUImageFaceBlurFilter();

                bitmapBlur = Bitmap.createScaledBitmap(gpuImage.getBitmapSrc(), 200, 200, true);
                Bitmap bitmapBlur2 = Blur.blur(bitmapBlur, 3);
                // If blurring returns a different bitmap, the 200×200 intermediate is recycled and
                // only the blurred result is kept.
                if (bitmapBlur2 != null && bitmapBlur2 != bitmapBlur) bitmapBlur.recycle();
                bitmapBlur = bitmapBlur2;
                filter.setBitmap(bitmapBlur);
                Log.e("TAG_", "bitmap created " + bitmapBlur);

                // Average lightness of the blurred image sets the filter's light barrier
                double pLightness = 0;
                for (int xx = 0; xx < bitmapBlur.getWidth(); xx++) {
                    for (int yy = 0; yy < bitmapBlur.getHeight(); yy++) {
                        int pixel = bitmapBlur.getPixel(xx, yy);
                        pLightness += (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) * 1d / 3d / 255d;
                    }
                }
                pLightness = Math.min(Math.max(0.0d, (1d - (pLightness / (bitmapBlur.getWidth() * bitmapBlur.getHeight()))) + 0.14d) ,1.0d);
                filter.setLightBarier((float) pLightness);
                Log.e("TAG_", "bitmap created " + bitmapBlur);
                Log.e("TAG_", "light =  " + pLightness);
            }
        }
        if (filter != null) {
            gpuImage.setFilter(filter);
            // Highlights stay fixed at 1. Shadows fall linearly from 1 at percent 0 to 0.15 at
            // percent 1; percent 0.5 gives 0.575.
            filter.setBitmap(bitmapBlur);
            filter.setHighlights(1f);
            filter.setShadows(1f - (percent * 0.85f));
        }
    }

    @Override
    public void show(EditActivity parent) {
        super.show(parent);
        (new TutorialSmoothActivity(getContext())).show();

        new AdditionalProgressBarController(this).add();
    }

    @Override
    public void initMaskFilter() {
        // Mask mode hides the slider and forces full strength (1), so painting alone decides where
        // smoothing shows.
        super.initMaskFilter();
        paintViewController.hideMasksFilters();
        ((ViewGroup) getSeekBar().getParent()).setVisibility(View.GONE);
        getSeekBar().setPercent(1f);
        updatePercentage(1f);
        paintViewController.fingerSizeChoicer.setVisibility(View.GONE);
        paintViewController.fingerInver.setVisibility(View.GONE);
        paintViewController.fingerAreaVisiblility.setVisibility(View.GONE);
        paintViewController.isLoadOldMask = false;
        paintViewController.onClick(paintViewController.fingerView);
        paintViewController.paintControllerFinger.flow = 0.1d;
        // The brush's maximum radius is 0.35 inch converted to pixels for this display's density,
        // with a flow of 0.1 per stroke.
        paintViewController.paintControllerFinger.fixedRadiusMaxScreenSize = new Double(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_IN, 0.35f, getContext().getResources().getDisplayMetrics()));
        paintViewController.paintControllerFinger.radiusPercent = 0.5f;
        paintViewController.paintControllerFinger.radiusExternalPercent = 1f;
        paintViewController.paintControllerFinger.isEraseModeIgnoreFlow = true;
        paintViewController.paintControllerFinger.isHelpShowNeed = false;
        paintViewController.paintControllerFinger.setAreaVisibility(false);
        paintViewController.paintControllerFinger.setTouchVisible(true);
    }
}
