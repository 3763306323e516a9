/*
 * Changes colour temperature with a GPU white-balance filter. The seek bar fraction becomes a
 * temperature around 5000, and the warm half of the range is stretched four times. The saved
 * action stores the fraction rescaled from 0–1 to −1–1.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.content.Context;
import android.util.AttributeSet;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;

import jp.co.cyberagent.android.gpuimage.GPUImageWhiteBalanceFilter;

public class TemperatureViewFragment extends BasePercentViewFragment {

    public TemperatureViewFragment(Context context) {
        super(context);
    }

    public TemperatureViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TemperatureViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected AdjustAction applyFilterChild() {
        // Maps the 0–1 slider to −1–1, so 0.5 is stored as 0.
        return new AdjustAction("temperature2", (getSeekBar().getPercent() * 2) - 1, getContext());
    }

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.Warmth";
    }

    @Override
    protected void init() {
        super.init();
        setTitle(R.string.edit_tool_lights_temperature);
    }

    private GPUImageWhiteBalanceFilter filter;

    @Override
    protected void updatePercentage(float percent) {
        if (filter == null)
            filter = new GPUImageWhiteBalanceFilter();
        gpuImage.setFilter(filter);

        // 3750 at 0, 5000 at 0.5, 10000 at 1 (warm side stretched)
        float temp = (percent * 2500f) - 1250f + 5000f;
        // Above 5000, each unit of distance is quadrupled. For example, percent 0.8 gives 5750,
        // diff 750, then 5750 + 2250 = 8000. Percent 0.2 gives 4250 and is left unchanged.
        if (temp > 5000f) {
            float diff = temp - 5000f;

            temp = temp + diff * 3f;
        }

        filter.setTemperature(temp);
    }
}
