/*
 * Fade panel built on a tone curve through (0, lift), (0.375, 0.375) and (1, 1). The lift raises
 * the black point by up to 64/255 as the percent goes from 0 to 1, which flattens the shadows. The
 * filter is created once, and its control points are rebuilt on every update.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;

import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;

public class FadeViewFragment extends BasePercentViewFragment {

    public FadeViewFragment(Context context) {
        super(context);
    }

    public FadeViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FadeViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        super.init();

        setTitle(R.string.edit_tool_lights_fade);
        getSeekBar().setCountItems(10);
        // Sets up a 10-item seek bar that starts at 0 and fills from zero.
        getSeekBar().setPercent(0d);
        getSeekBar().setFromZero(true);
    }

    private GPUImageToneCurveFilter filter;

    @Override
    protected void updatePercentage(float percent) {
        if (filter == null) {
            filter = new GPUImageToneCurveFilter();
        }
        gpuImage.setFilter(filter);

        PointF pointSrc = new PointF(0, 0);
        PointF pointLeft = new PointF(0.375f, 0.375f);
        PointF pointDst = new PointF(1, 1);
        // Percent 1 gives about 0.251 and 0.5 gives about 0.125; at 0 the curve starts at the
        // origin.
        float leftFadePercent = (percent * 64f) / 255f;
        pointSrc.y = leftFadePercent;
        PointF[] array = {pointSrc, pointLeft, pointDst};

        filter.setRgbCompositeControlPoints(array);
    }

    @Override
    protected AdjustAction applyFilterChild() {
        // Records the raw seek bar percent.
        return new AdjustAction("fade", getSeekBar().getPercent(),getContext());
    }

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.".concat("Fade");
    }
}
