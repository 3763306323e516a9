/*
 * Wraps a RenderScript program built from the grayscalefilter resource and exposes one float
 * script variable, one invokable function and one per-pixel kernel. A caller builds it with a
 * RenderScript context and pushes saturationValue through its setter. It then either runs
 * forEach_root over two RGBA byte allocations of identical shape, or calls invoke_filter to hand a
 * script and two allocations to the script function. The setter keeps a Java-side copy that the
 * getter returns, so the getter never reads back from the script. A static flag computed once at
 * class load sets the packed argument size for invoke_filter.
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

public class ScriptC_grayscalefilter extends ScriptC {
    private static final String __rs_resource_name = "grayscalefilter";
    // Constructor
    public  ScriptC_grayscalefilter(RenderScript rs) {
        // The script is loaded from the named resource, with both the 32-bit and 64-bit bitcode
        // supplied; the Elements below are built for the same context so they can be compared with
        // allocations from it.
        super(rs,
              __rs_resource_name,
              grayscalefilterBitCode.getBitCode32(),
              grayscalefilterBitCode.getBitCode64());
        __F32 = Element.F32(rs);
        // __U8_4 is the reference element that forEach_root checks both allocations against.
        __U8_4 = Element.U8_4(rs);
    }

    /**
     * Slot 0 is the script-side variable index shared by setVar and createFieldID.
     */
    private static final int mExportVarIdx_saturationValue = 0;
    private float mExportVar_saturationValue;
    /**
     * Returns the last value passed to set_saturationValue, or 0 if the setter was never called.
     */
    public float get_saturationValue() {
        return mExportVar_saturationValue;
    }

    public Script.FieldID getFieldID_saturationValue() {
        return createFieldID(mExportVarIdx_saturationValue, null);
    }

    /**
     * The value is pushed to the script before the local copy is updated; because the method is
     * synchronized, concurrent setters cannot leave the copy out of step with the last pushed
     * value.
     */
    public synchronized void set_saturationValue(float v) {
        setVar(mExportVarIdx_saturationValue, v);
        mExportVar_saturationValue = v;
    }

    private static final int mExportFuncIdx_filter = 0;
    public void invoke_filter(Script v_texture, Allocation v_inTexture, Allocation v_outTexture) {
        // Three object slots are packed: 12 bytes is 4 per slot on 32-bit, and 96 bytes is 32 per
        // slot on 64-bit.
        FieldPacker filter_fp = new FieldPacker(sIs64Bit ? 96 : 12);
        filter_fp.addObj(v_texture);
        filter_fp.addObj(v_inTexture);
        filter_fp.addObj(v_outTexture);
        invoke(mExportFuncIdx_filter, filter_fp);
    }

    private static final int mExportForEachIdx_root = 0;
    private Element __F32;
    private Element __U8_4;
    private FieldPacker __rs_fp_F32;
    public void forEach_root(Allocation ain, Allocation aout) {
        // Null launch options run the kernel over the whole allocation.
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
        if ((ainType.getCount() != aoutType.getCount()) ||
            (ainType.getX() != aoutType.getX()) ||
            (ainType.getY() != aoutType.getY()) ||
            (ainType.getZ() != aoutType.getZ()) ||
            (ainType.hasFaces() != aoutType.hasFaces()) ||
            (ainType.hasMipmaps() != aoutType.hasMipmaps())) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
        }

        // Null means no extra user data is packed for the kernel.
        forEach(mExportForEachIdx_root, ain, aout, null, sc);
    }

    public Script.KernelID getKernelID_root() {
        return createKernelID(mExportForEachIdx_root, 59, null, null);
    }

    private static boolean sIs64Bit;

    // Pointer size decides how large packed object arguments are
    static {
        // From API 23 the process bitness is queried directly; earlier versions read the pointer
        // size from the RenderScript class.
        if (Build.VERSION.SDK_INT >= 23) {
            sIs64Bit = android.os.Process.is64Bit();
        } else {
            try {
                Field f = RenderScript.class.getDeclaredField("sPointerSize");
                f.setAccessible(true);
                // A pointer size of 8 bytes means 64-bit packing.
                sIs64Bit = (f.getInt(null) == 8);
            } catch (Throwable e) {
                // Any failure, such as a missing field or denied access, falls back to 32-bit
                // packing, which gives the 12-byte buffer.
                sIs64Bit = false;
            }
        }
    }

}
