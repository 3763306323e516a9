/*
 * Applies a two-sided tone around the seek bar's middle. The distance from the middle sets the
 * strength, and the side picks one of two fixed colors: #550055 above the middle and #005500
 * otherwise. That color then bends each channel's tone-curve midpoint, as in the color tone tool,
 * but the red and blue inputs are swapped. applyFilterChild records an AdjustAction tagged
 * "color_tone2" with the distance and the chosen color.
 */
package com.torvirex.Camly.ui.edit.view.adjust.colorLight;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.AttributeSet;

import com.torvirex.Camly.R;
import com.torvirex.Camly.storage.model.Effect;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.Camly.ui.edit.view.adjust.BasePercentViewFragment;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;

/**
 *
 * Lights -> Instasize tone
 *
 */
public class InstasizeToneViewFragment extends BasePercentViewFragment {
    /**
     * Both colors have equal red and blue components, which is why swapping those channels below
     * does not change the curves.
     */
    private static Integer positiveColor = Color.parseColor("#550055");
    private static Integer negativeColor = Color.parseColor("#005500");


    private Integer color = Color.WHITE;
    private GPUImageToneCurveFilter filter;

    public InstasizeToneViewFragment(Context context) {
        super(context);
    }

    public InstasizeToneViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InstasizeToneViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.InstasizeTone";
    }

    /**
     * Distance of the seek bar from its middle, scaled to 0..1.
     */
    private double seekPercentToValue() {
        return seekPercentToValue(getSeekBar().getPercent());
    }

    /**
     * For example, 0.5 gives 0, 0.25 gives 0.5, and 1.0 gives 1.
     */
    private double seekPercentToValue(double percent) {
        return Math.abs(((percent - 0.5d) * 2d));
    }

    @Override
    protected void init() {
        super.init();
        setTitle(R.string.edit_tool_lights_instasize_tone);

        // Starting at the middle gives strength 0, so every curve begins as the identity.
        getSeekBar().setPercent(0.5f);


    }

    private PointF[] createPoints(double kColor) {
        PointF[] points = new PointF[5];
        points[0] = new PointF(0, 0);
        points[1] = new PointF(0.25f, 0.25f);
        points[3] = new PointF(0.75f, 0.75f);
        points[4] = new PointF(1, 1);

        // Strength comes from the distance to the middle, so both ends of the bar move the
        // midpoint up. At the right end with #550055, the red and blue components are 85/255,
        // about 0.333, which gives a midpoint of about 0.667.
        double v = 0.5 + 1 * seekPercentToValue() * kColor * 0.5d;
        points[2] = new PointF(0.5f, (float) v);
        return points;
    }

    private PointF[] createPointsBlue() {
        return createPoints(1d * Color.blue(color) / 255d);
    }

    private PointF[] createPointsGreed() {
        return createPoints(1d * Color.green(color) / 255d);
    }

    private PointF[] createPointsRed() {
        return createPoints(1d * Color.red(color) / 255d);
    }

    @Override
    protected void onCancel() {
        super.onCancel();
    }

    @Override
    protected void updatePercentage(float percent) {
        if (filter == null && gpuImage.getBitmapSrc() != null && !gpuImage.getBitmapSrc().isRecycled()) {
            filter = new GPUImageToneCurveFilter();
        }

        if (filter != null) {
            gpuImage.setFilter(filter);

            // The color is chosen only here, so it keeps its white default until the first call
            // that has a filter. A percent of exactly 0.5 picks the negative color, but the
            // strength there is 0.
            color = (percent > 0.5) ? positiveColor : negativeColor;

            // The red curve takes the blue component and the blue curve takes the red one.
            filter.setRedControlPoints(createPointsBlue());
            filter.setGreenControlPoints(createPointsGreed());
            filter.setBlueControlPoints(createPointsRed());
        }
    }

    @Override
    protected AdjustAction applyFilterChild() {
        // Saves the 0..1 distance, so the side of the bar is kept only through the color.
        double percent = seekPercentToValue();

        AdjustAction action = new AdjustAction("color_tone2", percent, getContext());

        // set color to new action
        List<Effect> list = action.getFilter().getEffects();
        Effect effect = list.get(0);

        // The chosen ARGB color is written in hex into the first effect, so #550055 becomes
        // "ff550055".
        effect.setColor(Integer.toHexString(color));
        return action;
    }
}
