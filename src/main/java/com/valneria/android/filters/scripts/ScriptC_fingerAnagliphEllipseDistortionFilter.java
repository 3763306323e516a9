/*
 * Drives the ellipse anaglyph script from Java: each setter writes one script global by its fixed
 * slot index and keeps a Java copy, and invoke_filter then runs the script's filter function on a
 * script handle plus input and output allocations. Values set stay in the script between calls, so
 * x1, y1, x2, y2 and inTexture should be set before invoke_filter, which uses the latest of each.
 */
package com.valneria.android.filters.scripts;

import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.FieldPacker;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

import java.lang.reflect.Field;

/**
 * Anaglyph shift inside the ellipse given by two points.
 * Java binding of the "fingeranagliphellipsedistortionfilter" script, in the form the RenderScript build generates.
 */
public class ScriptC_fingerAnagliphEllipseDistortionFilter extends ScriptC {
    private static final String RESOURCE_NAME = "fingeranagliphellipsedistortionfilter";
    private static final int FILTER_FUNC_IDX = 0;
    /**
     * setVar finds globals only by these numbers, which must match the order in which the script
     * declares them; reordering the script's globals needs the same reorder here.
     */
    private static final int varIdx_x1 = 0;
    private static final int varIdx_y1 = 1;
    private static final int varIdx_x2 = 2;
    private static final int varIdx_y2 = 3;
    private static final int varIdx_inTexture = 4;

    private static boolean sIs64Bit;

    static {
        // Sizes the invoke_filter packer; before M the pointer size is read by reflection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            sIs64Bit = android.os.Process.is64Bit();
        } else {
            try {
                Field sPointerSize = RenderScript.class.getDeclaredField("sPointerSize");
                sPointerSize.setAccessible(true);
                sIs64Bit = sPointerSize.getInt(null) == 8;
            } catch (Throwable th) {
                // Any reflection failure falls back to the 32-bit packer size of 12 bytes.
                sIs64Bit = false;
            }
        }
    }

    private float x1;
    private float y1;
    private float x2;
    private float y2;
    private Allocation inTexture;

    public ScriptC_fingerAnagliphEllipseDistortionFilter(RenderScript rs) {
        super(rs, RESOURCE_NAME, fingerAnagliphEllipseDistortionFilterBitCode.getBitCode32(), fingerAnagliphEllipseDistortionFilterBitCode.getBitCode64());
    }

    /**
     * Synchronized so the script global and its Java copy are written under one lock when setters
     * run on several threads.
     */
    public synchronized void set_x1(float v) {
        setVar(varIdx_x1, v);
        x1 = v;
    }

    public synchronized void set_y1(float v) {
        setVar(varIdx_y1, v);
        y1 = v;
    }

    public synchronized void set_x2(float v) {
        setVar(varIdx_x2, v);
        x2 = v;
    }

    public synchronized void set_y2(float v) {
        setVar(varIdx_y2, v);
        y2 = v;
    }

    public synchronized void set_inTexture(Allocation v) {
        setVar(varIdx_inTexture, v);
        inTexture = v;
    }

    public void invoke_filter(Script filter, Allocation ain, Allocation aout) {
        // Three object handles: 3 x 4 = 12 bytes on 32-bit, 3 x 32 = 96 bytes on 64-bit.
        FieldPacker fp = new FieldPacker(sIs64Bit ? 96 : 12);
        // Handles are packed in the order the script's filter function takes its parameters:
        // script, input, output.
        fp.addObj(filter);
        fp.addObj(ain);
        fp.addObj(aout);
        invoke(FILTER_FUNC_IDX, fp);
    }
}
