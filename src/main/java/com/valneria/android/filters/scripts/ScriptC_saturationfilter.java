package com.valneria.android.filters.scripts;

import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.FieldPacker;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

import java.lang.reflect.Field;

/**
 * Saturation filter; 0 gives grey, 1 leaves the image as it is.
 * Java binding of the "saturationfilter" script, in the form the RenderScript build generates.
 */
public class ScriptC_saturationfilter extends ScriptC {
    private static final String RESOURCE_NAME = "saturationfilter";
    private static final int FILTER_FUNC_IDX = 0;
    private static final int varIdx_saturationValue = 0;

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

    private float saturationValue;

    public ScriptC_saturationfilter(RenderScript rs) {
        super(rs, RESOURCE_NAME, saturationfilterBitCode.getBitCode32(), saturationfilterBitCode.getBitCode64());
    }

    public synchronized void set_saturationValue(float v) {
        setVar(varIdx_saturationValue, v);
        saturationValue = v;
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
