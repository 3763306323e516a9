/*
 * Tints an image's shadows with a chosen color through a GPU lighten blend, using a one-pixel
 * bitmap that holds a color between black and the selected color as the blend layer. Slider moves
 * and color picks both end in updatePercentage. That method builds the filter lazily once the GPU
 * image has a live source bitmap, then repaints the pixel, hands it to the filter and requests a
 * render. applyFilterChild stores the raw percent and the color as hex in a history action, and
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

import jp.co.cyberagent.android.gpuimage.GPUImageLightenBlendFilter;

import kotlin.Unit;

public class ColorShadowBlendViewFragment extends BasePercentViewFragment {
    /**
     * Under a lighten blend a black pixel leaves the image unchanged. A brighter pixel raises
     * every darker channel up to its own value.
     */
    private Bitmap bitmapBlur = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    private Integer color = Color.WHITE;
    private ColorSelectorPanel colorSelectorPanel;
    private GPUImageLightenBlendFilter filter;

    public Unit onColorSelected(Integer color) {
        this.color = color;
        updateColor();
        return null;
    }

    public ColorShadowBlendViewFragment(Context context) {
        super(context);
    }

    public ColorShadowBlendViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorShadowBlendViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.ColorShadowsBlend";
    }

    @Override
    protected void init() {
        super.init();
        setTitle(R.string.edit_tool_lights_color_shadow_blend);
        // The slider starts at 0.5, so with the default white the layer is about (127, 127, 127)
        // and any channel below 127 is raised to that level.
        getSeekBar().setPercent(0.5d);
        getSeekBar().setFromZero(true);
        getSeekBar().setCountItems(10);
        this.colorSelectorPanel = (ColorSelectorPanel) findViewById(R.id.colorSelectorPanel);
        this.colorSelectorPanel.setListener(new ColorShadowBlendColorListener(this));
    }

    @Override
    protected void onCancel() {
        super.onCancel();
        Bitmap bitmap = this.bitmapBlur;
        // The field is not cleared, so a later update skips drawing through the isRecycled check
        // but still requests a render.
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
        AdjustAction adjustAction = new AdjustAction("color_shadows_blend", getSeekBar().getPercent(), getContext());
        // The hex string keeps the alpha byte, and get(0) needs the action to hold at least one
        // effect.
        adjustAction.getFilter().getEffects().get(0).setColor(Integer.toHexString(this.color.intValue()));
        return adjustAction;
    }

    private void updateColor() {
        updatePercentage((float) (getSeekBar().getPercent() * 1.0d));
    }

    @Override
    protected void updatePercentage(float progressImage) {
        if (this.filter == null && this.gpuImage.getBitmapSrc() != null && !this.gpuImage.getBitmapSrc().isRecycled()) {
            this.filter = new GPUImageLightenBlendFilter();
            // This solid fill is overwritten by the blended fill later in the same call, and the
            // bitmap is handed to the filter only at that later point.
            new Canvas(this.bitmapBlur).drawColor(this.color.intValue());
            this.gpuImage.setFilter(this.filter);
        }
        if (this.filter != null) {
            Bitmap bitmap = this.bitmapBlur;
            if (!(bitmap == null || bitmap.isRecycled())) {
                new Canvas(this.bitmapBlur).drawColor(ColorUtils.blendARGB(Color.rgb(0, 0, 0), this.color.intValue(), progressImage));
                this.filter.setBitmap(this.bitmapBlur);
            }
        }
        this.gpuImage.requestRender();
    }
}
