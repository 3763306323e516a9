package com.example.android.rs.sample;

import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

/**
 * Region matching kernel of the RenderScript healing sample.
 * Java binding of the "find_region" script, in the form the RenderScript build generates.
 */
public class ScriptC_find_region extends ScriptC {
    private static final String RESOURCE_NAME = "find_region";

    public ScriptC_find_region(RenderScript rs) {
        super(rs, RESOURCE_NAME, find_regionBitCode.getBitCode32(), find_regionBitCode.getBitCode64());
    }
}
