/*
 * Exposure panel that creates one exposure filter lazily and, on each percentage change, sets it
 * on the GPU image with exposure = 2*percent - 1, so the seek bar centre means no change. The
 * recorded action uses the same mapping.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.content.Context;
import android.util.AttributeSet;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;

import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;

public class ExposureViewFragment extends BasePercentViewFragment {

    public ExposureViewFragment(Context context) {
        super(context);
    }

    public ExposureViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExposureViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        super.init();

        setTitle(R.string.edit_tool_lights_exposure);
    }

    private GPUImageExposureFilter filter;

    @Override
    protected void updatePercentage(float percent) {
        if (filter == null) {
            filter = new GPUImageExposureFilter();
        }
        gpuImage.setFilter(filter);
        // For example, 0.75 gives 0.5, 0.5 gives 0 and 0 gives -1.
        filter.setExposure(percent * 2 - 1);
    }

    @Override
    protected AdjustAction applyFilterChild() {
        return new AdjustAction("exposure", getSeekBar().getPercent() * 2 - 1,getContext());
    }

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.".concat("Exposure");
    }
}
