/*
 * Adjusts contrast: each seek bar update shows a GPU contrast preview, and applyFilterChild
 * records the chosen percent as a "contrast" AdjustAction. The filter is built on the first update
 * and reused afterwards.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.content.Context;
import android.util.AttributeSet;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;

import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;

public class ContrastViewFragment extends BasePercentViewFragment {
    private GPUImageContrastFilter filter;

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.Contrast";
    }

    public ContrastViewFragment(Context context) {
        super(context);
    }

    public ContrastViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected AdjustAction applyFilterChild() {
        // The stored action uses the full -1..1 range, not the narrower preview scaling below.
        AdjustAction action = new AdjustAction("contrast", getSeekBar().getPercent() * 2d - 1d, getContext());
        return action;
    }

    public ContrastViewFragment(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        super.init();

        setTitle(R.string.edit_tool_lights_contrast);
    }

    @Override
    protected void updatePercentage(float percent) {
        // Reusing the filter means later updates only change its contrast value.
        if (filter == null) {
            filter = new GPUImageContrastFilter();
        }
        // gpuImage is used without a null check, so it must be set before any update.
        gpuImage.setFilter(filter);
        // 0.45 is the whole width of the span around 1; percent 0.25 gives 1 + 0.1125 - 0.225 =
        // 0.8875.
        float contr = 0.45f;
        // Maps percent 0..1 to contrast 0.775..1.225, so 0.5 gives 1.0, an unchanged image.
        float f = 1f + (percent * contr - contr / 2f);
        filter.setContrast(f);
    }
}
