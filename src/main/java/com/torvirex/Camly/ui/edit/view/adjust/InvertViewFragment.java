/*
 * Adjust panel for colour inversion. The seek bar percent drives a single lazily created invert
 * filter on the shared GPU preview, and the same raw percent is recorded in the "inversion"
 * AdjustAction.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.content.Context;
import android.util.AttributeSet;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.Camly.utils.gpufilters.GPUImageColorInvertFilter;

public class InvertViewFragment extends BasePercentViewFragment {

    public InvertViewFragment(Context context) {
        super(context);
    }

    public InvertViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InvertViewFragment(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private GPUImageColorInvertFilter filter;

    @Override
    protected AdjustAction applyFilterChild() {
        return new AdjustAction("inversion",
                getSeekBar().getPercent(),
                getContext()
        );
    }

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.Invert";
    }

    /**
     * The bar runs from zero in 10 steps and starts at 1.
     */
    @Override
    protected void init() {
        super.init();
        setTitle(R.string.edit_tool_lights_invert);
        getSeekBar().setCountItems(10);
        getSeekBar().setFromZero(true);
        getSeekBar().setPercent(1);
    }

    @Override
    protected boolean isShowHolderOnStart() {
        return true;
    }

    /**
     * The filter is built once and reused. Its force is 1 - percentage, so the starting percent of
     * 1 gives force 0 and a percent of 0 gives force 1.
     */
    protected void updatePercentage(float percentage) {
        if (filter == null) {
            filter = new GPUImageColorInvertFilter();
        }
        gpuImage.setFilter(filter);
        filter.setForce(1 - percentage);
    }
}
