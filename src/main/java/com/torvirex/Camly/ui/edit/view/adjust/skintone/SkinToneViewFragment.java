/*
 * Previews and records a skin tone adjustment on the shared GPU image. The seek bar percentage
 * sets the blend force of a GPUImageSkinTone filter, which also gets a fixed search color, a
 * search sensitivity and a blend color picked in a ColorSelectorPanel. Each change goes through
 * updatePercentage and then a render request. applyFilterChild copies the same values into the
 * first Effect of an AdjustAction, so the saved step matches the preview.
 */
package com.torvirex.Camly.ui.edit.view.adjust.skintone;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.torvirex.Camly.R;
import com.torvirex.Camly.storage.model.Effect;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.Camly.ui.edit.view.adjust.BasePercentViewFragment;
import com.torvirex.Camly.utils.gpufilters.GPUImageSkinTone;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class SkinToneViewFragment extends BasePercentViewFragment {

    /**
     * Created lazily by updatePercentage once a usable source bitmap exists; null until then, and
     * no parameters are applied while it is null.
     */
    private GPUImageSkinTone filter;
    private ColorSelectorPanel colorSelectorPanel;
    /**
     * Blend color, replaced by each ColorSelectorPanel selection and saved as a hex string in the
     * Effect.
     */
    private Integer color = Color.parseColor("#eed6be");
    /**
     * Search color and sensitivity never change here; they go to the filter as they are and into
     * the Effect, with the color converted to HSL.
     */
    private Integer searchColor = Color.parseColor("#fe7200");
    private float searchSensitivity = 0.15f;

    public SkinToneViewFragment(Context context) {
        super(context);
    }

    public SkinToneViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SkinToneViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void updateColor() {
        // Reapplies all filter parameters at the current seek bar value, so a newly picked blend
        // color shows at the present strength.
        updatePercentage((float) (getSeekBar().getPercent() * 1.0));
        if (gpuImage != null) {
            gpuImage.requestRender();
        }
    }

    @Override
    protected AdjustAction applyFilterChild() {
        double value = getSeekBar().getPercent();
        AdjustAction act = new AdjustAction("skin_tone", value, getContext());
        Effect effect = act.getFilter().getEffects().get(0);
        effect.setHsl(GPUImageSkinTone.Companion.colorToHsl(searchColor));
        effect.setSensitivity(searchSensitivity);
        effect.setValue(value);
        // Integer.toHexString writes the ARGB int without a '#'. A color parsed from a six digit
        // string has full alpha, so 0xff000001 is stored as "ff000001".
        effect.setColor(Integer.toHexString(color));
        return act;
    }

    @Override
    protected int getBaseLayout() {
        return R.layout.view_edit_lights_sun_skin_tone;
    }

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.SkinTone";
    }

    @Override
    protected void init() {
        super.init();

        setTitle(R.string.edit_tool_lights_skintone);
        // Starts at 0.7, counted from zero, in ten steps.
        getSeekBar().setPercent(0.7);
        getSeekBar().setFromZero(true);
        getSeekBar().setCountItems(10);

        setPurchaseBySubscription(false);

        this.colorSelectorPanel = (ColorSelectorPanel) findViewById(R.id.colorSelectorPanel);
        this.colorSelectorPanel.setListener(new Function1<Integer, Unit>() {
            @Override
            public Unit invoke(Integer color) {
                SkinToneViewFragment.this.color = color;
                updateColor();
                return null;
            }
        });

    }

    @Override
    protected void onCancel() {
        super.onCancel();

    }

    @Override
    protected void updatePercentage(float value) {
        // A recycled or missing source bitmap defers filter creation to a later call.
        if (filter == null && gpuImage.getBitmapSrc() != null
                && !gpuImage.getBitmapSrc().isRecycled()) {
            filter = new GPUImageSkinTone();
        }
        if (filter != null) {
            // The filter is set again and all four parameters are pushed on every call, so any
            // later value change reaches the shader.
            gpuImage.setFilter(filter);
            filter.setHslSearchColor(searchColor);
            filter.setHslSearchSensitivity(searchSensitivity);
            filter.setBlendColor(color);
            filter.setBlendForce(value);
        }
    }
}
