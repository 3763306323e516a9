/*
 * Wraps the bulge distortion script so that one signed force value sets both its scale and its
 * radius.
 */
package com.tormeren;

import android.renderscript.RenderScript;

import com.valneria.android.filters.scripts.ScriptC_bulgeDistortionFilter;

/**
 * Bulge distortion tool
 *
 */
public class BulgeDistortionFilter extends ScriptC_bulgeDistortionFilter {

	public BulgeDistortionFilter(RenderScript ctx) {
		super(ctx);
	}

	public void setForce(final float val) {
		// Negative force is scaled by 0.4 with radius 0.40; zero or positive force is scaled by
		// 0.75 with radius 0.82, so 1.0 gives scale 0.75.
		if (val < 0) {
			set_scale(val * 0.4f);
			set_radius(0.40f);
		}
		else {
			set_scale(val * 0.75f);
			set_radius(0.82f);
		}
	}
}
