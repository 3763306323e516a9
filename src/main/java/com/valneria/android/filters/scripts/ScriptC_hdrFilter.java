/*
 * Wraps the RenderScript program from the hdrfilter resource and exposes two float variables,
 * force and lightBarrier, plus an allocation variable named texture. It also exposes one invokable
 * function and one per-pixel kernel. Setters push each value to the script and keep a local copy
 * that the getters return. The kernel launches through forEach_root after both allocations are
 * checked for the RGBA byte element and identical shape. A static bitness flag, resolved once when
 * the class loads, decides the size of invoke_filter's argument buffer.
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

public class ScriptC_hdrFilter extends ScriptC {
    private static final String __rs_resource_name = "hdrfilter";
    // Constructor
    public  ScriptC_hdrFilter(RenderScript rs) {
        // The resource name and the 32-bit and 64-bit bitcode are handed to ScriptC first, so the
        // script exists before the Elements for this context are made.
        super(rs,
              __rs_resource_name,
              hdrFilterBitCode.getBitCode32(),
              hdrFilterBitCode.getBitCode64());
        __F32 = Element.F32(rs);
        __ALLOCATION = Element.ALLOCATION(rs);
        // forEach_root validates both allocations against __U8_4.
        __U8_4 = Element.U8_4(rs);
    }

    /**
     * Indices 0, 1 and 2 address force, lightBarrier and texture in the script; they must keep the
     * script's declaration order.
     */
    private static final int mExportVarIdx_force = 0;
    private float mExportVar_force;
    /**
     * The getter reads only the local copy and returns 0 if set_force was never called.
     */
    public float get_force() {
        return mExportVar_force;
    }

    public Script.FieldID getFieldID_force() {
        return createFieldID(mExportVarIdx_force, null);
    }

    /**
     * Synchronized so that the script value and the cached value always come from the same call.
     */
    public synchronized void set_force(float v) {
        setVar(mExportVarIdx_force, v);
        mExportVar_force = v;
    }

    private static final int mExportVarIdx_lightBarrier = 1;
    private float mExportVar_lightBarrier;
    public float get_lightBarrier() {
        return mExportVar_lightBarrier;
    }

    public Script.FieldID getFieldID_lightBarrier() {
        return createFieldID(mExportVarIdx_lightBarrier, null);
    }

    public synchronized void set_lightBarrier(float v) {
        setVar(mExportVarIdx_lightBarrier, v);
        mExportVar_lightBarrier = v;
    }

    private static final int mExportVarIdx_texture = 2;
    private Allocation mExportVar_texture;
    /**
     * Returns null until set_texture has been called.
     */
    public Allocation get_texture() {
        return mExportVar_texture;
    }

    public Script.FieldID getFieldID_texture() {
        return createFieldID(mExportVarIdx_texture, null);
    }

    /**
     * Stores the allocation in script slot 2 and then caches it for get_texture.
     */
    public synchronized void set_texture(Allocation v) {
        setVar(mExportVarIdx_texture, v);
        mExportVar_texture = v;
    }

    private static final int mExportFuncIdx_filter = 0;
    public void invoke_filter(Script v_texture, Allocation v_inTexture, Allocation v_outTexture) {
        // The buffer holds three object references, at 4 bytes each when sIs64Bit is false (12) or
        // 32 bytes each when it is true (96).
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
        // Null launch options cover every cell of the allocations.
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
        // Every dimension and the face and mipmap flags must agree; for example, 1024x768 against
        // 1024x768 passes, while 1024x768 against 1024x769 throws.
        if ((ainType.getCount() != aoutType.getCount()) ||
            (ainType.getX() != aoutType.getX()) ||
            (ainType.getY() != aoutType.getY()) ||
            (ainType.getZ() != aoutType.getZ()) ||
            (ainType.hasFaces() != aoutType.hasFaces()) ||
            (ainType.hasMipmaps() != aoutType.hasMipmaps())) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
        }

        // Kernel slot 0 is launched with no packed user data.
        forEach(mExportForEachIdx_root, ain, aout, null, sc);
    }

    public Script.KernelID getKernelID_root() {
        return createKernelID(mExportForEachIdx_root, 59, null, null);
    }

    private static boolean sIs64Bit;

    // Pointer size decides how large packed object arguments are
    static {
        // Uses the platform query on API 23 and later; older versions read sPointerSize by
        // reflection.
        if (Build.VERSION.SDK_INT >= 23) {
            sIs64Bit = android.os.Process.is64Bit();
        } else {
            try {
                Field f = RenderScript.class.getDeclaredField("sPointerSize");
                f.setAccessible(true);
                // sPointerSize equal to 8 marks a 64-bit process.
                sIs64Bit = (f.getInt(null) == 8);
            } catch (Throwable e) {
                // Any exception or error here leaves packing at the 32-bit size.
                sIs64Bit = false;
            }
        }
    }

}
