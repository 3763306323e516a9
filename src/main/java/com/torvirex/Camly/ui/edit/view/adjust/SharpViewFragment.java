/*
 * Sharpens the preview with a GPUImage sharpen filter driven by a ten-step seek bar that starts at
 * zero, and records the raw seek-bar percent as a "sharpness2" AdjustAction.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.content.Context;
import android.util.AttributeSet;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;

import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;

public class SharpViewFragment extends BasePercentViewFragment {
    private GPUImageSharpenFilter filter;

    public SharpViewFragment(Context context) {
        super(context);
    }

    public SharpViewFragment(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public SharpViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.Sharpen";
    }

    protected void init() {
        super.init();
        getSeekBar().setCountItems(10);
        getSeekBar().setPercent(0.0);
        getSeekBar().setFromZero(true);
        setTitle(R.string.edit_tool_lights_sharp);
    }

    @Override
    protected void updatePercentage(float percent) {
        if (gpuImage == null) return;
        // The filter is created once and reused, but it is set on gpuImage on every call.
        if (filter == null)
            filter = new GPUImageSharpenFilter();
        gpuImage.setFilter(filter);

        float percentCorrected = percent;

        // A full slider gives sharpness 0.48, and half gives 0.24.
        percentCorrected *= 0.48f; // 0 -> 100 %    0.48  is 100%

        // The size is updated only when a live source bitmap exists; otherwise the filter keeps
        // its previous size.
        if (gpuImage.getBitmapSrc() != null && !gpuImage.getBitmapSrc().isRecycled())
            filter.setBitmapSize(gpuImage.getBitmapSrc().getWidth(), gpuImage.getBitmapSrc().getHeight());
        filter.setSharpness(percentCorrected);
    }

    @Override
    protected AdjustAction applyFilterChild() {
        // Unlike the preview, the action gets the unscaled percent.
        return new AdjustAction("sharpness2", getSeekBar().getPercent(), this.getContext());
    }
}
