/*
 * Wraps the halftonefilter RenderScript program and exposes two float variables, an allocation
 * variable, one invokable function and one per-pixel kernel. After building it with a RenderScript
 * context, a caller sets fractionalWidthOfAPixel, aspectRatio and inTexture through synchronized
 * setters. Each setter writes to the script and keeps a Java-side copy that its getter returns.
 * The caller then runs forEach_root on two matching RGBA byte allocations or calls invoke_filter.
 * A static flag set once at class load fixes the byte size of the packed arguments for
 * invoke_filter.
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

public class ScriptC_halftonefilter extends ScriptC {
    private static final String __rs_resource_name = "halftonefilter";
    // Constructor
    public  ScriptC_halftonefilter(RenderScript rs) {
        // Both bitcode variants go to ScriptC together with the resource name, before any Element
        // is created for this context.
        super(rs,
              __rs_resource_name,
              halftonefilterBitCode.getBitCode32(),
              halftonefilterBitCode.getBitCode64());
        __F32 = Element.F32(rs);
        __ALLOCATION = Element.ALLOCATION(rs);
        // Only the local copy is seeded with 0.75; nothing reaches the script until
        // set_aspectRatio is called, and until then get_aspectRatio returns 0.75.
        mExportVar_aspectRatio = 0.75f;
        // __U8_4 is the element type that both forEach_root allocations must match.
        __U8_4 = Element.U8_4(rs);
    }

    private static final int mExportVarIdx_fractionalWidthOfAPixel = 0;
    private float mExportVar_fractionalWidthOfAPixel;
    /**
     * Returns the cached value, which is 0 until the setter runs.
     */
    public float get_fractionalWidthOfAPixel() {
        return mExportVar_fractionalWidthOfAPixel;
    }

    public Script.FieldID getFieldID_fractionalWidthOfAPixel() {
        return createFieldID(mExportVarIdx_fractionalWidthOfAPixel, null);
    }

    /**
     * setVar runs before the cache is updated, and synchronization keeps the pair consistent
     * across threads.
     */
    public synchronized void set_fractionalWidthOfAPixel(float v) {
        setVar(mExportVarIdx_fractionalWidthOfAPixel, v);
        mExportVar_fractionalWidthOfAPixel = v;
    }

    /**
     * Slot indices 0 to 2 must line up with the variable order in the script, because setVar and
     * createFieldID address variables only by index.
     */
    private static final int mExportVarIdx_inTexture = 1;
    private Allocation mExportVar_inTexture;
    /**
     * Returns the last allocation passed to set_inTexture, or null if none was set.
     */
    public Allocation get_inTexture() {
        return mExportVar_inTexture;
    }

    public Script.FieldID getFieldID_inTexture() {
        return createFieldID(mExportVarIdx_inTexture, null);
    }

    /**
     * The allocation handle is bound into the script's variable, and the same object is kept here
     * for the getter.
     */
    public synchronized void set_inTexture(Allocation v) {
        setVar(mExportVarIdx_inTexture, v);
        mExportVar_inTexture = v;
    }

    private static final int mExportVarIdx_aspectRatio = 2;
    private float mExportVar_aspectRatio;
    public float get_aspectRatio() {
        return mExportVar_aspectRatio;
    }

    public Script.FieldID getFieldID_aspectRatio() {
        return createFieldID(mExportVarIdx_aspectRatio, null);
    }

    public synchronized void set_aspectRatio(float v) {
        setVar(mExportVarIdx_aspectRatio, v);
        mExportVar_aspectRatio = v;
    }

    private static final int mExportFuncIdx_filter = 0;
    public void invoke_filter(Script v_texture, Allocation v_inTexture, Allocation v_outTexture) {
        // Three packed object slots take 12 bytes (4 each) on 32-bit or 96 bytes (32 each) on
        // 64-bit.
        FieldPacker filter_fp = new FieldPacker(sIs64Bit ? 96 : 12);
        filter_fp.addObj(v_texture);
        filter_fp.addObj(v_inTexture);
        filter_fp.addObj(v_outTexture);
        invoke(mExportFuncIdx_filter, filter_fp);
    }

    private static final int mExportForEachIdx_root = 0;
    private Element __F32;
    private Element __ALLOCATION;
    private Element __U8_4;
    private FieldPacker __rs_fp_F32;
    private FieldPacker __rs_fp_ALLOCATION;
    public void forEach_root(Allocation ain, Allocation aout) {
        // Passing null options launches over the full extent of the allocations.
        forEach_root(ain, aout, null);
    }

    public void forEach_root(Allocation ain, Allocation aout, Script.LaunchOptions sc) {
        // check ain
        if (!ain.getType().getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        // check aout
        if (!aout.getType().getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        // check dimensions
        Type ainType = ain.getType();
        Type aoutType = aout.getType();
        // Shapes must match exactly; for example, two 256x256 allocations pass, while a 256x256
        // input with a 256x128 output fails on Y and throws.
        if ((ainType.getCount() != aoutType.getCount()) ||
            (ainType.getX() != aoutType.getX()) ||
            (ainType.getY() != aoutType.getY()) ||
            (ainType.getZ() != aoutType.getZ()) ||
            (ainType.hasFaces() != aoutType.hasFaces()) ||
            (ainType.hasMipmaps() != aoutType.hasMipmaps())) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
        }

        // The null argument supplies no extra packed user data to the kernel.
        forEach(mExportForEachIdx_root, ain, aout, null, sc);
    }

    public Script.KernelID getKernelID_root() {
        return createKernelID(mExportForEachIdx_root, 59, null, null);
    }

    private static boolean sIs64Bit;

    // Pointer size decides how large packed object arguments are
    static {
        // API 23 and later can ask the process for its bitness; older versions fall back to
        // reflection.
        if (Build.VERSION.SDK_INT >= 23) {
            sIs64Bit = android.os.Process.is64Bit();
        } else {
            try {
                Field f = RenderScript.class.getDeclaredField("sPointerSize");
                f.setAccessible(true);
                // Only a pointer size of exactly 8 selects 64-bit packing.
                sIs64Bit = (f.getInt(null) == 8);
            } catch (Throwable e) {
                // Catching Throwable turns any reflection failure into the 32-bit default.
                sIs64Bit = false;
            }
        }
    }

}
