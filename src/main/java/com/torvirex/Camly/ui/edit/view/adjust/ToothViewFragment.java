/*
 * Whitens teeth with a GPU tooth-whitening filter, passing the seek bar fraction directly as its
 * angle parameter. The slider counts from zero, and the saved action stores the raw 0–1 fraction.
 * The paint tutorial animation is turned off for this tool.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.content.Context;
import android.util.AttributeSet;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.Camly.utils.gpufilters.GPUImageWhiteToothFilter;

public class ToothViewFragment extends BasePercentViewFragment {

    public ToothViewFragment(Context context) {
        super(context);
    }

    public ToothViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToothViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected AdjustAction applyFilterChild() {
        return new AdjustAction("whitetooth", getSeekBar().getPercent(), getContext());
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
    }

    private GPUImageWhiteToothFilter filter;

    @Override
    protected void updatePercentage(float percent) {
        // The filter is created on the first slider change and reused afterwards. Each change
        // installs it again and sets the angle to the fraction.
        if (filter == null)
            filter = new GPUImageWhiteToothFilter();
        gpuImage.setFilter(filter);
        filter.setAngle(percent);
    }

    @Override
    protected boolean isPaintTutorialAnimationNeed() {
        return false;
    }
}
