/*
 * Applies a saturation adjustment. The seek bar percent is previewed through a GPUImage saturation
 * filter, and a rescaled value is stored in the saved action.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.content.Context;
import android.util.AttributeSet;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;

import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;

public class SaturationViewFragment extends BasePercentViewFragment
{
	private GPUImageSaturationFilter filter;

	public SaturationViewFragment(Context context)
	{
		super(context);
	}

	public SaturationViewFragment(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public SaturationViewFragment(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected AdjustAction applyFilterChild()
	{
		// Maps the percent from 0..1 to -1..1, so 0.5 gives 0 and 0.75 gives 0.5.
		AdjustAction action = new AdjustAction("saturation_wide", (getSeekBar().getPercent() - 0.5) * 2, getContext());

		return action;
	}


	@Override
	protected void init()
	{
		super.init();
		setTitle(R.string.edit_tool_lights_saturation);
	}


	@Override
	public String getScreenTitleForTrack()
	{
		return "android.camly.ui.edit.Saturation";
	}

	@Override
	protected void updatePercentage(float percentage)
	{
		if (filter == null) filter = new GPUImageSaturationFilter();
		gpuImage.setFilter(filter);
		// The preview uses 0..2, so the seek bar midpoint gives 1.0, which leaves GPUImage
		// saturation unchanged.
		filter.setSaturation(percentage * 2);
	}

}
