/*
 * Overall chroma tool: the slider starts at 0.5, and each update writes the same percent into both
 * centre percents of one GPUImageChromaFilter, created on first use. applyFilterChild saves the
 * slider value together with a matching hsl pair, so the saved action holds the same value for
 * warm and cold.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.content.Context;
import android.util.AttributeSet;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.Camly.ui.edit.view.adjust.hsl.GPUImageChromaFilter;

/**
 * Chroma of warm and cold hues together: the slider sets both centre percents, 0.5 leaving the image as it is.
 * Saved as "chroma" with the effect's hsl = {warm, cold}, as the replay reads it.
 */
public class ChromaViewFragment extends BasePercentViewFragment {
    private GPUImageChromaFilter filter;

    public ChromaViewFragment(Context context) {
        super(context);
    }

    public ChromaViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChromaViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        super.init();

        setTitle(R.string.edit_tool_lights_chroma);
        getSeekBar().setPercent(.5);
    }

    @Override
    protected void updatePercentage(float percent) {
        // The filter is built on the first update and kept; it is set on gpuImage every time so
        // that it is the filter being previewed.
        if (filter == null) {
            filter = new GPUImageChromaFilter();
        }
        gpuImage.setFilter(filter);
        // With warm and cold equal, the shader's blend by warmth gives the same factor for every
        // hue: percent 0.25 halves all saturation, and 1.0 doubles it up to the clamp at 1.
        filter.setCentrePercentWarm(percent);
        filter.setCentrePercentCold(percent);
    }

    @Override
    protected AdjustAction applyFilterChild() {
        // The slider returns a double; the float cast makes the action's value and both hsl
        // entries the same number.
        float percent = (float) getSeekBar().getPercent();
        AdjustAction adjustAction = new AdjustAction("chroma", percent, getContext());
        adjustAction.getFilter().getEffects().get(0).setHsl(new float[]{percent, percent});
        return adjustAction;
    }

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.".concat("Chroma");
    }
}
