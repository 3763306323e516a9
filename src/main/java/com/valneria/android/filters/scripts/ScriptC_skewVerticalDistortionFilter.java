package com.valneria.android.filters.scripts;

import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.FieldPacker;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

import java.lang.reflect.Field;

/**
 * Vertical skew of the input texture.
 * Java binding of the "skewverticaldistortionfilter" script, in the form the RenderScript build generates.
 */
public class ScriptC_skewVerticalDistortionFilter extends ScriptC {
    private static final String RESOURCE_NAME = "skewverticaldistortionfilter";
    private static final int FILTER_FUNC_IDX = 0;
    private static final int varIdx_angle = 0;
    private static final int varIdx_inTexture = 1;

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
                sIs64Bit = false;
            }
        }
    }

    private float angle;
    private Allocation inTexture;

    public ScriptC_skewVerticalDistortionFilter(RenderScript rs) {
        super(rs, RESOURCE_NAME, skewVerticalDistortionFilterBitCode.getBitCode32(), skewVerticalDistortionFilterBitCode.getBitCode64());
    }

    public synchronized void set_angle(float v) {
        setVar(varIdx_angle, v);
        angle = v;
    }

    public synchronized void set_inTexture(Allocation v) {
        setVar(varIdx_inTexture, v);
        inTexture = v;
    }

    public void invoke_filter(Script filter, Allocation ain, Allocation aout) {
        // Three object handles: 3 x 4 = 12 bytes on 32-bit, 3 x 32 = 96 bytes on 64-bit.
        FieldPacker fp = new FieldPacker(sIs64Bit ? 96 : 12);
        fp.addObj(filter);
        fp.addObj(ain);
        fp.addObj(aout);
        invoke(FILTER_FUNC_IDX, fp);
    }
}
