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
 * Bulge distortion allocation based filter.
 */
public class ScriptC_bulgeDistortionFilter extends ScriptC {
    /**
     * Resource name handed to the base constructor with the 32-bit and 64-bit bitcode.
     */
    private static final String resourceName = "bulgedistortionfilter";

    /**
     * Kernel and invokable indices live in different spaces, so sharing 0 is fine.
     */
    private static final int forEachIdx_root = 0;

    private static final int funcIdx_filter = 0;


    /**
     * Variable indices 0, 1, 2 (scale, radius, inTexture) must follow the script's export order. A
     * wrong index makes setVar write a different variable.
     */
    private static final int varIdx_scale = 0;
    private float scale;
    private FieldPacker f32Packer;

    private static final int varIdx_radius = 1;
    private float radius;

    private static final int varIdx_inTexture = 2;
    private Allocation inTexture;

    private Element u8x4Element;

    private Element f32Element;

    private Element allocationElement;

    private FieldPacker allocationPacker;


    /**
     * Only sizes the invoke_filter packer. It is determined once, at class load.
     */
    private static boolean sIs64Bit;

    /**
     * Constructs a new instance of the ScriptC_bulgeDistortionFilter class
     * @param rs Render Script
     */
    public ScriptC_bulgeDistortionFilter(RenderScript rs) {
        super(rs, resourceName, bulgeDistortionFilterBitCode.getBitCode32(), bulgeDistortionFilterBitCode.getBitCode64());
        f32Element = Element.F32(rs);
        allocationElement = Element.ALLOCATION(rs);
        u8x4Element = Element.U8_4(rs);
    }

    static {
        // Process.is64Bit requires API 23. Below that, RenderScript's private sPointerSize is
        // read, and 8 means 64-bit.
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
        // Both allocations must be uchar4. The check throws before launch, so no partial output is
        // written on mismatch.
        if (!ain.getType().getElement().isCompatible(u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        if (!aout.getType().getElement().isCompatible(u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        Type t0, t1;
        t0 = ain.getType();
        t1 = aout.getType();
        // Input and output need identical count, X, Y, Z, faces and mipmaps.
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
     * Gets the field for the inTexture vars variable.
     * @return FielID
     */
    public Script.FieldID getFieldID_inTexture() {
        return createFieldID(varIdx_inTexture, null);
    }

    /**
     * Gets the field for the radius vars variable.
     * @return FielID
     */
    public Script.FieldID getFieldID_radius() {
        return createFieldID(varIdx_radius, null);
    }

    /**
     * Gets the field for the scale vars variable.
     * @return FielID
     */
    public Script.FieldID getFieldID_scale() {
        return createFieldID(varIdx_scale, null);
    }

    /**
     * Gets the kernel id for the root invocation.
     * @return KernelID
     */
    public Script.KernelID getKernelID_root() {
        return createKernelID(forEachIdx_root, 59, null, null);
    }

    /**
     * Call to retrieve the "inTexture" variable
     * @return Allocation
     */
    public Allocation get_inTexture() {
        // Last argument of set_inTexture, or null if it was never set. It does not read the
        // script.
        return inTexture;
    }

    /**
     * Call to retrieve the "radius" variable
     * @return float
     */
    public float get_radius() {
        // Last value given to set_radius, or 0 before the first call.
        return radius;
    }

    /**
     * Call to retrieve the "scale" variable
     * @return float
     */
    public float get_scale() {
        // Last value given to set_scale, or 0 before the first call.
        return scale;
    }

    /**
     * Call to set the "inTexture" variable to the given value. It gets call
     * when is used to do the filtering process.
     * @param v Allocation
     */
    public synchronized void set_inTexture(Allocation v) {
        // The script copy is written first, then the Java-side cache the getter returns.
        setVar(varIdx_inTexture, v);
        inTexture = v;
    }

    /**
     * Call to set the "radius" variable to the given value.
     * @param v float
     */
    public synchronized void set_radius(float v) {
        setVar(varIdx_radius, v);
        radius = v;
    }

    /**
     * Call to set the "scale" variable to the given value.
     * @param v float
     */
    public synchronized void set_scale(float v) {
        setVar(varIdx_scale, v);
        scale = v;
    }

    /**
     * Function to execute the filter with its 2 parameters: input and output.
     * @param filter Script
     * @param ain Input Allocation
     * @param aout Output Allocation
     */
    public void invoke_filter(Script filter, Allocation ain, Allocation aout) {
        // Three object arguments: 3 × 4 = 12 bytes on 32-bit, 3 × 32 = 96 bytes on 64-bit. The
        // addObj calls must keep the script's parameter order.
        FieldPacker objectOut = new FieldPacker(sIs64Bit ? 96 : 12);
        objectOut.addObj(filter);
        objectOut.addObj(ain);
        objectOut.addObj(aout);
        invoke(funcIdx_filter,objectOut);
    }
}
