/*
 * Applies a color tone by giving each RGB channel its own tone curve. Every curve is the identity
 * except for its midpoint, which rises with the seek bar percent times that channel's share of the
 * picked color. The GPUImageToneCurveFilter is created lazily once a source bitmap is available,
 * and every updatePercentage call rebuilds all three curves. applyFilterChild saves an
 * AdjustAction tagged "color_tone2" with the raw percent and the hex color.
 */
package com.torvirex.Camly.ui.edit.view.adjust.colorLight;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.AttributeSet;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.storage.model.Effect;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.Camly.ui.edit.view.adjust.BasePercentViewFragment;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;

/**
 *
 * Lights -> Color tone
 *
 */
public class ColorToneViewFragment extends BasePercentViewFragment {
    private ColorSelectorPanel colorSelectorPanel;
    private Integer color = Color.WHITE;
    private GPUImageToneCurveFilter filter;

    public ColorToneViewFragment(Context context) {
        super(context);
    }

    public ColorToneViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorToneViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getBaseLayout() {
        return R.layout.view_edit_lights_sun_color_light;
    }

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.ColorTone";
    }

    @Override
    protected void init() {
        super.init();
        setTitle(R.string.edit_tool_lights_toon);

        // At 0 the midpoint stays at 0.5, so the curves start as the identity.
        getSeekBar().setPercent(0);
        getSeekBar().setFromZero(true);
        getSeekBar().setCountItems(10);

        // A stored settings flag marks this tool as available only by subscription.
        if (InitDI.Companion.injectSettingsApp().getBoolean("is_tint_paid", false)){
            setPurchaseBySubscription(true);
        }

        colorSelectorPanel = findViewById(R.id.colorSelectorPanel);
        // A newly picked color replaces the stored one and immediately rebuilds the curves.
        colorSelectorPanel.setListener((color) -> {
            ColorToneViewFragment.this.color = color;
            updateColor();
            return null;
        });
    }

    /**
     * Five points with x at 0, 0.25, 0.5, 0.75 and 1. Only the middle point moves, to v = 0.5 +
     * percent*kColor*0.5, so v lies between 0.5 and 1 when both factors are between 0 and 1. For
     * example, percent 0.6 with a red component of 255 gives 0.8, while a blue component of 0
     * keeps 0.5.
     */
    private PointF[] createPoints(double kColor) {
        PointF[] points = new PointF[5];
        points[0] = new PointF(0, 0);
        points[1] = new PointF(0.25f, 0.25f);
        points[3] = new PointF(0.75f, 0.75f);
        points[4] = new PointF(1, 1);

        double v = 0.5 + 1 * getSeekBar().getPercent() * kColor * 0.5d;
        points[2] = new PointF(0.5f, (float) v);
        return points;
    }

    private PointF[] createPointsBlue() {
        // The channel is scaled to 0..1 before it scales the midpoint shift.
        return createPoints(1d * Color.blue(color) / 255d);
    }

    private PointF[] createPointsGreed() {
        return createPoints(1d * Color.green(color) / 255d);
    }

    private PointF[] createPointsRed() {
        return createPoints(1d * Color.red(color) / 255d);
    }

    private void updateColor() {
        // The argument is not used by the curve code, which reads the seek bar directly through
        // createPoints.
        updatePercentage((float) (getSeekBar().getPercent() * 1));
        if (gpuImage != null) {
            gpuImage.requestRender();
        }
    }

    @Override
    protected void onCancel() {
        super.onCancel();
    }

    @Override
    protected void updatePercentage(float percent) {
        // The filter is created at most once, and only when the source bitmap exists and is not
        // recycled. gpuImage must be non-null here.
        if (filter == null && gpuImage.getBitmapSrc() != null && !gpuImage.getBitmapSrc().isRecycled()) {
            filter = new GPUImageToneCurveFilter();
        }

        if (filter != null) {
            // The filter is reinstalled and all three curves are recomputed on each call, so the
            // preview follows both the seek bar and the color.
            gpuImage.setFilter(filter);

            filter.setRedControlPoints(createPointsRed());
            filter.setGreenControlPoints(createPointsGreed());
            filter.setBlueControlPoints(createPointsBlue());
        }
    }

    @Override
    protected AdjustAction applyFilterChild() {
        double percent = getSeekBar().getPercent();

        // Stores the raw seek percent, not the derived midpoint.
        AdjustAction action = new AdjustAction("color_tone2", percent, getContext());

        // set color to new action
        List<Effect> list = action.getFilter().getEffects();
        // Requires at least one effect in the action's filter, and the color is written into the
        // first one.
        Effect effect = list.get(0);

        effect.setColor(Integer.toHexString(color));
        return action;
    }
}
