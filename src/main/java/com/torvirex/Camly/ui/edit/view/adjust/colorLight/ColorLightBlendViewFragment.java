/*
 * Tints an image's highlights with a chosen color through a GPU darken blend, using a one-pixel
 * bitmap filled with a color between white and the selected color as the blend layer. Slider
 * changes and color picks both end in updatePercentage. That method builds the filter lazily once
 * the GPU image has a live source bitmap, then repaints the pixel, hands it to the filter and
 * requests a render. applyFilterChild turns the same percent and color into a history action, and
 * onCancel recycles the pixel bitmap.
 */
package com.torvirex.Camly.ui.edit.view.adjust.colorLight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.core.graphics.ColorUtils;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.Camly.ui.edit.view.adjust.BasePercentViewFragment;

import jp.co.cyberagent.android.gpuimage.GPUImageDarkenBlendFilter;

import kotlin.Unit;

public class ColorLightBlendViewFragment extends BasePercentViewFragment {
    /**
     * This stays 1x1 and is repainted in place on every update. Under a darken blend a white layer
     * leaves the picture unchanged, while a full color caps each channel at that color's value.
     */
    private Bitmap bitmapBlur = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    private Integer color = Color.WHITE;
    private ColorSelectorPanel colorSelectorPanel;
    private GPUImageDarkenBlendFilter filter;

    /**
     * The color must not be null, because every later use unboxes it with intValue. The method
     * re-renders with the slider's current percent and returns null.
     */
    public Unit onColorSelected(Integer color) {
        this.color = color;
        updateColor();
        return null;
    }

    public ColorLightBlendViewFragment(Context context) {
        super(context);
    }

    public ColorLightBlendViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorLightBlendViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.ColorHighlightsBlend";
    }

    @Override
    protected void init() {
        super.init();
        setTitle(R.string.edit_tool_lights_color_light_blend);
        getSeekBar().setPercent(0.0d);
        getSeekBar().setFromZero(true);
        getSeekBar().setCountItems(10);
        this.colorSelectorPanel = (ColorSelectorPanel) findViewById(R.id.colorSelectorPanel);
        this.colorSelectorPanel.setListener(new ColorLightBlendColorListener(this));
    }

    @Override
    protected void onCancel() {
        super.onCancel();
        Bitmap bitmap = this.bitmapBlur;
        // The field is not cleared here, so later updates depend on the isRecycled check to avoid
        // drawing onto the freed bitmap.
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
        AdjustAction adjustAction = new AdjustAction("color_highlights_blend", getSeekBar().getPercent(), getContext());
        // Integer.toHexString keeps the alpha byte, so the default white is stored as "ffffffff".
        // The get(0) call needs the action to carry at least one effect.
        adjustAction.getFilter().getEffects().get(0).setColor(Integer.toHexString(this.color.intValue()));
        return adjustAction;
    }

    private void updateColor() {
        updatePercentage((float) (getSeekBar().getPercent() * 1.0d));
    }

    @Override
    protected void updatePercentage(float progressImage) {
        if (this.filter == null && this.gpuImage.getBitmapSrc() != null && !this.gpuImage.getBitmapSrc().isRecycled()) {
            this.filter = new GPUImageDarkenBlendFilter();
            this.filter.setBitmap(this.bitmapBlur);
            this.gpuImage.setFilter(this.filter);
        }
        if (this.filter != null) {
            Bitmap bitmap = this.bitmapBlur;
            if (!(bitmap == null || bitmap.isRecycled())) {
                // Interpolates from white toward the chosen color by progress. For red at 0.5 the
                // pixel becomes roughly (255, 127, 127).
                new Canvas(this.bitmapBlur).drawColor(ColorUtils.blendARGB(Color.rgb(255, 255, 255), this.color.intValue(), progressImage));
                this.filter.setBitmap(this.bitmapBlur);
            }
        }
        this.gpuImage.requestRender();
    }
}
