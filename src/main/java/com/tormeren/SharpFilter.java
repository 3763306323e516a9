/*
 * Sharpens by giving the script a 3x3 kernel built from one strength value. invoke_filter binds
 * the input as the texture before the inherited call. setSharp is what supplies the kernel, since
 * the constructor sets none.
 */
package com.tormeren;

import android.renderscript.Allocation;
import android.renderscript.Matrix3f;
import android.renderscript.RenderScript;
import android.renderscript.Script;

import com.valneria.android.filters.scripts.ScriptC_sharpfilter;

/**
 * Simple sharp the input image.
 *
 */
public class SharpFilter extends ScriptC_sharpfilter {
	/**
	 * Records the last strength passed to setSharp.
	 */
	float sharp = 1.0f;

	public SharpFilter(RenderScript rs) {
		super(rs);
	}

	@Override
	public void invoke_filter(final Script s, final Allocation i, final Allocation a) {
		set_inTexture(i);
		super.invoke_filter(s, i, a);
	}

	public void setSharp(float f) {
		sharp = f;

		// The four edge neighbours each weigh -f and the corners weigh 0.
		final float val = -f;
		Matrix3f m = new Matrix3f();
		m.set(0, 0, 0f);
		m.set(0, 1, val);
		m.set(0, 2, 0.0f);
		m.set(1, 0, val);
		// With a center of 4f+1, the kernel sums to 1, so flat areas keep their value; f = 0.5
		// gives center 3 and edges -0.5.
		m.set(1, 1, (4f * f) + 1);
		m.set(1, 2, val);
		m.set(2, 0, 0f);
		m.set(2, 1, val);
		m.set(2, 2, 0f);

		set_matrix(m);
	}
}
