/*
 * Previews an automatic white-balance correction on gpuImage. The first updatePercentage call
 * chains a temperature and a tint filter into one group. It also detects a starting temperature
 * from the source bitmap and moves the slider there. Later calls set the temperature from the
 * slider, while the tint stays at the offset computed at that first detection. applyFilterChild
 * records the slider percent as an "auto_temperature" AdjustAction, or null if reading the first
 * effect or saving the layer fails.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.torvirex.Camly.R;
import com.torvirex.Camly.storage.model.Effect;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.filters.FilterTemperaturePresenter;
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.filters.FilterTintPresenter;
import com.torvirex.Camly.utils.Utils;

import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;

public class AutoTemperatureViewFragment extends BasePercentViewFragment {

    private FilterTemperaturePresenter filterTemperaturePresenter;
    private FilterTintPresenter filterTintPresenter;
    /**
     * Plain filter used until the first update replaces it with the temperature and tint group.
     */
    private GPUImageFilter filter = new GPUImageFilter();
    float initTemperatureDiff = 0;
    float initTintDiff = 0;
    private Bitmap bgBitmap = null;

    public AutoTemperatureViewFragment(Context context) {
        super(context);
    }

    public AutoTemperatureViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoTemperatureViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        super.init();
        setTitle(R.string.edit_tool_lights_auto_temperature);
    }

    @Override
    protected AdjustAction applyFilterChild() {
        AdjustAction action = new AdjustAction("auto_temperature", getSeekBar().getPercent(), getContext());
        try {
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
        // Both presenters are created together, so this branch runs once per fragment instance.
        if (filterTemperaturePresenter == null || filterTintPresenter == null) {
            filterTemperaturePresenter = new FilterTemperaturePresenter();
            filterTintPresenter = new FilterTintPresenter();

            ArrayList<GPUImageFilter> filters = new ArrayList<>();
            filters.add(filterTemperaturePresenter.getFilter());
            filters.add(filterTintPresenter.getFilter());

            filter = new GPUImageFilterGroup(filters);

            // On this first pass the incoming percent is discarded and replaced by the detected
            // temperature.
            percent = FilterTemperaturePresenter.Companion.detectTemperature(gpuImage.getBitmapSrc(), 0.5f);

            initTemperatureDiff = percent - 0.5f;
            // Example: a detected value of 0.75 gives (0.25 * 2 / 5) + 0.5 - 0.5 = 0.1, so the
            // tint filter is later updated to 0.6.
            initTintDiff = (percent - 0.5f) * 2.0f / 5 + 0.5f - 0.5f;

            getSeekBar().setPercent(percent);
        }

        filterTemperaturePresenter.update(percent);
        // The tint does not follow the slider; it stays at the offset fixed during detection.
        filterTintPresenter.update(0.5f + initTintDiff);
        gpuImage.setFilter(filter);
    }


    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.AutoTemperature";
    }
}
