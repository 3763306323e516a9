/*
 * Applies a cartoon effect with a GPU toon filter. Quantization is fixed at 3 levels, and the seek
 * bar fraction is used directly as the edge threshold. The slider has 10 steps, counts from zero
 * and starts at 0.5. The current value is applied again once an image is set.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.content.Context;
import android.util.AttributeSet;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;

import jp.co.cyberagent.android.gpuimage.GPUImageToonFilter;

public class ToonViewFragment extends BasePercentViewFragment {

    public ToonViewFragment(Context context) {
        super(context);
    }

    public ToonViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToonViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected AdjustAction applyFilterChild() {
        return new AdjustAction("toon", getSeekBar().getPercent(), getContext());
    }

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.Toon";
    }

    @Override
    protected void init() {
        super.init();
        setTitle(R.string.edit_tool_lights_noise);
        // Ten steps and a starting value of 0.5 mean a new session begins with the threshold at
        // 0.5.
        getSeekBar().setCountItems(10);
        getSeekBar().setPercent(0.5d);
        getSeekBar().setFromZero(true);
    }

    @Override
    protected void onImageSetted() {
        // Applies the current slider value as soon as an image arrives, so the preview shows the
        // effect before the slider is touched.
        updatePercentage((float)getSeekBar().getPercent());
    }

    private GPUImageToonFilter filter;

    public static final float QUANTIZATION_LEVELS = 3f;

    @Override
    protected void updatePercentage(float percent) {
        if (filter == null)
            filter = new GPUImageToonFilter();

        gpuImage.setFilter(filter);
        // The filter is installed even without a source bitmap, but its threshold and levels are
        // set only once one exists. onImageSetted then fills them in.
        if (gpuImage.getBitmapSrc() != null) {
            filter.setQuantizationLevels(QUANTIZATION_LEVELS);
            filter.setThreshold(percent);
        }
    }

}
