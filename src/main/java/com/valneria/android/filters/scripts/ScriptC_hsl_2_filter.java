/*
 * Exposes a compiled RenderScript kernel to Java: the set_ methods push angleFrom, hslDiffs and
 * sensitivity into script globals and keep Java copies, forEach_root runs the root kernel over two
 * matching U8_4 allocations, and invoke_filter hands a Script and two allocations to the script's
 * invokable. The get_ methods return only those copies, never values read from the script, so set
 * globals before launching.
 */
package com.valneria.android.filters.scripts;

import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.Float3;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;
import android.renderscript.Type;

import java.lang.reflect.Field;

public class ScriptC_hsl_2_filter extends ScriptC {
    private static final String RESOURCE_NAME = "hsl_2_filter";

    /**
     * Kernels, invokables and globals are numbered in separate tables, so 0 repeats; each number
     * must match the script's compiled order.
     */
    private static final int ROOT_FOR_EACH_INDEX = 0;

    private static final int FILTER_FUNC_INDEX = 0;

    private static final int ANGLE_FROM_INDEX = 0;

    private static final int HSL_DIFFS_INDEX = 1;

    private static final int SENSITIVITY_INDEX = 2;

    private static boolean sIs64Bit;
    // Constructor
    public ScriptC_hsl_2_filter(RenderScript rs) {
        // Loads the script by name with both bitcode blobs and builds the Elements the launch
        // checks compare against.
        super(rs,
                RESOURCE_NAME,
                hsl_2_filterBitCode.getBitCode32(),
                hsl_2_filterBitCode.getBitCode64());
        mF32_Element = Element.F32(rs);
        mF32_3_Element = Element.F32_3(rs);
        mU8_4_Element = Element.U8_4(rs);
    }

    public void forEach_root(Allocation ain, Allocation aout) {
        forEach_root(ain, aout, null);
    }

    /**
     * Besides the U8_4 checks, shapes must match exactly: 640x480 in and 480x640 out hold the same
     * 307200 cells yet fail on X.
     */
    public void forEach_root(Allocation ain, Allocation aout, Script.LaunchOptions sc) {
        // check ain
        if (!ain.getType().getElement().isCompatible(mU8_4_Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }

        // check aout
        if (!aout.getType().getElement().isCompatible(mU8_4_Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }

        // Verify dimensions
        Type tIn = ain.getType();
        Type tOut = aout.getType();
        if ((tIn.getCount() != tOut.getCount()) ||
                (tIn.getX() != tOut.getX()) ||
                (tIn.getY() != tOut.getY()) ||
                (tIn.getZ() != tOut.getZ()) ||
                (tIn.hasFaces() != tOut.hasFaces()) ||
                (tIn.hasMipmaps() != tOut.hasMipmaps())) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
        }

        forEach(ROOT_FOR_EACH_INDEX, ain, aout, null, sc);
    }

    private FieldPacker f32Packer;
    private FieldPacker f32x3Packer;

    public FieldID getFieldID_angleFrom() {
        return createFieldID(ANGLE_FROM_INDEX, null);
    }

    private float angleFrom;

    public float get_angleFrom() {
        return angleFrom;
    }

    public FieldID getFieldID_hslDiffs() {
        return createFieldID(HSL_DIFFS_INDEX, null);
    }

    private Float3 hslDiffs;

    public Float3 get_hslDiffs() {
        return hslDiffs;
    }

    public FieldID getFieldID_sensitivity() {
        return createFieldID(SENSITIVITY_INDEX, null);
    }

    private float sensitivity;

    public float get_sensitivity() {
        return sensitivity;
    }

    public KernelID getKernelID_root() {
        return createKernelID(ROOT_FOR_EACH_INDEX,
                59,
                null,
                null);
    }

    private Element mF32_3_Element;

    private Element mF32_Element;

    static {
        // API 23+ asks the process; older releases read RenderScript's private pointer size by
        // reflection, falling back to 32-bit on any failure.
        if (Build.VERSION.SDK_INT >= 23) {
            sIs64Bit = android.os.Process.is64Bit();
        } else {
            try {
                Field fieldSysPtrSize = RenderScript.class.getDeclaredField("sPointerSize");
                fieldSysPtrSize.setAccessible(true);
                sIs64Bit = fieldSysPtrSize.getInt(null) == 8;
            } catch (Throwable t) {
                sIs64Bit = false;
            }
        }
    }

    private Element mU8_4_Element;

    public void invoke_filter(Script s, Allocation input, Allocation output) {
        // Three handles are packed: 12 bytes is 3 × 4 on 32-bit, 96 is 3 × 32 on 64-bit.
        final int bytesPerPtr = sIs64Bit ? 96 : 12;
        FieldPacker fp = new FieldPacker(bytesPerPtr);
        fp.addObj(s);
        fp.addObj(input);
        fp.addObj(output);
        invoke(FILTER_FUNC_INDEX, fp);
    }

    /**
     * The cache changes only after setVar returns, so a throwing push leaves get_angleFrom
     * unchanged.
     */
    public synchronized void set_angleFrom(float v) {
        setVar(ANGLE_FROM_INDEX, v);
        angleFrom = v;
    }

    /**
     * Here the cache is written first, so get_hslDiffs reports v even if setVar throws. The packer
     * is 16 bytes because a float3 occupies 16 in the script, and the dimension array {1} sends
     * one vector.
     */
    public synchronized void set_hslDiffs(Float3 v) {
        hslDiffs = v;
        FieldPacker fp = new FieldPacker(16);
        fp.addF32(v);
        int[] __dimZero = {1};
        setVar(HSL_DIFFS_INDEX, fp, mF32_3_Element, __dimZero);
    }

    public synchronized void set_sensitivity(float v) {
        setVar(SENSITIVITY_INDEX, v);
        sensitivity = v;
    }
}
