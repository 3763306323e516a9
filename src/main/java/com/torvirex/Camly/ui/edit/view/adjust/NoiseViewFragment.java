/*
 * Noise grain tool in which the slider, starting at 0.5, scales the power of a
 * GPUImageNoiseFilter. The filter needs the image size, so it is only built once a usable source
 * bitmap exists.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.Camly.utils.gpufilters.GPUImageNoiseFilter;

public class NoiseViewFragment extends BasePercentViewFragment {
    private GPUImageNoiseFilter filter;

    public NoiseViewFragment(Context context) {
        super(context);
    }

    public NoiseViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoiseViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected AdjustAction applyFilterChild() {
        return new AdjustAction("noise", getSeekBar().getPercent(), getContext());
    }

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.Noise";
    }

    @Override
    protected void init() {
        super.init();

        setTitle(R.string.edit_tool_lights_noise);
        getSeekBar().setCountItems(10);
        getSeekBar().setPercent(0.5);
        getSeekBar().setFromZero(true);
    }

    @Override
    protected void onImageSetted() {
        updatePercentage((float) getSeekBar().getPercent());
    }

    @Override
    protected void updatePercentage(float percent) {


        // Until a non-recycled source bitmap is present, the filter stays null and updates change
        // nothing.
        if (filter == null && gpuImage != null && gpuImage.getBitmapSrc() != null && !gpuImage.getBitmapSrc().isRecycled()) {
            filter = new GPUImageNoiseFilter();
            Bitmap bmp = gpuImage.getBitmapSrc();
            if (bmp != null || bmp.isRecycled()) {
                filter.setImageSize(bmp.getWidth(), bmp.getHeight());
            }
        }


        if (filter != null && gpuImage != null) {
            gpuImage.setFilter(filter);
            // Power scales linearly up to 0.41; the default 0.5 gives 0.205.
            filter.setPower(0.41f * percent);
        }

    }
}
