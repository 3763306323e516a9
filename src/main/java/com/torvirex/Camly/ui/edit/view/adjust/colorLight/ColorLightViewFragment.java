/*
 * Adds colored light to the bright areas of an image through a GPUImageColorLightFilter. The
 * filter receives a blurred 100x100 copy of the source, a light barrier derived from that copy's
 * average brightness, and the chosen color as normalized RGB constants. updatePercentage maps the
 * slider, which is centered at 0.5, onto a signed highlights strength. Color picks go through
 * updateColor, which refreshes the percentage first so the filter exists before its constants are
 * set. applyFilterChild records the percent rescaled to -1..1 together with the color as hex, and
 * onCancel recycles the blurred bitmap.
 */
package com.torvirex.Camly.ui.edit.view.adjust.colorLight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.Camly.ui.edit.view.adjust.BasePercentViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.Blur;
import com.torvirex.Camly.utils.Utils;

import jp.co.cyberagent.android.gpuimage.GPUImageColorLightFilter;

import kotlin.Unit;

public class ColorLightViewFragment extends BasePercentViewFragment {
    /**
     * This is null until the first updatePercentage call with a usable source. The filter is built
     * only while this field is still null, so it is not rebuilt after onCancel recycles the
     * bitmap.
     */
    private Bitmap bitmapBlur;
    private Integer color = Color.WHITE;
    private ColorSelectorPanel colorSelectorPanel;
    private GPUImageColorLightFilter filter;

    public Unit onColorSelected(Integer color) {
        this.color = color;
        updateColor();
        return null;
    }

    public ColorLightViewFragment(Context context) {
        super(context);
    }

    public ColorLightViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorLightViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.ColorHighlights";
    }

    @Override
    protected void init() {
        super.init();
        setTitle(R.string.edit_tool_lights_color_light);
        getSeekBar().setPercent(0.5d);
        // When the stored "is_tint_light_paid" flag is true, setPurchaseBySubscription(true) is
        // applied. A missing flag counts as false.
        if (InitDI.Companion.injectSettingsApp().getBoolean("is_tint_light_paid", false)) {
            setPurchaseBySubscription(true);
        }
        this.colorSelectorPanel = (ColorSelectorPanel) findViewById(R.id.colorSelectorPanel);
        this.colorSelectorPanel.setListener(new ColorLightColorListener(this));
    }

    @Override
    protected void onCancel() {
        super.onCancel();
        Bitmap bitmap = this.bitmapBlur;
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    @Override
    protected int getBaseLayout() {
        return R.layout.view_edit_lights_sun_color_light;
    }

    @Override
    protected AdjustAction applyFilterChild() {
        // Maps the 0..1 percent onto -1..1, so the default 0.5 records 0, 0.75 records 0.5 and 0
        // records -1.
        AdjustAction adjustAction = new AdjustAction("color_highlights", (getSeekBar().getPercent() * 2.0d) - 1.0d, getContext());
        adjustAction.getFilter().getEffects().get(0).setColor(Integer.toHexString(this.color.intValue()));
        return adjustAction;
    }

    private void updateColor() {
        updatePercentage((float) (getSeekBar().getPercent() * 1.0d));
        if (this.filter != null) {
            // Each channel is scaled to 0..1. For 0xFF3366CC the three constants are 0.2, 0.4 and
            // 0.8.
            this.filter.setRConst((Color.red(this.color.intValue()) * 1.0f) / 255.0f);
            this.filter.setGConst((Color.green(this.color.intValue()) * 1.0f) / 255.0f);
            this.filter.setBConst((Color.blue(this.color.intValue()) * 1.0f) / 255.0f);
        }
        if (this.gpuImage != null) {
            this.gpuImage.requestRender();
        }
    }

    @Override
    protected void updatePercentage(float progressImage) {
        if (this.filter == null && this.bitmapBlur == null && this.gpuImage.getBitmapSrc() != null && !this.gpuImage.getBitmapSrc().isRecycled()) {
            this.filter = new GPUImageColorLightFilter();
            this.bitmapBlur = Bitmap.createScaledBitmap(this.gpuImage.getBitmapSrc(), 100, 100, true);
            Bitmap bitmapBlured = Blur.blur(this.bitmapBlur, 10);
            // If the blur returns a different bitmap, the scaled copy is recycled. If it returns
            // the same object, that object is kept.
            if (!(bitmapBlured == null || bitmapBlured == this.bitmapBlur)) {
                this.bitmapBlur.recycle();
            }
            this.bitmapBlur = bitmapBlured;
            this.filter.setBitmap(this.bitmapBlur);
            // average brightness of the blurred preview sets the light barrier
            double avg = 0.0d;
            for (int i = 0; i < this.bitmapBlur.getWidth(); i++) {
                for (int j = 0; j < this.bitmapBlur.getHeight(); j++) {
                    int color = this.bitmapBlur.getPixel(i, j);
                    avg += ((((Color.red(color) + Color.green(color)) + Color.blue(color)) * 1.0d) / 3.0d) / 255.0d;
                }
            }
            // Takes the mean brightness of the 10,000 preview pixels, inverts it, adds 0.14 and
            // clamps the result to 0..1. A uniform gray of 128 gives about 0.64, pure white gives
            // 0.14 and black clamps to 1.
            double light = Math.min(Math.max(0.0d, 1.0d - (avg / (this.bitmapBlur.getWidth() * this.bitmapBlur.getHeight())) + 0.14d), 1.0d);
            this.filter.setLightBarier((float) light);
            Log.e("TAG_", "bitmap created " + this.bitmapBlur);
            Log.e("TAG_", "light =  " + light);
        }
        if (this.filter != null) {
            // The filter is reattached on every call. This method does not request a render
            // itself; updateColor does.
            this.gpuImage.setFilter(this.filter);
            // After clamping to [0.00001, 0.9999], a value above 0.5 becomes 2p - 2, so 0.75 gives
            // -0.5. A value up to 0.5 becomes 2p, so 0.25 gives 0.5 and 0.5 gives 1.0.
            progressImage = Utils.clampFloat(progressImage, 1.0E-5f, 0.9999f);
            if (progressImage > 0.5d) {
                progressImage = (1.0f - ((progressImage - 0.5f) * 2.0f)) * -1.0f;
            } else if (progressImage <= 0.5d) {
                progressImage *= 2.0f;
            }
            if (progressImage == 0.0f) {
                return;
            }
            this.filter.setHighlights(progressImage);
            // Shadows are held at 0, so only the highlights respond to the slider.
            this.filter.setShadows(0.0f);
        }
    }
}
