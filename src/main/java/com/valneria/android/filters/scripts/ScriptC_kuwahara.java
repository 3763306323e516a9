/*
 * Java binding for the "kuwahara" RenderScript script: the constructor loads the 32- or 64-bit
 * bitcode, and the setters push dim, inTexture and radius into the script's globals by slot index
 * while keeping Java copies that the getters return. forEach_root checks both allocations and then
 * launches the root kernel over them. invoke_filter instead calls the script's invokable function
 * with three object handles. Nothing here pushes initial values, so globals the script reads
 * should be set before a launch or invoke.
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

public class ScriptC_kuwahara extends ScriptC {
    private static final String resourceName = "kuwahara";
    private static final int forEachIdxRoot = 0;
    private static final int funcIdxFilter = 0;
    private static final int varIdxDim = 1;
    private static final int varIdxInTexture = 0;
    private static final int varIdxRadius = 2;
    /**
     * Controls how wide object slots are in invoke_filter's argument buffer; every branch of the
     * static block below overwrites this default before any instance exists.
     */
    private static boolean sIs64Bit = true;

    static {
        // From API 23 the process bitness is queried directly; older releases read RenderScript's
        // private pointer-size field by reflection, and any failure there falls back to 32-bit
        // packing.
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
    private FieldPacker fpF322;
    private FieldPacker fpI32;
    private Float2 dim;
    private Allocation inTexture;
    /**
     * dim, inTexture and radius are Java-side copies only: the getters return them and never read
     * the script back, so they stay null or zero until the matching setter runs.
     */
    private int radius;
    private Element elementAllocation;
    private Element elementF322;
    private Element elementI32;
    private Element elementU84;

    public ScriptC_kuwahara(RenderScript rs) {
        super(rs, resourceName, kuwaharaBitCode.getBitCode32(),
                kuwaharaBitCode.getBitCode64());
        elementAllocation = Element.ALLOCATION(rs);
        elementF322 = Element.F32_2(rs);
        elementI32 = Element.I32(rs);
        elementU84 = Element.U8_4(rs);
    }

    public void forEach_root(Allocation ain, Allocation aout) {
        forEach_root(ain, aout, null);
    }

    /**
     * Validates before launching: both allocations must hold U8_4 elements and match in count, X,
     * Y, Z, faces and mipmap flags, so a 640x480 input with a 480x640 output throws. A null sc
     * covers the whole allocation.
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

    public FieldID getFieldID_dim() {
        return createFieldID(varIdxDim, null);
    }

    public FieldID getFieldID_inTexture() {
        return createFieldID(varIdxInTexture, null);
    }

    public FieldID getFieldID_radius() {
        return createFieldID(varIdxRadius, null);
    }

    public KernelID getKernelID_root() {
        return createKernelID(forEachIdxRoot, 59, null, null);
    }

    public Float2 get_dim() {
        return dim;
    }

    public Allocation get_inTexture() {
        return inTexture;
    }

    public int get_radius() {
        return radius;
    }

    public void invoke_filter(Script p, Allocation ain, Allocation aout) {
        // Three object slots are packed in the order p, ain, aout: 96 bytes is three 32-byte slots
        // in 64-bit mode, and 12 bytes is three 4-byte slots in 32-bit mode.
        FieldPacker p1 = new FieldPacker(sIs64Bit ? 96 : 12);
        p1.addObj(p);
        p1.addObj(ain);
        p1.addObj(aout);
        invoke(funcIdxFilter, p1);
    }

    /**
     * The Java copy is stored before the push, so unlike the other setters it changes even if
     * setVar throws. The Float2 packs as two 32-bit floats (8 bytes) and is sent as one F32_2
     * element, with dims {1} marking a single value.
     */
    public synchronized void set_dim(Float2 v) {
        dim = v;
        FieldPacker fp = new FieldPacker(8);
        fp.addF32(v);
        int[] __dimArr = new int[1];
        __dimArr[0] = 1;
        setVar(varIdxDim, fp, elementF322, __dimArr);
    }

    public synchronized void set_inTexture(Allocation v) {
        // Binds the allocation to the script global by handle, then records it for get_inTexture.
        setVar(varIdxInTexture, v);
        inTexture = v;
    }

    public synchronized void set_radius(int v) {
        setVar(varIdxRadius, v);
        radius = v;
    }
}
