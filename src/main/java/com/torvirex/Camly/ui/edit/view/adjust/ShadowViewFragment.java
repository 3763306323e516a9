/*
 * Lightens or darkens shadows in the preview with a highlight/shadow filter guided by a blurred
 * thumbnail of the source image, and records the seek-bar value as a "shadows" AdjustAction. The
 * thumbnail, the filter and its light barrier are built once, on the first updatePercentage call
 * that finds a usable source bitmap. Later calls only reapply the shadow amount.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;

import jp.co.cyberagent.android.gpuimage.GPUImageHighlightShadowBlurFilter;

public class ShadowViewFragment extends BasePercentViewFragment {
    private GPUImageHighlightShadowBlurFilter filter;
    private Bitmap bitmapBlur;

    public ShadowViewFragment(Context context) {
        super(context);
    }

    public ShadowViewFragment(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public ShadowViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.Shadows";
    }

    protected void init() {
        super.init();
        setTitle(R.string.edit_tool_lights_shadow);
        // Starts at the midpoint, which maps to a shadow amount of 0 in both updatePercentage and
        // applyFilterChild.
        getSeekBar().setPercent(0.5);
    }


    @Override
    protected AdjustAction applyFilterChild() {
        return new AdjustAction("shadows", getSeekBar().getPercent() * 2.0 - 1.0, this.getContext());
    }

    @Override
    protected void onCancel() {
        super.onCancel();
        // Frees the blurred thumbnail when the tool is cancelled.
        if (bitmapBlur != null) bitmapBlur.recycle();
    }

    @Override
    protected void onImageSetted() {
    }

    @Override
    protected void updatePercentage(float percent) {
        // This block runs only while the filter is unset. The source is shrunk to 100x100 before
        // blurring, so the brightness loop reads 10,000 pixels whatever the image size. The scaled
        // copy is recycled only when Blur.blur returns a different bitmap.
        if (filter == null && bitmapBlur == null && gpuImage.getBitmapSrc() != null && !gpuImage.getBitmapSrc().isRecycled()) {
            filter = new GPUImageHighlightShadowBlurFilter();
            bitmapBlur = Bitmap.createScaledBitmap(gpuImage.getBitmapSrc(), 100, 100, true);
            Bitmap temp = Blur.blur(bitmapBlur, 10);
            if (temp != null && temp != bitmapBlur) {
                bitmapBlur.recycle();
            }
            bitmapBlur = temp;
            filter.setBitmap(bitmapBlur);
            Log.e("TAG_", "bitmap created " + bitmapBlur);
            // average brightness of the blurred preview decides the light barrier
            double value = 0;
            for (int i = 0; i < bitmapBlur.getWidth(); i++) {
                for (int j = 0; j < bitmapBlur.getHeight(); j++) {
                    int p = bitmapBlur.getPixel(i, j);
                    value += ((Color.red(p) + Color.green(p) + Color.blue(p)) * 1d / 3d / 255d);
                }
            }
            // The mean brightness in 0..1 is inverted, raised by 0.14 and clamped. A mean of 0.5
            // gives 0.64, and a mean of 0.1 gives 1.04, which is clamped to 1.
            value /= (bitmapBlur.getWidth() * bitmapBlur.getHeight());
            value = 1 - value + 0.14;
            value = Math.max(0, value);
            value = Math.min(1, value);

            filter.setLightBarier((float) value);
            Log.e("TAG_", "bitmap created " + bitmapBlur);
            Log.e("TAG_", "light =  " + value);
        }
        if (filter != null) {
            gpuImage.setFilter(filter);
            filter.setBitmap(bitmapBlur);
            filter.setHighlights(1);
            // Highlights are fixed at 1, and the slider's 0..1 maps to shadows -1..1; for example,
            // 0.75 gives 0.5.
            filter.setShadows(percent * 2.0f - 1.0f); // shadows
        }
    }
}
