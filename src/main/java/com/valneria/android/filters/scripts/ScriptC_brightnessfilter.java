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
 * Brightness filter using allocations to be calculated in parallel.
 */
public class ScriptC_brightnessfilter extends ScriptC {
    /**
     * Resource name given to the base constructor along with the two bitcode blobs.
     */
    private static final String resourceName = "brightnessfilter";

    /**
     * Kernel and invokable slots are numbered independently, so both indices being 0 is intended.
     */
    private static final int forEachIdx_root = 0;

    private static final int funcIdx_filter = 0;


    /**
     * Index of the exported brightnessValue float. The setter and the field id use only this index
     * to reach it.
     */
    private static final int varIdx_brightnessValue = 0;
    private float brightnessValue;

    private Element u8x4Element;

    private Element f32Element;

    private FieldPacker f32Packer;


    /**
     * Used only to size the invoke_filter packer. It is evaluated once, in the static block.
     */
    private static boolean sIs64Bit;

    /**
     * Constructs a new instance of the ScriptC_brightnessfilter class
     * @param rs Render Script
     */
    public ScriptC_brightnessfilter(RenderScript rs) {
        super(rs, resourceName, brightnessfilterBitCode.getBitCode32(), brightnessfilterBitCode.getBitCode64());
        f32Element = Element.F32(rs);
        u8x4Element = Element.U8_4(rs);
    }

    static {
        // Before API 23 there is no Process.is64Bit, so the pointer size is read reflectively from
        // RenderScript.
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
        // Both allocations must be uchar4. A wrong element type throws before the kernel launches.
        if (!ain.getType().getElement().isCompatible(u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        if (!aout.getType().getElement().isCompatible(u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        Type t0, t1;
        t0 = ain.getType();
        t1 = aout.getType();
        // Every dimension and the faces and mipmaps flags must be equal between input and output.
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
        // With null options the kernel runs over the full allocation.
        forEach_root(ain, aout, null);
    }

    /**
     * Gets the field for the brightnessValue vars variable.
     * @return FielID
     */
    public Script.FieldID getFieldID_brightnessValue() {
        return createFieldID(varIdx_brightnessValue, null);
    }

    /**
     * Gets the kernel id for the root invocation.
     * @return KernelID
     */
    public Script.KernelID getKernelID_root() {
        return createKernelID(forEachIdx_root, 59, null, null);
    }

    /**
     * Call to retrieve the "brightnessValue" variable
     * @return float
     */
    public float get_brightnessValue() {
        // Returns the value last passed to set_brightnessValue, or 0 before any call. The script's
        // copy is not queried.
        return brightnessValue;
    }

    /**
     * Call to set the "brightnessValue" variable to the given value. It gets call
     * when is used to do the brightness filtering process.
     * @param v float
     */
    public synchronized void set_brightnessValue(float v) {
        setVar(varIdx_brightnessValue, v);
        brightnessValue = v;
    }

    /**
     * Function to execute the filter with its 2 parameters: input and output.
     * @param filter Script
     * @param ain Input Allocation
     * @param aout Output Allocation
     */
    public void invoke_filter(Script filter, Allocation ain, Allocation aout) {
        // Three objects need 3 × 4 = 12 bytes in a 32-bit process and 3 × 32 = 96 bytes in a
        // 64-bit one. Keep filter, ain, aout in this order.
        FieldPacker objectOut = new FieldPacker(sIs64Bit ? 96 : 12);
        objectOut.addObj(filter);
        objectOut.addObj(ain);
        objectOut.addObj(aout);
        invoke(funcIdx_filter,objectOut);
    }
}
