/*
 * Drives an auto-lightness slider. updatePercentage previews the effect on gpuImage through a
 * FilterCurveToothPresenter. applyFilterChild records the slider percent as an "auto_brightness"
 * AdjustAction.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.torvirex.Camly.R;
import com.torvirex.Camly.storage.model.Effect;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.filters.FilterCurveToothPresenter;
import com.torvirex.Camly.utils.Utils;

public class AutoLightnessViewFragment extends BasePercentViewFragment {

    private FilterCurveToothPresenter filter;
    private Bitmap bgBitmap = null;

    public AutoLightnessViewFragment(Context context) {
        super(context);
    }

    public AutoLightnessViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoLightnessViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        super.init();
        setTitle(R.string.edit_tool_lights_auto_lightnes);
    }

    @Override
    protected AdjustAction applyFilterChild() {
        // Any failure while reading the first effect or saving the layer makes this return null
        // instead of an action.
        AdjustAction action = new AdjustAction("auto_brightness", getSeekBar().getPercent(), getContext());
        try {
            // An empty effect list throws here; the catch below turns that into a null result.
            Effect effect = action.getFilter().getEffects().get(0);
            if (bgBitmap != null)
                effect.setLayer(Utils.saveBitmapForUndo(bgBitmap, getContext()));
        } catch (Throwable e) {
            e.printStackTrace();
            action = null;
        }

        return action;
    }

    @Override
    protected void updatePercentage(float percent) {
        // The presenter is created and initialized from gpuImage's source bitmap only on the first
        // update. Later calls reuse it and change only the percent.
        if (filter == null) {
            filter = new FilterCurveToothPresenter();
            filter.init(gpuImage.getBitmapSrc(), null, getContext(), null);
        }
        // The person filter is set again on each call, and the presenter's parameters are then
        // updated with the new percent.
        gpuImage.setFilter(filter.getFilterPerson());
        filter.update(percent);
    }

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.AutoLightness";
    }
}
