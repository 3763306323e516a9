/*
 * Sets up the color matrix script at full intensity with a 4x4 identity matrix as its default;
 * subclasses such as SepiaFilter call this constructor and then replace the matrix.
 */
package com.tormeren;

import android.renderscript.Matrix4f;
import android.renderscript.RenderScript;

import com.valneria.android.filters.scripts.ScriptC_colormatrixfilter;

public class ColorMatrixFilter extends ScriptC_colormatrixfilter {

	public ColorMatrixFilter(RenderScript rs) {
		super(rs);
		set_intensityValue(1);

		// Ones on the diagonal and zeros elsewhere give the identity.
		Matrix4f m = new Matrix4f();
		m.set(0, 0, 1.0f);
		m.set(1, 0, 0.0f);
		m.set(2, 0, 0.0f);
		m.set(3, 0, 0.f);
		m.set(0, 1, 0.f);
		m.set(1, 1, 1.f);
		m.set(2, 1, 0.f);
		m.set(3, 1, 0.f);
		m.set(0, 2, 0.f);
		m.set(1, 2, 0.f);
		m.set(2, 2, 1.f);
		m.set(3, 2, 0.f);
		m.set(0, 3, 0.f);
		m.set(1, 3, 0.f);
		m.set(2, 3, 0.f);
		m.set(3, 3, 1.f);
		set_colorMatrix(m);
	}
}
