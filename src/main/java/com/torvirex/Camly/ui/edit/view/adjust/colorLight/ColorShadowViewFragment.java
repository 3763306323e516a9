/*
 * Tints the shadows of the edited image: the seek bar sets shadow strength and a color panel picks
 * the tint. A GPUImageColorLightFilter is built lazily on the first updatePercentage call that
 * finds a usable source bitmap. That call also derives a light barrier from the mean brightness of
 * a blurred 100x100 thumbnail. Later calls reuse the filter, bitmapBlur and color fields, and a
 * color change re-runs updatePercentage before the RGB constants are set. applyFilterChild turns
 * the current state into an AdjustAction tagged "color_shadows" and stores the color in hex.
 */
package com.torvirex.Camly.ui.edit.view.adjust.colorLight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.storage.model.Effect;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.Camly.ui.edit.view.adjust.BasePercentViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.Blur;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageColorLightFilter;

/**
 *
 * Lights -> Tint shadow
 *
 */
public class ColorShadowViewFragment extends BasePercentViewFragment {
    private ColorSelectorPanel colorSelectorPanel;
    /**
     * The default white gives all three RGB constants a value of 1.0 until a color is picked.
     */
    private Integer color = Color.WHITE;
    private GPUImageColorLightFilter filter;
    private Bitmap bitmapBlur;

    public ColorShadowViewFragment(Context context) {
        super(context);
    }

    public ColorShadowViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorShadowViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getBaseLayout() {
        return R.layout.view_edit_lights_sun_color_light;
    }

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.ColorShadows";
    }

    @Override
    protected void init() {
        super.init();
        setTitle(R.string.edit_tool_lights_color_shadow);

        // Starting at the middle makes setShadows receive 2*0.5-1 = 0, the neutral value.
        getSeekBar().setPercent(0.5);

        // A stored settings flag marks this tool as available only by subscription.
        if (InitDI.Companion.injectSettingsApp().getBoolean("is_tint_shadow_paid", false)){
            setPurchaseBySubscription(true);
        }

        colorSelectorPanel = findViewById(R.id.colorSelectorPanel);
        // Stores the picked color and reapplies it straight away. The lambda returns null as the
        // callback's result.
        colorSelectorPanel.setListener((color) -> {
            ColorShadowViewFragment.this.color = color;
            updateColor();
            return null;
        });
    }

    private void updateColor() {
        // This runs first so that the filter exists, if it can be built, before the constants
        // below are written to it.
        updatePercentage((float) (getSeekBar().getPercent() * 1));
        if (filter != null) {
            // Each channel is scaled to 0..1; for example, color 0xFF8000 gives 1.0, about 0.502
            // and 0.
            filter.setRConst(1f * Color.red(color) / 255f);
            filter.setGConst(1f * Color.green(color) / 255f);
            filter.setBConst(1f * Color.blue(color) / 255f);
        }
        if (gpuImage != null) {
            gpuImage.requestRender();
        }
    }

    @Override
    protected void onImageSetted() {

    }

    @Override
    protected void onCancel() {
        super.onCancel();
        if (bitmapBlur != null) {
            bitmapBlur.recycle();
        }
    }

    @Override
    protected void updatePercentage(float percent) {
        // The filter is built only once. This requires both fields to be null and the source
        // bitmap to exist and not be recycled. gpuImage itself must already be non-null, because
        // it is dereferenced here.
        if (filter == null && bitmapBlur == null && gpuImage.getBitmapSrc() != null && !gpuImage.getBitmapSrc().isRecycled()) {
            filter = new GPUImageColorLightFilter();

            // Shrinking the image to 100x100 bounds the blur and the brightness loop below to
            // 10,000 pixels.
            bitmapBlur = Bitmap.createScaledBitmap(gpuImage.getBitmapSrc(), 100, 100, true);
            Bitmap newBlurBitmap = Blur.blur(bitmapBlur, 10);

            if (newBlurBitmap != null && newBlurBitmap != bitmapBlur) { // blur returned a new bitmap, drop the scaled copy
                bitmapBlur.recycle();
            }
            bitmapBlur = newBlurBitmap;

            filter.setBitmap(bitmapBlur);

            Log.e("TAG_","bitmap created " + bitmapBlur);

            // Sums each pixel's brightness, taken as the mean of R, G and B divided by 255, so
            // each term falls between 0 and 1.
            double sum = 0;
            for (int x = 0; x < bitmapBlur.getWidth(); x++) {
                for (int y = 0; y < bitmapBlur.getHeight(); y++) {
                    int pixel = bitmapBlur.getPixel(x, y);
                    sum += (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) * 1d / 3f / 255f;
                }
            }

            double light = sum / (bitmapBlur.getWidth() * bitmapBlur.getHeight());
            // The barrier is 1 minus the mean brightness plus 0.14, clamped to 0..1. A mean of 0.6
            // gives 0.54, a mean of 0.9 gives 0.24, and a mean of 0.1 gives 1.04, which is capped
            // at 1.
            light = Math.max(0, 1 - light + 0.14);
            light = Math.min(light, 1);
            filter.setLightBarier((float) light);

            Log.e("TAG_","bitmap created " + bitmapBlur);
            Log.e("TAG_","light =  " + light);
        }

        // On every call the filter and blur bitmap are reinstalled. Highlights stay fixed at 1,
        // and percent 0..1 maps to shadows -1..1, so 0.25 gives -0.5.
        if (filter != null){
            gpuImage.setFilter(filter);
            filter.setBitmap(bitmapBlur);

            filter.setHighlights(1f);
            filter.setShadows((2f * (float) percent) - 1f);
        }
    }

    @Override
    protected AdjustAction applyFilterChild() {
        // The saved amount uses the same percent*2-1 mapping as setShadows.
        AdjustAction action = new AdjustAction("color_shadows", getSeekBar().getPercent() * 2 - 1, getContext());
        
        // set color to new action
        List<Effect> list = action.getFilter().getEffects();
        // Expects the action's filter to hold at least one effect, and writes the color into the
        // first one.
        Effect effect = list.get(0);

        // The full ARGB int is saved as hex, so white (-1) is stored as "ffffffff".
        effect.setColor(Integer.toHexString(color));
        return action;
    }
}
