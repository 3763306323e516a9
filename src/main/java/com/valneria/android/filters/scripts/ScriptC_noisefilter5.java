/*
 * Java binding for the "noisefilter5" RenderScript script, which exposes four float globals:
 * noiseValue, PHI, PI and SQ2. The constructor loads the bitcode and seeds Java copies of PHI, PI
 * and SQ2. The setters push values by slot index and then update those copies, and the getters
 * return the copies. forEach_root checks the allocations and then launches the root kernel, while
 * invoke_filter calls the script's invokable with packed object handles.
 */
package com.valneria.android.filters.scripts;

import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;
import android.renderscript.Type;

import java.lang.reflect.Field;

public class ScriptC_noisefilter5 extends ScriptC {
    private static final String resourceName = "noisefilter5";
    private static final int forEachIdxRoot = 0;
    private static final int funcIdxFilter = 0;
    private static final int varIdxPHI = 1;
    private static final int varIdxPI = 2;
    private static final int varIdxSQ2 = 3;
    private static final int varIdxNoiseValue = 0;
    /**
     * Selects the per-handle size used by invoke_filter; the static block replaces this default on
     * every path.
     */
    private static boolean sIs64Bit = true;

    static {
        // API 23+ asks the process directly; earlier releases reflect on RenderScript's pointer
        // size, and if that throws the class assumes 32-bit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            sIs64Bit = android.os.Process.is64Bit();
        } else {
            try {
                Field pointerSizeField = RenderScript.class.getDeclaredField("sPointerSize");
                pointerSizeField.setAccessible(true);
                sIs64Bit = (pointerSizeField.getInt(null) == 8);
            } catch (Throwable e) {
                sIs64Bit = false;
            }

        }
    }

    private FieldPacker fpF32;
    private float PHI;
    private float PI;
    private float SQ2;
    private float noiseValue;
    private Element elementF32;
    private Element elementU84;

    public ScriptC_noisefilter5(RenderScript rs) {
        super(rs, resourceName, noisefilter5BitCode.getBitCode32(),
                noisefilter5BitCode.getBitCode64());
        elementF32 = Element.F32(rs);
        // These assignments seed only the Java copies read by get_PHI, get_PI and get_SQ2; nothing
        // here sends them to the script. The script keeps its own starting values until the
        // matching setter is called. noiseValue's copy starts at 0.
        PHI = 0.1618034f;
        PI = 0.31415927f;
        SQ2 = 14142.136f;
        elementU84 = Element.U8_4(rs);
    }

    public void forEach_root(Allocation ain, Allocation aout) {
        forEach_root(ain, aout, null);
    }

    /**
     * Both allocations must be U8_4 and have identical count, X, Y, Z, faces and mipmaps,
     * otherwise RSRuntimeException is thrown and nothing runs. A null sc launches across the full
     * allocation.
     */
    public void forEach_root(Allocation ain, Allocation aout, LaunchOptions sc) {
// check ain
        if (!ain.getType().getElement().isCompatible(elementU84)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
// check aout
        if (!aout.getType().getElement().isCompatible(elementU84)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        Type t0, t1;
// Verify dimensions
        t0 = ain.getType();
        t1 = aout.getType();
        if ((t0.getCount() != t1.getCount()) ||
                (t0.getX() != t1.getX()) ||
                (t0.getY() != t1.getY()) ||
                (t0.getZ() != t1.getZ()) ||
                (t0.hasFaces() != t1.hasFaces()) ||
                (t0.hasMipmaps() != t1.hasMipmaps())) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
        }
        forEach(forEachIdxRoot, ain, aout, null, sc);
    }

    public FieldID getFieldID_PHI() {
        return createFieldID(varIdxPHI, null);
    }

    public FieldID getFieldID_PI() {
        return createFieldID(varIdxPI, null);
    }

    public FieldID getFieldID_SQ2() {
        return createFieldID(varIdxSQ2, null);
    }

    public FieldID getFieldID_noiseValue() {
        return createFieldID(varIdxNoiseValue, null);
    }

    public KernelID getKernelID_root() {
        return createKernelID(forEachIdxRoot, 59, null, null);
    }

    public float get_PHI() {
        return PHI;
    }

    public float get_PI() {
        return PI;
    }

    public float get_SQ2() {
        return SQ2;
    }

    public float get_noiseValue() {
        return noiseValue;
    }

    public void invoke_filter(Script p, Allocation ain, Allocation aout) {
        // The size allows three handles: 3 × 32 = 96 bytes in 64-bit mode or 3 × 4 = 12 bytes in
        // 32-bit mode. They are packed as p, then ain, then aout.
        FieldPacker p1 = new FieldPacker(sIs64Bit ? 96 : 12);
        p1.addObj(p);
        p1.addObj(ain);
        p1.addObj(aout);
        invoke(funcIdxFilter, p1);
    }

    public synchronized void set_PHI(float v) {
        setVar(varIdxPHI, v);
        PHI = v;
    }

    public synchronized void set_PI(float v) {
        setVar(varIdxPI, v);
        PI = v;
    }

    public synchronized void set_SQ2(float v) {
        setVar(varIdxSQ2, v);
        SQ2 = v;
    }

    /**
     * setVar comes first, so if it throws, noiseValue keeps its old Java value.
     */
    public synchronized void set_noiseValue(float v) {
        setVar(varIdxNoiseValue, v);
        noiseValue = v;
    }
}
