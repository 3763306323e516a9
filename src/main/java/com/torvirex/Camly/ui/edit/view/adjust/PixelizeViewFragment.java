/*
 * Brush-driven pixelation: the user paints a mask with a finger, and a
 * GPUImagePizelizedBlendFilter receives the image size plus that mask bitmap so the painted areas
 * render pixelated. The usual percent slider is hidden and forced to 1. An extra brush-size bar is
 * inserted into the finger panel to set the brush radius. Mask changes reach the filter through
 * onPaintViewTexureChanged. On apply, the mask is saved to a file and stored as the effect layer
 * rather than as the action's mask url.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.torvirex.Camly.R;
import com.torvirex.Camly.storage.model.Effect;
import com.torvirex.Camly.storage.model.Filter;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.Camly.ui.edit.view.design.TutorialPixelizationActivity;
import com.torvirex.Camly.ui.edit.view.retouch.AdditionalProgressBarController;
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.BrushSizeView;
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.InpaintSeekBar;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.gpufilters.GPUImageAlphaBlendFilter2;
import com.torvirex.Camly.utils.gpufilters.GPUImagePizelizedBlendFilter;

/**
 * Also listens to the brush-size bar, which initMaskFilter creates; brushSizeSeekBar is null until
 * then.
 */
public class PixelizeViewFragment extends BasePercentViewFragment implements SeekBar.OnSeekBarChangeListener {
    private GPUImagePizelizedBlendFilter filter;
    private InpaintSeekBar brushSizeSeekBar;
    private BrushSizeView brushSizeView;

    public PixelizeViewFragment(Context context) {
        super(context);
    }

    public PixelizeViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PixelizeViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getBaseLayout() {
        return R.layout.view_edit_retouch_pixels;
    }

    @Override
    protected void init() {
        super.init();

        getSeekBar().setFromZero(true);
        getSeekBar().setCountItems(10);
        // Pixelation is not gated by subscription and shows no purchase banner from paint mode.
        setPurchaseBySubscription(false);
        setShouldShowPurchaseBannerFromPaintMode(false);
        setTitle(R.string.edit_tool_lights_pixelize);

        View infoButton = findViewById(R.id.infoButton);
        // The info button is optional in the layout; when present, it reopens the pixelation
        // tutorial.
        if (infoButton != null) {
            infoButton.setOnClickListener((v) -> {
                TutorialPixelizationActivity tutorialPixelizationActivity = new TutorialPixelizationActivity(getContext());
                tutorialPixelizationActivity.resetShowSettings();
                tutorialPixelizationActivity.show();
            });
        }

        brushSizeView = findViewById(R.id.brushSizeView);
    }

    @Override
    protected boolean isPaintTutorialAnimationNeed() {
        return false;
    }

    @Override
    public void initMaskFilter() {
        super.initMaskFilter();

        paintViewController.hideMasksFilters();

        ((ViewGroup) getSeekBar().getParent()).setVisibility(View.GONE);
        getSeekBar().setPercent(1);
        updatePercentage(1f);

        paintViewController.fingerSizeChoicer.setVisibility(View.GONE);
        paintViewController.fingerInver.setVisibility(View.GONE);
        paintViewController.fingerMaskView.setVisibility(View.GONE);
        paintViewController.fingerAreaVisiblility.setVisibility(View.GONE);

        paintViewController.isLoadOldMask = false;

        // Sends a synthetic click on the finger view through the controller, selecting finger
        // painting as a user tap would.
        paintViewController.onClick(paintViewController.fingerView);
        paintViewController.paintControllerFinger.flow = 1 / 5.0;
        // Maximum brush size is fixed at 0.35 inch and converted to pixels with the display
        // metrics. COMPLEX_UNIT_IN multiplies by xdpi, so 400 dpi gives 140 px.
        paintViewController.paintControllerFinger.fixedRadiusMaxScreenSize = new Double(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN, 0.35f, getContext().getResources().getDisplayMetrics()));

        paintViewController.paintControllerFinger.radiusPercent = 0.5f;
        paintViewController.paintControllerFinger.radiusExternalPercent = 0.5f;

        paintViewController.paintControllerFinger.isEraseModeIgnoreFlow = true;
        paintViewController.paintControllerFinger.isHelpShowNeed = false;

        paintViewController.paintControllerFinger.setAreaVisibility(false);
        paintViewController.paintControllerFinger.setTouchVisible(true);

        // updatePercentage ignores its argument here; this second call refreshes the filter with
        // the mask state after the paint settings above.
        updatePercentage(0);

        ViewGroup rootSubpanel = findViewById(R.id.paint_subpanel_finger_view);
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());

        // Inflated without attaching so it can be inserted at index 1 of the subpanel, taking the
        // place of the space holder removed below.
        brushSizeSeekBar = (InpaintSeekBar) layoutInflater.inflate(R.layout.view_edit_pixelize_inpaint, rootSubpanel, false);
        rootSubpanel.addView(brushSizeSeekBar, 1);

        View spaceHolder = rootSubpanel.findViewById(R.id.space_holder);
        rootSubpanel.removeView(spaceHolder);

        brushSizeSeekBar.setOnSeekBarChangeListener(this);

        // Starts at the middle of the bar, matching the radius percent of 0.5 set above.
        brushSizeSeekBar.setProgress(brushSizeSeekBar.getMax() / 2);

        // Writes 0.5 again on the next main-thread message, so the radius holds even if setup work
        // after this method changes it.
        new Handler().post(() -> {
            paintViewController.paintControllerFinger.radiusPercent = 0.5f;
            paintViewController.paintControllerFinger.radiusExternalPercent = 0.5f;
        });
    }

    @Override
    public void onPaintViewTexureChanged(GPUImageAlphaBlendFilter2 filter) {
        super.onPaintViewTexureChanged(filter);
        // Before the first update the blend filter is null, and texture changes are not forwarded
        // to it.
        if (this.filter != null) {
            this.filter.setBitmap(paintViewController.getMask(gpuImage.getBitmapSrc()));
            updatePercentage();
        }
    }

    @Override
    protected AdjustAction applyFilterChild() {
        Filter filter = new Filter();
        filter.setName("pixelization");

        Effect effect = new Effect();
        effect.setType("pixelization");
        effect.setValue(getSeekBar().getPercent());

        try {
            // The mask is written to an undo file and its reference becomes the effect layer. Any
            // failure is rethrown unchecked, so applying stops instead of producing an action
            // without its mask.
            effect.setLayer(Utils.saveBitmapForUndo(paintViewController.getMask(gpuImage.getBitmapSrc()), getContext()));
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }

        filter.getEffects().add(effect);

        return new AdjustAction(filter, getContext());
    }

    @Override
    protected void onAdjustMaskSetted(AdjustAction adjustAction) {
        // The mask already travels in the effect layer, so the action's separate mask url is
        // cleared.
        adjustAction.setMaskUrl(null);
    }

    @Override
    protected void updatePercentage(float percent) {
        if (filter == null) {
            filter = new GPUImagePizelizedBlendFilter();
            // A 1x1 placeholder gives the filter a texture before any mask exists.
            filter.setBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        }

        if (gpuImage != null) {
            Bitmap bmp = gpuImage.getBitmapSrc();
            if (bmp != null && !bmp.isRecycled()) {
                filter.setImageWidth(bmp.getWidth());
                filter.setImageHeight(bmp.getHeight());

                if (paintViewController != null) {
                    Bitmap bitmapMask = paintViewController.getMask(bmp);

                    // An absent or recycled mask leaves the previously set bitmap in place.
                    if (bitmapMask != null && !bitmapMask.isRecycled()) {
                        filter.setBitmap(bitmapMask);
                        filter.setTextureWidth(bitmapMask.getWidth());
                        filter.setTextureHeight(bitmapMask.getHeight());
                    }
                }
            }
        }

        gpuImage.setFilterForce(filter);
    }

    @Override
    public void show(EditActivity editMainMenuFragment) {
        super.show(editMainMenuFragment);
        // The tutorial is shown every time the tool opens, and then the extra progress bar
        // controller is attached to this view.
        new TutorialPixelizationActivity(getContext()).show();

        new AdditionalProgressBarController(this).add();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar == brushSizeSeekBar) {
            // Progress maps to a 0..1 radius, e.g. 30 of 100 gives 0.3, applied to both the inner
            // and outer radius. The preview circle then uses the controller's resulting touch
            // diameter.
            float percent = seekBar.getProgress() * 1.0f / seekBar.getMax();
            paintViewController.paintControllerFinger.radiusPercent = percent;
            paintViewController.paintControllerFinger.radiusExternalPercent = percent;
            brushSizeView.setScreenBrashRadius(paintViewController.paintControllerFinger.getTouchSlopDiameter());
            brushSizeView.invalidate();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            boolean dispatch = super.dispatchTouchEvent(ev);

            // Show the brush size preview while pinching or dragging the brush size bar
            if (ev.getPointerCount() == 2) {
                showBrushSizeView();
            } else {
                // With one pointer, the preview shows only while the brush-size bar itself is
                // being dragged.
                if (brushSizeSeekBar.isTouchedNow()) {
                    showBrushSizeView();
                } else {
                    hideBrushSizeView();
                }
            }
            return dispatch;
        } catch (Throwable e) {
            return true;
        }
    }

    public void showBrushSizeView() {
        brushSizeView.setVisibility(VISIBLE);
    }

    public void hideBrushSizeView() {
        brushSizeView.setVisibility(GONE);
    }

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.Pixelization";
    }
}
