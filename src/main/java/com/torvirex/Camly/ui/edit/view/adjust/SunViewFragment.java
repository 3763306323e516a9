/*
 * Adjusts image brightness with a GPU brightness filter driven by the seek bar fraction. The saved
 * action stores the fraction rescaled from 0–1 to −1–1. The live filter value is passed through
 * Utils.range with limits of −0.25 and 0.25.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.content.Context;
import android.util.AttributeSet;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.Camly.utils.Utils;

import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;

public class SunViewFragment extends BasePercentViewFragment {

    public SunViewFragment(Context context) {
        super(context);
    }

    public SunViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SunViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected AdjustAction applyFilterChild() {
        // Maps the 0–1 slider to −1–1: 0 gives −1, 0.5 gives 0 and 1 gives 1.
        return new AdjustAction("brightness2", (getSeekBar().getPercent() * 2) - 1, getContext());
    }

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.Brightness";
    }

    @Override
    protected void init() {
        super.init();
        setTitle(R.string.edit_tool_lights_brightness);
    }

    private GPUImageBrightnessFilter filter;

    @Override
    protected void updatePercentage(float percent) {
        // The filter is created lazily, then reused and reinstalled on every slider change.
        if (filter == null)
            filter = new GPUImageBrightnessFilter();
        gpuImage.setFilter(filter);
        float brightness = (float) Utils.range(percent, -0.25, 0.25);
        filter.setBrightness(brightness);
    }
}
