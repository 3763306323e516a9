/*
 * Adapts the anagliph ellipse distortion script to IFingerShiftFilter. setValues stores two
 * points. Both invoke_filter overloads end in the overload that binds the input as the script's
 * texture and then runs the inherited filter, so callers only set values and invoke.
 */
package com.tormeren;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.Script;

import com.valneria.android.filters.scripts.ScriptC_fingerAnagliphEllipseDistortionFilter;

public class FingerAnagliphElipseDistortion extends ScriptC_fingerAnagliphEllipseDistortionFilter implements IFingerShiftFilter {

	public FingerAnagliphElipseDistortion(RenderScript ctx) {
		super(ctx);
	}

	@Override
	public void invoke_filter(Allocation ain, Allocation aout) {
		// Uses this script itself as the kernel.
		invoke_filter(this, ain, aout);
	}

	@Override
	public void invoke_filter(Script k, Allocation ain, Allocation aout) {
		// Rebinding on every call keeps the texture the script reads equal to the current input.
		set_inTexture(ain);
		super.invoke_filter(k, ain, aout);
	}

	@Override
	public void setValues(final float[] s) {
		// s must hold at least four floats: x1, y1, x2, y2.
		set_x1(s[0]);
		set_y1(s[1]);
		set_x2(s[2]);
		set_y2(s[3]);
	}
}
