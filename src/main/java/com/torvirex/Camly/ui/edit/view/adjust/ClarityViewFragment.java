/*
 * Clarity adjustment panel on top of the percent-slider base view. It starts with the slider at
 * the middle. On the first usable slider update it builds one GPUImageClarityFilter from a 100x100
 * blurred copy of the source image, with a light barrier derived from that copy's average
 * brightness. Each update then maps the slider to the filter's shadows value. Apply turns the
 * slider into an AdjustAction named "clarity", and cancel recycles the blurred copy.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;

import jp.co.cyberagent.android.gpuimage.GPUImageClarityFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;

public class ClarityViewFragment extends BasePercentViewFragment {
    /**
     * filter and bitmapBlur are built together in updatePercentage and then act as the marker that
     * building is done.
     */
    private GPUImageClarityFilter filter;
    private GPUImageFilterGroup mixFilter;
    private Bitmap bitmapBlur;

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.Clarity";
    }

    public ClarityViewFragment(Context context) {
        super(context);
    }

    public ClarityViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClarityViewFragment(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    @Override
    protected void init() {
        super.init();
        setTitle(R.string.edit_tool_lights_clarity);
        // 0.5 is the neutral position: it maps to 0 both in applyFilterChild and in the shadows
        // value.
        getSeekBar().setPercent(.5);
    }


    @Override
    protected void onCancel() {
        super.onCancel();
        if (bitmapBlur != null) {
            // Releases the downscaled blurred copy made in updatePercentage.
            bitmapBlur.recycle();
        }
    }

    @Override
    protected void onImageSetted() {
    }

    @Override
    protected AdjustAction applyFilterChild() {
        // Maps slider 0..1 to -1..1, e.g. 0.75 gives 0.5 and 0.5 gives 0.
        AdjustAction action = new AdjustAction("clarity", getSeekBar().getPercent() * 2d - 1d, getContext());
        return action;
    }

    @Override
    protected void updatePercentage(float percent) {
        // Build once, and only when a source bitmap exists and has not been recycled.
        if (filter == null && bitmapBlur == null && gpuImage != null && gpuImage.getBitmapSrc() != null && !gpuImage.getBitmapSrc().isRecycled()) {
            filter = new GPUImageClarityFilter();
            bitmapBlur = Bitmap.createScaledBitmap(gpuImage.getBitmapSrc(), 100, 100, true);
            Bitmap temp = Blur.blur(bitmapBlur, 3);
            // Blur.blur may hand back the same bitmap or a new one, so the scaled copy is recycled
            // only when a different, non-null result came back.
            if (temp != null && temp != bitmapBlur) {
                bitmapBlur.recycle();
            }
            bitmapBlur = temp;
            filter.setBitmap(bitmapBlur);
            Log.e("TAG_", "bitmap created " + bitmapBlur);

            // average brightness of the blurred image
            double light = 0d;
            for (int x = 0; x < bitmapBlur.getWidth(); x++) {
                for (int y = 0; y < bitmapBlur.getHeight(); y++) {
                    int pixel = bitmapBlur.getPixel(x, y);
                    light += (1d * (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3d / 255d);
                }
            }

            light /= bitmapBlur.getWidth() * bitmapBlur.getHeight();
            // Averages over all 10,000 pixels, then inverts and shifts: an average of 0.5 gives
            // 0.64, a bright 0.9 gives 0.24, and a dark 0.1 gives 1.04, which the next line clamps
            // to 1.
            light = 1 - light + 0.14d;

            light = Math.min(Math.max(0, light), 1d);
            filter.setLightBarier((float) light);

            Log.e("TAG_", "bitmap created " + bitmapBlur);
            Log.e("TAG_", "light =  " + light);
        }

        // With no usable source and nothing built, asks the hosting EditActivity to restore its
        // image from the undo bitmap; the cast needs the context to be that activity.
        if ((gpuImage == null || gpuImage.getBitmapSrc() == null || gpuImage.getBitmapSrc().isRecycled()) && bitmapBlur == null && getContext() != null) {
            ((EditActivity) getContext()).restoreFromUndoBitmap();
        }

        if (filter != null) {
            // The filter is set again on every update because the base view's touch listener swaps
            // in a plain GPUImageFilter while the image is pressed.
            gpuImage.setFilter(filter);
            filter.setBitmap(bitmapBlur);
            filter.setHighlights(1f);
            // Same -1..1 mapping as applyFilterChild, e.g. a percent of 0.25 gives -0.5.
            filter.setShadows((float) (2d * percent - 1d));
        }
    }

}
