/*
 * Reuses ColorMatrixFilter at full intensity and overwrites its identity matrix with sepia
 * weights, so the matrix set here is the one the script keeps.
 */
package com.tormeren;

import android.renderscript.Matrix4f;
import android.renderscript.RenderScript;

/**
 * Set a matrix color with the sepia values.
 *
 */
public class SepiaFilter extends ColorMatrixFilter {

	public SepiaFilter(RenderScript rs) {
		super(rs);
		set_intensityValue(1);

		// For each j, entries 0 to 2 are the 0.299/0.587/0.114 luma weights multiplied by 1.2, 1.0
		// and 0.8.
		Matrix4f m = new Matrix4f();
		m.set(0, 0, 0.3588f);
		m.set(1, 0, 0.7044f);
		m.set(2, 0, 0.1368f);
		m.set(3, 0, 0.0f);
		m.set(0, 1, 0.2990f);
		m.set(1, 1, 0.5870f);
		m.set(2, 1, 0.1140f);
		m.set(3, 1, 0.f);
		m.set(0, 2, 0.2392f);
		m.set(1, 2, 0.4696f);
		m.set(2, 2, 0.0912f);
		m.set(3, 2, 0.f);
		m.set(0, 3, 0.f);
		m.set(1, 3, 0.f);
		m.set(2, 3, 0.f);
		m.set(3, 3, 1.f);
		set_colorMatrix(m);
	}
}
