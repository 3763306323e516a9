/*
 * Lets callers set a filter's float parameters, then run it from input to output.
 */
package com.tormeren;

import android.renderscript.Allocation;

public interface IFingerShiftFilter {

	public void invoke_filter(Allocation input, Allocation output);
	public void setValues(float parameters[]);
}
