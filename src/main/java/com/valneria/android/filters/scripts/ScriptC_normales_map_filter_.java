/*
 * Java binding for the "normales_map_filter_" RenderScript script, with globals inTexture
 * (allocation), stepSize (Float2) and heightsPrescale (float). Scalar and allocation setters push
 * by slot index and then cache the value. set_stepSize caches first and then pushes a packed F32_2
 * buffer. The getters return only these Java copies. forEach_root validates the two U8_4
 * allocations before running the root kernel, and invoke_filter calls the script's invokable with
 * three object handles.
 */
package com.valneria.android.filters.scripts;

import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.Float2;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;
import android.renderscript.Type;

import java.lang.reflect.Field;

public class ScriptC_normales_map_filter_ extends ScriptC {
    private static final String resourceName = "normales_map_filter_";
    private static final int forEachIdxRoot = 0;
    private static final int funcIdxFilter = 0;
    private static final int varIdxHeightsPrescale = 2;
    private static final int varIdxInTexture = 0;
    private static final int varIdxStepSize = 1;
    /**
     * Governs the handle width used in invoke_filter's buffer; the static block assigns it on
     * every path before use.
     */
    private static boolean sIs64Bit = true;

    static {
        // API 23+ reads the process bitness directly. Older releases read RenderScript's pointer
        // size through reflection, and any exception falls back to 32-bit.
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
    private FieldPacker fpF32_2;
    private float heightsPrescale;
    private Allocation inTexture;
    /**
     * The cached stepSize shares the caller's Float2 reference, so get_stepSize returns the same
     * object that was passed to set_stepSize.
     */
    private Float2 stepSize;
    private Element elementAllocation;
    private Element elementF32;
    private Element elementF322;
    private Element elementU84;

    public ScriptC_normales_map_filter_(RenderScript rs) {
        super(rs, resourceName, normales_map_filter_BitCode.getBitCode32(),
                normales_map_filter_BitCode.getBitCode64());
        elementAllocation = Element.ALLOCATION(rs);
        elementF32 = Element.F32(rs);
        elementF322 = Element.F32_2(rs);
        elementU84 = Element.U8_4(rs);
    }

    public void forEach_root(Allocation ain, Allocation aout) {
        forEach_root(ain, aout, null);
    }

    /**
     * Throws RSRuntimeException unless both allocations have U8_4 elements and equal count, X, Y,
     * Z, faces and mipmap settings. Only then is the root kernel launched, over the whole
     * allocation when sc is null.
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

    public FieldID getFieldID_heightsPrescale() {
        return createFieldID(varIdxHeightsPrescale, null);
    }

    public FieldID getFieldID_inTexture() {
        return createFieldID(varIdxInTexture, null);
    }

    public FieldID getFieldID_stepSize() {
        return createFieldID(varIdxStepSize, null);
    }

    public KernelID getKernelID_root() {
        return createKernelID(forEachIdxRoot, 59, null, null);
    }

    public float get_heightsPrescale() {
        return heightsPrescale;
    }

    public Allocation get_inTexture() {
        return inTexture;
    }

    public Float2 get_stepSize() {
        return stepSize;
    }

    public void invoke_filter(Script p, Allocation ain, Allocation aout) {
        // Sized for three object handles: 96 bytes when sIs64Bit (32 each) and 12 bytes otherwise
        // (4 each). They are packed p, ain, aout.
        FieldPacker p1 = new FieldPacker(sIs64Bit ? 96 : 12);
        p1.addObj(p);
        p1.addObj(ain);
        p1.addObj(aout);
        invoke(funcIdxFilter, p1);
    }

    /**
     * The script is updated before the cache, so a failed push keeps the old heightsPrescale.
     */
    public synchronized void set_heightsPrescale(float v) {
        setVar(varIdxHeightsPrescale, v);
        heightsPrescale = v;
    }

    public synchronized void set_inTexture(Allocation v) {
        setVar(varIdxInTexture, v);
        inTexture = v;
    }

    /**
     * The reference is cached before packing, so it changes even if setVar throws. The two floats
     * take 8 bytes and are sent as one F32_2 element, where dims {1} means a single value rather
     * than an array; e.g. stepSize (0.5, 0.25) is sent as those two floats in x, y order.
     */
    public synchronized void set_stepSize(Float2 v) {
        stepSize = v;
        FieldPacker fp = new FieldPacker(8);
        fp.addF32(v);
        int[] __dimArr = new int[1];
        __dimArr[0] = 1;
        setVar(varIdxStepSize, fp, elementF322, __dimArr);
    }
}
