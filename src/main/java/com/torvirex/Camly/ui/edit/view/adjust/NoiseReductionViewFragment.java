/*
 * Noise reduction tool that blends a 3x3 convolution kernel from identity toward a smoothing
 * kernel as the slider rises. The blended kernel goes to a texture-scale filter together with the
 * texel size of the current image.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.Camly.utils.gpufilters.GPUImage3x3TextureScaleFilter;

public class NoiseReductionViewFragment extends BasePercentViewFragment {
    /**
     * Target kernel with weights 1/16, 1/8 and 1/4 that sum to 1, so full strength keeps overall
     * brightness.
     */
    private float[] matrix = new float[]{
            1.0f / 16f, 1.0f / 8f, 1.0f / 16f,
            1.0f / 8f, 1.0f / 4f, 1.0f / 8f,
            1.0f / 16f, 1.0f / 8f, 1.0f / 16f
    };
    private GPUImage3x3TextureScaleFilter filter;
    /**
     * Identity kernel used at percent 0: only the centre pixel counts, which leaves the image
     * unchanged.
     */
    private float[] matrixInit = new float[]{
            0, 0, 0,
            0, 1, 0,
            0, 0, 0
    };

    public NoiseReductionViewFragment(Context context) {
        super(context);
    }

    public NoiseReductionViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoiseReductionViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected AdjustAction applyFilterChild() {

        return new AdjustAction("noisereduction", getSeekBar().getPercent(), getContext());
    }

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.ReduceNoise";
    }

    /**
     * Linear interpolation: percent 0 returns test and percent 1 returns test2.
     */
    private double average(double test, double test2, double percent) {
        return test + (test2 - test) * (percent);
    }

    @Override
    protected void init() {
        super.init();
        getSeekBar().setCountItems(10);
        getSeekBar().setPercent(0.0);
        getSeekBar().setFromZero(true);
        setTitle(R.string.edit_tool_lights_face_blur);
    }

    @Override
    protected void updatePercentage(float percent) {
        if (filter == null) {
            filter = new GPUImage3x3TextureScaleFilter();
        }
        gpuImage.setFilter(filter);


        // Each weight is interpolated on its own, and since both kernels sum to 1, every blend
        // does too. At percent 0.5 the centre is 0.625, edges 0.0625 and corners 0.03125, which
        // add up to 1.
        float[] matrixToApply = new float[matrix.length];
        for (int i = 0; i < matrixToApply.length; i++) {
            matrixToApply[i] = (float) average(matrixInit[i], matrix[i], percent);
        }

        filter.setConvolutionKernel(matrixToApply);

        if (gpuImage.getBitmapSrc() != null && !gpuImage.getBitmapSrc().isRecycled()) {
            Bitmap bmp = gpuImage.getBitmapSrc();
            if (bmp != null) {
                // One texel in normalized texture coordinates, e.g. 1/1000 = 0.001 for a
                // 1000-pixel-wide image.
                filter.setTexelWidth(1f / bmp.getWidth());
                filter.setTexelHeight(1f / bmp.getHeight());
            }
        }
    }
}
