/*
 * Slider tool titled and tracked as contrast. It feeds the raw percent into
 * GPUImageBrightnessNormalizeFilter2 and records the value as a "brightness" adjust action.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.content.Context;
import android.util.AttributeSet;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;

import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessNormalizeFilter2;

public class NormalSaturationViewFragment extends BasePercentViewFragment {
    private GPUImageBrightnessNormalizeFilter2 filter;

    public NormalSaturationViewFragment(Context context) {
        super(context);
    }

    public NormalSaturationViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NormalSaturationViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected AdjustAction applyFilterChild() {
        // Only the slider percent is stored; no filter parameters are copied into the action.
        return new AdjustAction("brightness", getSeekBar().getPercent(), getContext());
    }

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.Contrast";
    }

    @Override
    protected void init() {
        super.init();
        setTitle(R.string.edit_tool_lights_contrast);
    }

    @Override
    protected void updatePercentage(float percent) {
        // Built lazily once and reused. Each update sets it on gpuImage again and passes the
        // percent straight through, so gpuImage must not be null.
        if (filter == null) {
            filter = new GPUImageBrightnessNormalizeFilter2();
        }
        gpuImage.setFilter(filter);

        filter.setBrightness(percent);
    }
}
