/*
 * Whitens teeth by running GPUImageWhiteToothFilter on the image and letting the user paint where
 * it applies. initMaskFilter hides the strength slider, pins it at 1 and sets up a fixed finger
 * brush, so the painted mask alone decides the result. updatePercentage lazily creates the filter
 * and passes it the percent. applyFilterChild records the effect as a "whitetooth" AdjustAction,
 * and show opens the tooth tutorial and adds an extra progress bar controller.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.Camly.ui.edit.view.design.TutorialToothActivity;
import com.torvirex.Camly.ui.edit.view.retouch.AdditionalProgressBarController;
import com.torvirex.Camly.utils.gpufilters.GPUImageWhiteToothFilter;

public class ToothViewFragment2 extends BasePercentViewFragment {
    /**
     * Created on the first updatePercentage call and reused by later calls.
     */
    private GPUImageWhiteToothFilter filter;

    public ToothViewFragment2(Context context) {
        super(context);
    }

    public ToothViewFragment2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToothViewFragment2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected AdjustAction applyFilterChild() {

        // Records the slider percent, which initMaskFilter pins at 1 and hides from the user.
        return new AdjustAction("whitetooth", getSeekBar().getPercent(), getContext());
    }

    @Override
    protected int getBaseLayout() {
        return R.layout.view_edit_retouch_tooth;
    }

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.Whiten";
    }

    @Override
    protected void init() {
        super.init();
        setTitle(R.string.edit_adjust_tooth);

        getSeekBar().setFromZero(true);
        setPurchaseBySubscription(true);

        // Calls resetShowSettings before show, whereas show(EditActivity) shows the tutorial
        // without resetting it first.
        findViewById(R.id.infoButton).setOnClickListener(v -> {
            TutorialToothActivity tutorialRemore = new TutorialToothActivity(getContext());
            tutorialRemore.resetShowSettings();
            tutorialRemore.show();
        });
    }


    @Override
    protected boolean isPaintTutorialAnimationNeed() {
        return false;
    }

    @Override
    public void show(EditActivity activity) {
        super.show(activity);
        // Runs on every show call, after the base class show has finished.
        new TutorialToothActivity(getContext()).show();
        new AdditionalProgressBarController(this).add();
    }

    @Override
    protected void updatePercentage(float percent) {

        // The same filter instance is installed on gpuImage on every call, then receives the
        // percent through setAngle.
        if (filter == null)
            filter = new GPUImageWhiteToothFilter();

        gpuImage.setFilter(filter);
        filter.setAngle(percent);
    }

    @Override
    public void initMaskFilter() {
        super.initMaskFilter();
        paintViewController.hideMasksFilters();
        ((ViewGroup) getSeekBar().getParent()).setVisibility(View.GONE);
        getSeekBar().setPercent(1d);

        updatePercentage(1f);

        paintViewController.fingerSizeChoicer.setVisibility(View.GONE);
        paintViewController.fingerInver.setVisibility(View.GONE);
        paintViewController.fingerAreaVisiblility.setVisibility(View.GONE);
        paintViewController.isLoadOldMask = false;
        // Selects the finger tool as if the user tapped it, after its option controls were hidden
        // above.
        paintViewController.onClick(paintViewController.fingerView); //Click on fingerView
        paintViewController.paintControllerFinger.flow = 0.1;
        // Caps the brush radius at 0.35 inch converted to pixels from the display metrics; at an
        // xdpi of 320 that is 112 pixels.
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
