/*
 * Applies a vignette by overlay-blending a mask onto the image with GPUImageOverlayBlendFilter.
 * The first updatePercentage call that finds a live source bitmap renders VignetDrawable into a
 * quarter-size mask and builds the filter. Every call then installs the filter and passes the
 * percent as its mix. The slider starts at zero, the result is saved as a "vignette" AdjustAction,
 * and cancelling recycles the mask.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;

import jp.co.cyberagent.android.gpuimage.GPUImageOverlayBlendFilter;

public class VignetViewFragment extends BasePercentViewFragment {
    private GPUImageOverlayBlendFilter filter;
    private Bitmap bitmapMask;
    /**
     * Mask sides are the source sides divided by this, with integer truncation: a 4000x3000 source
     * gives a 1000x750 mask.
     */
    private final static int MASK_SCALE_DOWN = 4;

    public VignetViewFragment(Context context) {
        super(context);
    }

    public VignetViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VignetViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected AdjustAction applyFilterChild() {
        return new AdjustAction("vignette", getSeekBar().getPercent(), getContext());
    }

    @Override
    public void close() {
        super.close();
    }

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.Vignette";
    }

    @Override
    protected void init() {
        super.init();
        setTitle(R.string.edit_tool_lights_vignet);

        // The slider starts at zero, so the vignette begins with no strength.
        getSeekBar().setPercent(0d);
        getSeekBar().setFromZero(true);
    }

    @Override
    protected void onCancel() {
        super.onCancel();
        if (bitmapMask != null)
            bitmapMask.recycle();
    }

    @Override
    protected void updatePercentage(float percent) {

        // Build the vignette mask once, at a reduced size of the source image
        if (filter == null && bitmapMask == null && gpuImage != null && gpuImage.getBitmapSrc() != null && !gpuImage.getBitmapSrc().isRecycled()) {
            try {
                Bitmap source = gpuImage.getBitmapSrc();
                bitmapMask = Bitmap.createBitmap(source.getWidth() / MASK_SCALE_DOWN, source.getHeight() / MASK_SCALE_DOWN, Bitmap.Config.ARGB_8888);
                VignetDrawable vignetDrawable = new VignetDrawable(getContext());
                vignetDrawable.setBounds(0, 0, bitmapMask.getWidth(), bitmapMask.getHeight());
                // Full alpha here, so the mask strength is set only by the mix passed in
                // updatePercentage.
                vignetDrawable.setAlpha(255);
                vignetDrawable.draw(new Canvas(bitmapMask));
                filter = new GPUImageOverlayBlendFilter();
                filter.setBitmap(bitmapMask);
            } catch (Throwable e) {
                // When creation throws, filter stays null and the block below leaves gpuImage
                // unchanged.
                e.printStackTrace();
            }
        }

        if (filter != null && gpuImage != null) {
            gpuImage.setFilter(filter);
            filter.setMix(percent);
        }
    }

    /**
     * Overridden with an empty body, so setting an image triggers nothing in this fragment.
     */
    @Override
    protected void onImageSetted() {
    }
}
