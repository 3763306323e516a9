/*
 * Java binding for the "mirrorfilter" RenderScript script, whose four float globals arrowX,
 * arrowY, shiftX and shiftY are set by slot index. Each setter pushes the value to the script
 * first and then keeps a Java copy that the getters return. forEach_root validates the input and
 * output allocations and then launches the root kernel. invoke_filter calls the script's invokable
 * with a script and two allocations. The FieldID and KernelID accessors hand out handles for
 * wiring the script into a script group.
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

public class ScriptC_mirrorfilter extends ScriptC {
    private static final String resourceName = "mirrorfilter";
    private static final int forEachIdxRoot = 0;
    private static final int funcIdxFilter = 0;
    /**
     * The slot numbers must match the order of the script's exported globals: shiftX and shiftY
     * are 0 and 1, and arrowX and arrowY are 2 and 3. Swapping a constant would write the value
     * into the wrong global.
     */
    private static final int varIdxArrowX = 2;
    private static final int varIdxArrowY = 3;
    private static final int varIdxShiftX = 0;
    private static final int varIdxShiftY = 1;
    private static boolean sIs64Bit = true;

    static {
        // On API 23 and above the process bitness is read directly. Below that, a private
        // RenderScript field is read by reflection, and any failure is treated as 32-bit.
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
    /**
     * These start at 0 and change only through the setters; the getters never query the script.
     */
    private float arrowX;
    private float arrowY;
    private float shiftX;
    private float shiftY;
    private Element elementF32;
    private Element elementU84;

    public ScriptC_mirrorfilter(RenderScript rs) {
        super(rs, resourceName, mirrorfilterBitCode.getBitCode32(),
                mirrorfilterBitCode.getBitCode64());
        elementF32 = Element.F32(rs);
        elementU84 = Element.U8_4(rs);
    }

    public void forEach_root(Allocation ain, Allocation aout) {
        forEach_root(ain, aout, null);
    }

    /**
     * Throws RSRuntimeException before any work if either allocation is not U8_4 or if their
     * shapes differ in count, any dimension, faces or mipmaps. Passing null for sc runs over every
     * cell.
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

    public FieldID getFieldID_arrowX() {
        return createFieldID(varIdxArrowX, null);
    }

    public FieldID getFieldID_arrowY() {
        return createFieldID(varIdxArrowY, null);
    }

    public FieldID getFieldID_shiftX() {
        return createFieldID(varIdxShiftX, null);
    }

    public FieldID getFieldID_shiftY() {
        return createFieldID(varIdxShiftY, null);
    }

    public KernelID getKernelID_root() {
        return createKernelID(forEachIdxRoot, 59, null, null);
    }

    public float get_arrowX() {
        return arrowX;
    }

    public float get_arrowY() {
        return arrowY;
    }

    public float get_shiftX() {
        return shiftX;
    }

    public float get_shiftY() {
        return shiftY;
    }

    public void invoke_filter(Script p, Allocation ain, Allocation aout) {
        // The buffer size depends on sIs64Bit: 96 bytes for three 32-byte handles on 64-bit, or 12
        // bytes for three 4-byte handles on 32-bit. The addObj calls must stay in this order to
        // match the script's parameters.
        FieldPacker p1 = new FieldPacker(sIs64Bit ? 96 : 12);
        p1.addObj(p);
        p1.addObj(ain);
        p1.addObj(aout);
        invoke(funcIdxFilter, p1);
    }

    /**
     * Because setVar runs first, a failing push leaves the Java copy at its previous value, so
     * get_arrowX reports what the script last accepted.
     */
    public synchronized void set_arrowX(float v) {
        setVar(varIdxArrowX, v);
        arrowX = v;
    }

    public synchronized void set_arrowY(float v) {
        setVar(varIdxArrowY, v);
        arrowY = v;
    }

    public synchronized void set_shiftX(float v) {
        setVar(varIdxShiftX, v);
        shiftX = v;
    }

    public synchronized void set_shiftY(float v) {
        setVar(varIdxShiftY, v);
        shiftY = v;
    }
}
