package com.tormeren;

import android.renderscript.RenderScript;

/**
 * The tone curves of ToneCurveFilter, applied by the script to the luminance of the HCL colour
 * space, so hue and chroma stay as they were.
 */
public class ToneCurveHCLFilter extends ToneCurveFilter {

	public ToneCurveHCLFilter(RenderScript rs) {
		super(rs, "tonecurvehclfilter", toneCurveHCLFilterBitCode.getBitCode32(), toneCurveHCLFilterBitCode.getBitCode64());
	}
}
