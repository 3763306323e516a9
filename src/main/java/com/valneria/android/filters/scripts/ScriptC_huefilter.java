/*
 * Wraps the huefilter RenderScript program and exposes one float variable, hueAdjust, one
 * invokable function and one per-pixel kernel. A caller constructs it with a RenderScript context
 * and sets hueAdjust. It then runs forEach_root over a pair of RGBA byte allocations of identical
 * shape, or calls invoke_filter. The setter updates the script and a Java-side copy, and the
 * getter returns only that copy. Bitness is resolved once at class load and sets invoke_filter's
 * packed argument size.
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

public class ScriptC_huefilter extends ScriptC {
    private static final String __rs_resource_name = "huefilter";
    // Constructor
    public  ScriptC_huefilter(RenderScript rs) {
        // The script is created from the huefilter resource with both bitcode variants, before the
        // Elements for the same context are built.
        super(rs,
              __rs_resource_name,
              huefilterBitCode.getBitCode32(),
              huefilterBitCode.getBitCode64());
        __F32 = Element.F32(rs);
        // Both forEach_root arguments are checked against __U8_4.
        __U8_4 = Element.U8_4(rs);
    }

    /**
     * Index 0 identifies hueAdjust in the script for both setVar and createFieldID.
     */
    private static final int mExportVarIdx_hueAdjust = 0;
    private float mExportVar_hueAdjust;
    /**
     * Returns 0 until set_hueAdjust has been called, since only the cached copy is read.
     */
    public float get_hueAdjust() {
        return mExportVar_hueAdjust;
    }

    public Script.FieldID getFieldID_hueAdjust() {
        return createFieldID(mExportVarIdx_hueAdjust, null);
    }

    /**
     * The push to the script and the cache update happen under the same lock, so the cached value
     * always equals the last value sent.
     */
    public synchronized void set_hueAdjust(float v) {
        setVar(mExportVarIdx_hueAdjust, v);
        mExportVar_hueAdjust = v;
    }

    private static final int mExportFuncIdx_filter = 0;
    public void invoke_filter(Script v_texture, Allocation v_inTexture, Allocation v_outTexture) {
        // Three object slots: 12 bytes at 4 each on 32-bit, or 96 bytes at 32 each on 64-bit.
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
        // A null LaunchOptions processes the whole allocation.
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
        // Any difference in count, X, Y, Z, faces or mipmaps throws; for example, an 800x600 input
        // with an 800x600 output is accepted.
        if ((ainType.getCount() != aoutType.getCount()) ||
            (ainType.getX() != aoutType.getX()) ||
            (ainType.getY() != aoutType.getY()) ||
            (ainType.getZ() != aoutType.getZ()) ||
            (ainType.hasFaces() != aoutType.hasFaces()) ||
            (ainType.hasMipmaps() != aoutType.hasMipmaps())) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
        }

        // Runs kernel slot 0 with no packed user data.
        forEach(mExportForEachIdx_root, ain, aout, null, sc);
    }

    public Script.KernelID getKernelID_root() {
        return createKernelID(mExportForEachIdx_root, 59, null, null);
    }

    private static boolean sIs64Bit;

    // Pointer size decides how large packed object arguments are
    static {
        // API 23 and later query the process; older versions fall back to reflection on
        // RenderScript.
        if (Build.VERSION.SDK_INT >= 23) {
            sIs64Bit = android.os.Process.is64Bit();
        } else {
            try {
                Field f = RenderScript.class.getDeclaredField("sPointerSize");
                f.setAccessible(true);
                // A value of 8 marks 64-bit.
                sIs64Bit = (f.getInt(null) == 8);
            } catch (Throwable e) {
                // Any failure falls back to 32-bit packing.
                sIs64Bit = false;
            }
        }
    }

}
