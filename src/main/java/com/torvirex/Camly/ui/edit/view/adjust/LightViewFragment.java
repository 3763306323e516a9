/*
 * Adjust panel for highlights. On first use it shrinks the source to a 100x100 blurred preview,
 * which becomes both the filter's blur input and the basis for a "light barrier" taken from its
 * average brightness. The seek bar position then sets the filter's highlights value.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.Camly.utils.Utils;

import jp.co.cyberagent.android.gpuimage.GPUImageHighlightShadowBlurFilter;

public class LightViewFragment extends BasePercentViewFragment {

    public LightViewFragment(Context context) {
        super(context);
    }

    public LightViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LightViewFragment(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private GPUImageHighlightShadowBlurFilter filter;
    private Bitmap bitmapBlur;

    /**
     * Maps 0..1 to -1..1 for the stored action, so the centre 0.5 gives 0.
     */
    @Override
    protected AdjustAction applyFilterChild() {
        double percent = getSeekBar().getPercent() * 2 - 1;
        return new AdjustAction("highlights",
                percent,
                getContext()
        );
    }

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.Highlights";
    }

    @Override
    protected void init() {
        super.init();
        setTitle(R.string.edit_tool_lights_light);

        getSeekBar().setPercent(0.5);
    }

    @Override
    protected void onCancel() {
        super.onCancel();
        // Frees the preview blur built in updatePercentage.
        if (bitmapBlur != null) bitmapBlur.recycle();
    }

    /**
     * The setup block runs only once, while neither filter nor preview exists and the source is
     * usable.
     */
    protected void updatePercentage(float percentage) {
        if (filter == null && bitmapBlur == null && gpuImage.getBitmapSrc() != null && !gpuImage.getBitmapSrc().isRecycled()) {
            filter = new GPUImageHighlightShadowBlurFilter();
            bitmapBlur = Bitmap.createScaledBitmap(gpuImage.getBitmapSrc(), 100, 100, true);
            // If blur returns a new bitmap, the scaled copy is freed and the result kept.
            Bitmap result = Blur.blur(bitmapBlur, 10);
            if (result != null && result != bitmapBlur) {
                bitmapBlur.recycle();
            }
            bitmapBlur = result;
            filter.setBitmap(bitmapBlur);

            // average brightness of the blurred preview
            double sum = 0;
            for (int x = 0; x < bitmapBlur.getWidth(); x++) {
                for (int y = 0; y < bitmapBlur.getHeight(); y++) {
                    int pixel = bitmapBlur.getPixel(x, y);
                    sum += 1.0 * (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3.0 / 255.0;
                }
            }
            // The mean brightness is inverted and offset by 0.14, then clamped to 0..1. A mean of
            // 0.5 gives 0.64, and a mean of 0.1 gives 1.04, clamped to 1.
            double light = sum / (bitmapBlur.getWidth() * bitmapBlur.getHeight());
            light = 1 - light + 0.14;
            light = Math.max(0, light);
            light = Math.min(1, light);
            filter.setLightBarier((float) light);
            Log.e("TAG_", "bitmap created " + bitmapBlur);
            Log.e("TAG_", "light =  " + light);
        }
        if (filter != null && gpuImage != null) {
            gpuImage.setFilter(filter);
            // After clamping, the upper half maps to -(1 - 2(p - 0.5)): 0.75 gives -0.5 and 0.9999
            // gives -0.0002. The lower half doubles, so 0.5 gives 1 and 0.25 gives 0.5. Shadows
            // are always reset to 0.
            percentage = Utils.clampFloat(percentage, 0.00001f, 0.9999f);
            if (percentage > 0.5) {
                percentage = -1f * (1f - ((percentage - 0.5f) * 2));
            } else if (percentage <= 0.5) {
                percentage *= 2;
            }

            if (percentage == 0) return; // fast solve

            filter.setHighlights(percentage);
            filter.setShadows(0);
        }
    }
}
