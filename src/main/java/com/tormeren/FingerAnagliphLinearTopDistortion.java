/*
 * Adapts the top linear anagliph distortion script to IFingerShiftFilter. setValues maps four
 * floats to an ordered area range, a shift and an orthogonal center. invoke_filter binds the input
 * texture first, then runs the inherited filter.
 */
package com.tormeren;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.Script;

import com.valneria.android.filters.scripts.ScriptC_fingerAnagliphLinearTopDistortionFilter;

public class FingerAnagliphLinearTopDistortion extends ScriptC_fingerAnagliphLinearTopDistortionFilter implements IFingerShiftFilter {

	public FingerAnagliphLinearTopDistortion(RenderScript ctx) {
		super(ctx);
	}

	private void setArea(float from, float to) {
		// Swapping (0.7, 0.3) yields from 0.3 and to 0.7.
		if (from > to) {
			final float x = to;
			to = from;
			from = x;
		}
		set_areaFrom(from);
		set_areaTo(to);
	}

	@Override
	public void invoke_filter(Allocation ain, Allocation aout) {
		invoke_filter(this, ain, aout);
	}

	@Override
	public void invoke_filter(Script k, Allocation ain, Allocation aout) {
		// The texture has to be set before the inherited call.
		set_inTexture(ain);
		super.invoke_filter(k, ain, aout);
	}

	@Override
	public void setValues(final float[] s) {
		setArea(s[0], s[1]);
		set_shift(s[2]);
		set_ortogonalCenter(s[3]);
	}
}
