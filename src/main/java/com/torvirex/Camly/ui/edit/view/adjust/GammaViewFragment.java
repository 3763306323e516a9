/*
 * A gamma adjustment panel built on BasePercentViewFragment. Slider updates preview a GPU gamma
 * filter on gpuImage, and applying turns the slider position into an AdjustAction named "gamma".
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.content.Context;
import android.util.AttributeSet;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.Camly.utils.Utils;

import jp.co.cyberagent.android.gpuimage.GPUImageGammaFilter;

public class GammaViewFragment extends BasePercentViewFragment {

    public GammaViewFragment(Context context) {
        super(context);
    }

    public GammaViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GammaViewFragment(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private GPUImageGammaFilter filter;

    @Override
    protected void init() {
        super.init();
        setTitle(R.string.edit_tool_lights_gamma);
    }

    @Override
    protected AdjustAction applyFilterChild() {
        // The percent is mapped linearly around its midpoint. A percent of 0.5 gives 0.0 and 0.75
        // gives 0.5, so a 0..1 percent spans -1..1.
        return new AdjustAction("gamma", (getSeekBar().getPercent() * 2.0 - 1.0), getContext());
    }

    @Override
    protected void updatePercentage(float value) {
        // The filter is created once on the first update and reused for later slider moves.
        if (filter == null) {
            filter = new GPUImageGammaFilter();
        }
        // It is set on every update so gpuImage renders with this filter even if another one was
        // installed meanwhile.
        gpuImage.setFilter(filter);
        // The incoming value passes through Utils.range with bounds 0.35 and 1.65 before it
        // becomes the gamma.
        value = (float) Utils.range(value, 0.35, 1.65);
        filter.setGamma(value);
    }

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.Gamma";
    }
}
