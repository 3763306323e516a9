package com.valneria.android.filters.scripts;

import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.Float3;
import android.renderscript.Float4;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

import java.lang.reflect.Field;

/**
 * Skin tone: blends a colour into pixels near the searched HSL colour.
 * Java binding of the "skintone6" script, in the form the RenderScript build generates.
 */
public class ScriptC_skintone6 extends ScriptC {
    private static final String RESOURCE_NAME = "skintone6";
    private static final int FILTER_FUNC_IDX = 0;
    private static final int varIdx_hslSearchColor = 0;
    private static final int varIdx_hslSearchSensitivity = 1;
    private static final int varIdx_blendColor = 2;
    private static final int varIdx_blendForce = 3;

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

    private Float3 hslSearchColor;
    private float hslSearchSensitivity;
    private Float4 blendColor;
    private float blendForce;
    private Element f32x3Element;
    private Element f32x4Element;

    public ScriptC_skintone6(RenderScript rs) {
        super(rs, RESOURCE_NAME, skintone6BitCode.getBitCode32(), skintone6BitCode.getBitCode64());
        f32x3Element = Element.F32_3(rs);
        f32x4Element = Element.F32_4(rs);
    }

    public synchronized void set_hslSearchColor(Float3 v) {
        // a float3 takes the space of a float4
        FieldPacker fp = new FieldPacker(16);
        fp.addF32(v);
        setVar(varIdx_hslSearchColor, fp, f32x3Element, new int[]{1});
        hslSearchColor = v;
    }

    public synchronized void set_hslSearchSensitivity(float v) {
        setVar(varIdx_hslSearchSensitivity, v);
        hslSearchSensitivity = v;
    }

    public synchronized void set_blendColor(Float4 v) {
        FieldPacker fp = new FieldPacker(16);
        fp.addF32(v);
        setVar(varIdx_blendColor, fp, f32x4Element, new int[]{1});
        blendColor = v;
    }

    public synchronized void set_blendForce(float v) {
        setVar(varIdx_blendForce, v);
        blendForce = v;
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
