/*
 * Gives Java callers a handle on a compiled RenderScript kernel: set_angleFrom, set_hslDiffs and
 * set_sensitivity write script globals and remember the values locally, forEach_root launches the
 * root kernel over an equally shaped pair of U8_4 allocations, and invoke_filter packs a Script
 * and two allocations for the script's invokable. Getters answer from the local copies alone, so
 * globals should be in place before any launch.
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

public class ScriptC_hsl_2_filter_ extends ScriptC {
    private static final String RESOURCE_NAME = "hsl_2_filter_";

    /**
     * Slot numbers index separate kernel, invokable and global tables, which is why 0 recurs; they
     * have to follow the order baked into the script.
     */
    private static final int ROOT_FOR_EACH_INDEX = 0;

    private static final int FILTER_FUNC_INDEX = 0;

    private static final int ANGLE_FROM_INDEX = 0;

    private static final int HSL_DIFFS_INDEX = 1;

    private static final int SENSITIVITY_INDEX = 2;

    private static boolean sIs64Bit;
    // Constructor
    public ScriptC_hsl_2_filter_(RenderScript rs) {
        // The script is loaded from its resource name plus 32-bit and 64-bit bitcode; the Elements
        // created next serve the type checks in forEach_root.
        super(rs,
                RESOURCE_NAME,
                hsl_2_filter_BitCode.getBitCode32(),
                hsl_2_filter_BitCode.getBitCode64());
        mF32_Element = Element.F32(rs);
        mF32_3_Element = Element.F32_3(rs);
        mU8_4_Element = Element.U8_4(rs);
    }

    public void forEach_root(Allocation ain, Allocation aout) {
        forEach_root(ain, aout, null);
    }

    /**
     * Shapes must agree in count, X, Y, Z, faces and mipmaps: 100x200 against 200x100 has equal
     * counts of 20000 but trips the X test.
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
        // From API 23 the process reports its own bitness; before that a reflective read of
        // RenderScript's pointer size decides, and any exception means 32-bit.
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
        // Room for three object handles: 3 × 4 = 12 bytes on 32-bit, 3 × 32 = 96 on 64-bit.
        final int bytesPerPtr = sIs64Bit ? 96 : 12;
        FieldPacker fp = new FieldPacker(bytesPerPtr);
        fp.addObj(s);
        fp.addObj(input);
        fp.addObj(output);
        invoke(FILTER_FUNC_INDEX, fp);
    }

    /**
     * Pushing first keeps get_angleFrom at its old value if setVar throws.
     */
    public synchronized void set_angleFrom(float v) {
        setVar(ANGLE_FROM_INDEX, v);
        angleFrom = v;
    }

    /**
     * Caching comes before the push here, so a failed setVar still leaves v in get_hslDiffs.
     * Sixteen bytes matches float3 storage in the script, and {1} marks a single vector.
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
