package com.valneria.android.filters.scripts;

import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.Matrix4f;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;
import android.renderscript.Type;

import java.lang.reflect.Field;

/**
 * Matrix transform filter.
 */
public class ScriptC_colormatrixfilter extends ScriptC {
    /**
     * Resource name given to the base constructor together with both bitcode blobs.
     */
    private static final String resourceName = "colormatrixfilter";

    /**
     * Kernel and invokable indices are independent, so both being 0 does not conflict.
     */
    private static final int forEachIdx_root = 0;

    private static final int funcIdx_filter = 0;


    /**
     * intensityValue is variable 0 and colorMatrix is variable 1. These indices must follow the
     * script's export order.
     */
    private static final int varIdx_intensityValue = 0;
    private float intensityValue;
    private FieldPacker f32Packer;

    private static final int varIdx_colorMatrix = 1;
    private Matrix4f colorMatrix;

    private Element u8x4Element;

    private Element f32Element;


    /**
     * Sizes the invoke_filter packer and is fixed once the class is loaded.
     */
    private static boolean sIs64Bit;

    /**
     * Constructs a new instance of the ScriptC_colormatrixfilter class
     * @param rs Render Script
     */
    public ScriptC_colormatrixfilter(RenderScript rs) {
        super(rs, resourceName, colormatrixfilterBitCode.getBitCode32(), colormatrixfilterBitCode.getBitCode64());
        f32Element = Element.F32(rs);
        u8x4Element = Element.U8_4(rs);
    }

    static {
        // Process.is64Bit needs API 23. Earlier releases read RenderScript's private sPointerSize,
        // where 8 means 64-bit.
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
        // Both allocations must be uchar4. The check throws before any kernel work runs.
        if (!ain.getType().getElement().isCompatible(u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        if (!aout.getType().getElement().isCompatible(u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        Type t0, t1;
        t0 = ain.getType();
        t1 = aout.getType();
        // Input and output shapes must match exactly, including faces and mipmaps.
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
        // Null options run the kernel over every cell.
        forEach_root(ain, aout, null);
    }

    /**
     * Gets the field for the colorMatrix vars variable.
     * @return FielID
     */
    public Script.FieldID getFieldID_colorMatrix() {
        return createFieldID(varIdx_colorMatrix, null);
    }

    /**
     * Gets the field for the intensityValue vars variable.
     * @return FielID
     */
    public Script.FieldID getFieldID_intensityValue() {
        return createFieldID(varIdx_intensityValue, null);
    }

    /**
     * Gets the kernel id for the root invocation.
     * @return KernelID
     */
    public Script.KernelID getKernelID_root() {
        return createKernelID(forEachIdx_root, 59, null, null);
    }

    /**
     * Call to retrieve the "colorMatrix" variable.
     * @return Matrix4F
     */
    public Matrix4f get_colorMatrix() {
        // Returns the reference last passed to set_colorMatrix, or null if none was set. It is not
        // read back from the script.
        return colorMatrix;
    }

    /**
     * Call to retrieve the "intensityValue" variable.
     * @return float
     */
    public float get_intensityValue() {
        // Last value given to set_intensityValue, or 0 before the first call.
        return intensityValue;
    }

    /**
     * Call to set the "colorMatrix" variable with the given value.
     * @param v Matrix4F
     */
    public synchronized void set_colorMatrix(Matrix4f v) {
        // The reference is kept, but the script receives copied values. Later changes to the same
        // Matrix4f show through the getter but reach the script only on another set call.
        colorMatrix = v;
        // A 4 × 4 float matrix needs 16 × 4 = 64 bytes.
        FieldPacker fp = new FieldPacker(64);
        fp.addMatrix(v);
        setVar(varIdx_colorMatrix, fp);
    }

    /**
     * Call to set the "intensityValue" variable with the given value. It gets call
     * when is used to do the filtering process.
     * @param v float
     */
    public synchronized void set_intensityValue(float v) {
        setVar(varIdx_intensityValue, v);
        intensityValue = v;
    }

    /**
     * Function to execute the filter with its 2 parameters: input and output.
     * @param filter Script
     * @param ain Input Allocation
     * @param aout Output Allocation
     */
    public void invoke_filter(Script filter, Allocation ain, Allocation aout) {
        // Three objects pack into 3 × 4 = 12 bytes for 32-bit or 3 × 32 = 96 bytes for 64-bit.
        // Keep the order filter, ain, aout.
        FieldPacker objectOut = new FieldPacker(sIs64Bit ? 96 : 12);
        objectOut.addObj(filter);
        objectOut.addObj(ain);
        objectOut.addObj(aout);
        invoke(funcIdx_filter,objectOut);
    }
}
