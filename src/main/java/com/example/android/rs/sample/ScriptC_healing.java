package com.example.android.rs.sample;

import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

/**
 * Healing brush kernel of the RenderScript healing sample.
 * Java binding of the "healing" script, in the form the RenderScript build generates.
 */
public class ScriptC_healing extends ScriptC {
    private static final String RESOURCE_NAME = "healing";

    public ScriptC_healing(RenderScript rs) {
        super(rs, RESOURCE_NAME, healingBitCode.getBitCode32(), healingBitCode.getBitCode64());
    }
}
