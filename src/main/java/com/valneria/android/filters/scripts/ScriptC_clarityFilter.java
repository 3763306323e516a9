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

/**
 * Clarity filter with allocations in order to do the calculations in parallel.
 */
public class ScriptC_clarityFilter extends ScriptC {
    /**
     * Resource name passed with both bitcode variants to the base constructor.
     */
    private static final String resourceName = "clarityfilter";

    /**
     * Kernels and invokables have separate numbering, so both being 0 is expected.
     */
    private static final int forEachIdx_root = 0;

    private static final int funcIdx_filter = 0;


    /**
     * force is variable 0 and texture is variable 1. These must match the script's export order,
     * since setVar addresses variables only by index.
     */
    private static final int varIdx_force = 0;
    private float force;
    private FieldPacker f32Packer;

    private static final int varIdx_texture = 1;
    private Allocation texture;

    private Element u8x4Element;

    private Element f32Element;

    private Element allocationElement;

    private FieldPacker allocationPacker;


    /**
     * Chooses the invoke_filter packer size. It is set once, in the static block.
     */
    private static boolean sIs64Bit;

    /**
     * Constructs a new instance of the ScriptC_clarityFilter class
     * @param rs Render Script
     */
    public ScriptC_clarityFilter(RenderScript rs) {
        super(rs, resourceName, clarityFilterBitCode.getBitCode32(), clarityFilterBitCode.getBitCode64());
        f32Element = Element.F32(rs);
        allocationElement = Element.ALLOCATION(rs);
        u8x4Element = Element.U8_4(rs);
    }

    static {
        // Process.is64Bit is available only from API 23. Older releases read RenderScript's
        // private pointer size reflectively.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            sIs64Bit = android.os.Process.is64Bit();
        } else {
            try {
                Field sPointerSize = RenderScript.class.getDeclaredField("sPointerSize");
                sPointerSize.setAccessible(true);
                int pointerSize = sPointerSize.getInt(null);
                sIs64Bit = pointerSize == 8;
            } catch (Throwable th) {
                sIs64Bit = false;
            }
        }
    }

    /**
     * Runs the default kernel on each cell of the input allocation and stores the result in the
     * output allocation.
     * @param ain Allocation input
     * @param aout Allocation output
     *  @param opt LaunchOption
     */
    public void forEach_root(Allocation ain, Allocation aout, Script.LaunchOptions opt) {
        // Input and output must both hold uchar4 cells. A mismatch throws before the kernel is
        // launched.
        if (!ain.getType().getElement().isCompatible(u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        if (!aout.getType().getElement().isCompatible(u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        Type t0, t1;
        t0 = ain.getType();
        t1 = aout.getType();
        // All dimensions plus the faces and mipmaps flags must be equal, otherwise
        // RSRuntimeException is thrown.
        if ((t0.getCount() != t1.getCount()) ||
                (t0.getX() != t1.getX()) ||
                (t0.getY() != t1.getY()) ||
                (t0.getZ() != t1.getZ()) ||
                (t0.hasFaces()   != t1.hasFaces()) ||
                (t0.hasMipmaps() != t1.hasMipmaps())) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
        }
        forEach(forEachIdx_root, ain, aout, null, opt);
    }

    /**
     * Runs the default kernel on each cell of the input allocation and stores the result in the
     * output allocation.
     * @param ain Allocation input
     * @param aout Allocation output
     */
    public void forEach_root(Allocation ain, Allocation aout) {
        // Null options mean the whole allocation is processed.
        forEach_root(ain, aout, null);
    }

    /**
     * Gets the field for the force vars variable.
     * @return FielID
     */
    public Script.FieldID getFieldID_force() {
        return createFieldID(varIdx_force, null);
    }

    /**
     * Gets the field for the texture vars variable.
     * @return FielID
     */
    public Script.FieldID getFieldID_texture() {
        return createFieldID(varIdx_texture, null);
    }

    /**
     * Gets the kernel id for the root invocation.
     * @return KernelID
     */
    public Script.KernelID getKernelID_root() {
        return createKernelID(forEachIdx_root, 59, null, null);
    }

    /**
     * Call to retrieve the "force" variable.
     * @return float
     */
    public float get_force() {
        // Returns the last set_force value, or 0 before any call. It is not read back from the
        // script.
        return force;
    }

    /**
     * Call to retrieve the "texture" variable.
     * @return Allocation
     */
    public Allocation get_texture() {
        // Returns the last set_texture value, or null before any call.
        return texture;
    }

    /**
     * Call to set the "force" variable with the given value.
     * @param v float
     */
    public synchronized void set_force(float v) {
        // The script variable is updated first, then the cached copy. The setter holds the
        // instance lock while doing both.
        setVar(varIdx_force, v);
        force = v;
    }

    /**
     * Call to set the "texture" variable with the given value. It gets call
     * when is used to do the filtering process.
     * @param v Allocation
     */
    public synchronized void set_texture(Allocation v) {
        setVar(varIdx_texture, v);
        texture = v;
    }

    /**
     * Function to execute the filter with its 2 parameters: input and output.
     * @param filter Script
     * @param ain Input Allocation
     * @param aout Output Allocation
     */
    public void invoke_filter(Script filter, Allocation ain, Allocation aout) {
        // Three objects take 12 bytes (3 × 4) in a 32-bit process and 96 bytes (3 × 32) in a
        // 64-bit one. The order filter, ain, aout must match the script function.
        FieldPacker objectOut = new FieldPacker(sIs64Bit ? 96 : 12);
        objectOut.addObj(filter);
        objectOut.addObj(ain);
        objectOut.addObj(aout);
        invoke(funcIdx_filter,objectOut);
    }
}
