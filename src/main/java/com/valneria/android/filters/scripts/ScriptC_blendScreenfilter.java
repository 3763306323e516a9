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
 * Screen filter allocation based calculation.
 */
public class ScriptC_blendScreenfilter extends ScriptC {
    /**
     * Resource name passed to the base constructor with the 32-bit and 64-bit bitcode for this
     * script.
     */
    private static final String resourceName = "blendscreenfilter";

    /**
     * Kernel indices and invokable indices are separate index spaces, so this and funcIdx_filter
     * can both be 0.
     */
    private static final int forEachIdx_root = 0;

    private static final int funcIdx_filter = 0;


    /**
     * Index of the script's exported "texture" variable. setVar and createFieldID reach it only
     * through this index.
     */
    private static final int varIdx_texture = 0;
    private Allocation texture;

    private Element u8x4Element;

    private Element allocationElement;

    private FieldPacker allocationPacker;


    /**
     * Picks the FieldPacker size used in invoke_filter. It is set once, when the class loads.
     */
    private static boolean sIs64Bit;

    /**
     * Constructs a new instance of the ScriptC_blendScreenfilter class
     * @param rs Render Script
     */
    public ScriptC_blendScreenfilter(RenderScript rs) {
        super(rs, resourceName, blendScreenfilterBitCode.getBitCode32(), blendScreenfilterBitCode.getBitCode64());
        allocationElement = Element.ALLOCATION(rs);
        u8x4Element = Element.U8_4(rs);
    }

    static {
        // Process.is64Bit exists only from API 23. Older releases read RenderScript's private
        // pointer size by reflection instead.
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
        // Both allocations must hold uchar4 cells. The checks run before launch, so a mismatch
        // throws without running the kernel.
        if (!ain.getType().getElement().isCompatible(u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        if (!aout.getType().getElement().isCompatible(u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        Type t0, t1;
        t0 = ain.getType();
        t1 = aout.getType();
        // Input and output must match in count, X, Y, Z, faces and mipmaps.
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
        // Null launch options make the kernel cover the whole allocation.
        forEach_root(ain, aout, null);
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
     * Call to retrieve the "texture" variable
     * @return Allocation
     */
    public Allocation get_texture() {
        // Returns the last value given to set_texture, or null before the first call. It is not
        // read back from the script.
        return texture;
    }

    /**
     * Call to set the "texture" variable to the given value. It gets call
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
        // Three object arguments take 3 × 4 = 12 bytes in a 32-bit process and 3 × 32 = 96 bytes
        // in a 64-bit one. The addObj order must follow the script function's parameter order.
        FieldPacker objectOut = new FieldPacker(sIs64Bit ? 96 : 12);
        objectOut.addObj(filter);
        objectOut.addObj(ain);
        objectOut.addObj(aout);
        invoke(funcIdx_filter,objectOut);
    }
}
