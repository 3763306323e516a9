/*
 * Warm-hue chroma tool on the shared percent slider. init titles it and starts the slider at 0.5.
 * Each update hands the value to one GPUImageChromaFilter as its warm centre percent, and
 * applyFilterChild records the slider's current value as an AdjustAction. The cold percent is
 * never set here, so it keeps the filter's 0.5.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.content.Context;
import android.util.AttributeSet;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.Camly.ui.edit.view.adjust.hsl.GPUImageChromaFilter;

/**
 * Chroma of the warm hues. The slider is the filter's warm centre percent, 0.5 leaving the image as it is;
 * saved as "chroma_warm", which the replay reads the same way.
 */
public class ChromaWarmViewFragment extends BasePercentViewFragment {
    private GPUImageChromaFilter filter;

    public ChromaWarmViewFragment(Context context) {
        super(context);
    }

    public ChromaWarmViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChromaWarmViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        super.init();

        setTitle(R.string.edit_tool_lights_chroma_warm);
        getSeekBar().setPercent(.5);
    }

    @Override
    protected void updatePercentage(float percent) {
        // The filter is created on the first update and then reused; setting it on the inherited
        // gpuImage on every update keeps this tool's filter the one being previewed.
        if (filter == null) {
            filter = new GPUImageChromaFilter();
        }
        gpuImage.setFilter(filter);
        filter.setCentrePercentWarm(percent);
    }

    @Override
    protected AdjustAction applyFilterChild() {
        return new AdjustAction("chroma_warm", getSeekBar().getPercent(), getContext());
    }

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.".concat("ChromaWarm");
    }
}
