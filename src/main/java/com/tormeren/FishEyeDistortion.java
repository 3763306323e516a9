/*
 * Sets the fish-eye script's refractive index and derives a matching radius. The radius comes from
 * linear interpolation over two parallel 22-entry tables, in which the index falls from 1.00 to
 * 0.00 as the radius rises from 0.50 to 1.00.
 */
package com.tormeren;

import android.renderscript.RenderScript;

import com.valneria.android.filters.scripts.ScriptC_fishEyeDistortionFilter;

public class FishEyeDistortion extends ScriptC_fishEyeDistortionFilter {

	public FishEyeDistortion(RenderScript ctx) {
		super(ctx);
	}

	public void setForce(final float index) {
		set_refractiveIndex(index);

		// table of the index of refraction with the radius
		final double radiusTable[] = { 0.50, 0.50, 0.50, 0.50, 0.51, 0.52, 0.53, 0.55, 0.56, 0.57, 0.60, 0.63, 0.66, 0.69, 0.73, 0.77, 0.81, 0.85, 0.89, 0.93, 0.97, 1.00 };
		final double refractiveIndexTable[] = { 1.00, 0.94, 0.90, 0.83, 0.77, 0.72, 0.69, 0.65, 0.63, 0.60, 0.55, 0.50, 0.45, 0.40, 0.35, 0.30, 0.25, 0.20, 0.15, 0.10, 0.05, 0.00 };

		// Stays 0 when no interval matches, as for an index above 1.0, below 0.0, or NaN.
		double radius = 0f;
		// Walks adjacent index pairs; the float index is widened to double, so exact hits are rare
		// and most values fall to interpolation, which gives the same result.
		for (int i = 0; i < refractiveIndexTable.length - 1; i++) {
			// Linear interpolation
			if (index == refractiveIndexTable[i]) {
				radius = radiusTable[i];
				break;
			}

			if (index == refractiveIndexTable[i + 1]) {
				radius = radiusTable[i + 1];
				break;
			}

			// The strict bounds work because the index table decreases.
			if (index < refractiveIndexTable[i] && index > refractiveIndexTable[i + 1]) {

				// For 0.575, which lies between 0.60 (radius 0.57) and 0.55 (radius 0.60), the
				// result is -0.03 * 0.5 + 0.60 = 0.585.
				radius = (radiusTable[i] - radiusTable[i + 1]) * ((double) (index - refractiveIndexTable[i + 1]) / (double)(refractiveIndexTable[i] - refractiveIndexTable[i + 1])) + radiusTable[i + 1];
				break;
			}
		}

		set_radius((float) radius);
	}
}
