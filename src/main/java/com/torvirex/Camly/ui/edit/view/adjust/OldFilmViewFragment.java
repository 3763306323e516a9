/*
 * Old film effect tool: the slider percent, counted from zero, is passed to GPUImageOldFilmFilter
 * as its blur size. An app setting can put the tool behind a subscription.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.content.Context;
import android.util.AttributeSet;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.Camly.utils.gpufilters.GPUImageOldFilmFilter;

public class OldFilmViewFragment extends BasePercentViewFragment {
    private GPUImageOldFilmFilter filter;

    public OldFilmViewFragment(Context context) {
        super(context);
    }

    public OldFilmViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OldFilmViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected AdjustAction applyFilterChild() {
        return new AdjustAction("old_film", getSeekBar().getPercent(), getContext());
    }

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.OldFilm";
    }

    @Override
    protected void init() {
        super.init();

        getSeekBar().setFromZero(true);
        getSeekBar().setCountItems(10);
        setTitle(R.string.edit_tool_adjust_old_film);

        // The settings flag defaults to false when absent, so the effect is only
        // subscription-gated when "is_film_effect_paid" is explicitly true.
        if (InitDI.Companion.injectSettingsApp().getBoolean("is_film_effect_paid", false)) {
            setPurchaseBySubscription(true);
        }
    }

    @Override
    protected void updatePercentage(float percent) {
        // The lazily created filter is reused, and each update sets it on gpuImage again before
        // changing the blur size.
        if (filter == null) {
            filter = new GPUImageOldFilmFilter();
        }
        gpuImage.setFilter(filter);
        filter.setBlurSize(percent);
    }
}
