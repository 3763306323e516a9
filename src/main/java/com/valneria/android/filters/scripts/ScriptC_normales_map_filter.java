/*
 * Java binding for the "normales_map_filter" RenderScript script, whose globals are an input
 * allocation plus the floats heightsPrescale and gridStepSubscale. The setters write each global
 * by slot index and then keep a Java copy, and the getters return those copies without reading the
 * script. forEach_root requires matching U8_4 input and output allocations before it launches the
 * root kernel. invoke_filter calls the script's invokable with a script handle and two
 * allocations. The FieldID and KernelID accessors hand out handles for script-group wiring.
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

public class ScriptC_normales_map_filter extends ScriptC {
    private static final String resourceName = "normales_map_filter";
    private static final int forEachIdxRoot = 0;
    private static final int funcIdxFilter = 0;
    private static final int varIdxGridStepSubscale = 2;
    private static final int varIdxHeightsPrescale = 1;
    private static final int varIdxInTexture = 0;
    /**
     * Decides whether invoke_filter packs 32-byte or 4-byte object slots; it is always overwritten
     * by the static block.
     */
    private static boolean sIs64Bit = true;

    static {
        // Uses Process.is64Bit on API 23 and later. On older releases it reflects on
        // RenderScript's private pointer size, where 8 means 64-bit, and falls back to false if
        // reflection fails.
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

    private FieldPacker fpAllocation;
    private FieldPacker fpF32;
    /**
     * gridStepSubscale, heightsPrescale and inTexture reflect only what was last set through this
     * object, starting at 0 or null.
     */
    private float gridStepSubscale;
    private float heightsPrescale;
    private Allocation inTexture;
    private Element elementAllocation;
    private Element elementF32;
    private Element elementU84;

    public ScriptC_normales_map_filter(RenderScript rs) {
        super(rs, resourceName, normales_map_filterBitCode.getBitCode32(),
                normales_map_filterBitCode.getBitCode64());
        elementAllocation = Element.ALLOCATION(rs);
        elementF32 = Element.F32(rs);
        elementU84 = Element.U8_4(rs);
    }

    public void forEach_root(Allocation ain, Allocation aout) {
        forEach_root(ain, aout, null);
    }

    /**
     * The element type of each side is checked against U8_4, then the two Types must agree on
     * count, X, Y, Z, faces and mipmaps. Any mismatch throws before the launch, and a null sc
     * means no launch restriction.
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

    public FieldID getFieldID_gridStepSubscale() {
        return createFieldID(varIdxGridStepSubscale, null);
    }

    public FieldID getFieldID_heightsPrescale() {
        return createFieldID(varIdxHeightsPrescale, null);
    }

    public FieldID getFieldID_inTexture() {
        return createFieldID(varIdxInTexture, null);
    }

    public KernelID getKernelID_root() {
        return createKernelID(forEachIdxRoot, 59, null, null);
    }

    public float get_gridStepSubscale() {
        return gridStepSubscale;
    }

    public float get_heightsPrescale() {
        return heightsPrescale;
    }

    public Allocation get_inTexture() {
        return inTexture;
    }

    public void invoke_filter(Script p, Allocation ain, Allocation aout) {
        // Three object handles fit in 96 bytes on 64-bit (32 bytes each) or 12 bytes on 32-bit (4
        // each). The order p, ain, aout must match the invokable's parameters.
        FieldPacker p1 = new FieldPacker(sIs64Bit ? 96 : 12);
        p1.addObj(p);
        p1.addObj(ain);
        p1.addObj(aout);
        invoke(funcIdxFilter, p1);
    }

    /**
     * Pushing before storing means a rejected setVar leaves the cached value unchanged.
     */
    public synchronized void set_gridStepSubscale(float v) {
        setVar(varIdxGridStepSubscale, v);
        gridStepSubscale = v;
    }

    public synchronized void set_heightsPrescale(float v) {
        setVar(varIdxHeightsPrescale, v);
        heightsPrescale = v;
    }

    /**
     * The allocation is bound to the script global by handle, and the same reference is kept for
     * get_inTexture.
     */
    public synchronized void set_inTexture(Allocation v) {
        setVar(varIdxInTexture, v);
        inTexture = v;
    }
}
