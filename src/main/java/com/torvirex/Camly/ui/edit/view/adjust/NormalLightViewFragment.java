/*
 * Brightness tool that passes the raw slider percent to a GPUImageBrightnessNormalizeFilter and
 * records it as a "brightness" adjust action when applied.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.content.Context;
import android.util.AttributeSet;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;

import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessNormalizeFilter;

public class NormalLightViewFragment extends BasePercentViewFragment {
    private GPUImageBrightnessNormalizeFilter filter;

    public NormalLightViewFragment(Context context) {
        super(context);
    }

    public NormalLightViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NormalLightViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected AdjustAction applyFilterChild() {
        return new AdjustAction("brightness", getSeekBar().getPercent(), getContext());
    }

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.Brightness";
    }

    @Override
    protected void init() {
        super.init();
        // Unlike several sibling tools, this init leaves the slider's item count and starting
        // point as the base class sets them.
        setTitle(R.string.edit_tool_lights_brightness);
    }

    @Override
    protected void updatePercentage(float percent) {
        // The filter is created once and reused, but it is set on gpuImage again on every update
        // before its brightness changes, so gpuImage must already exist here.
        if (filter == null) {
            filter = new GPUImageBrightnessNormalizeFilter();
        }
        gpuImage.setFilter(filter);

        filter.setBrightness(percent);
    }
}
