/*
 * Wraps the hightlightshadowfilter RenderScript program and exposes three float variables,
 * shadows, highlights and lightBarrier, plus an allocation variable, texture. It also exposes one
 * invokable function and one per-pixel kernel. Each setter writes its value into the script by
 * index and then caches it, and the getters return only the cache. Processing runs through
 * forEach_root on two RGBA byte allocations of equal shape, or through invoke_filter with a script
 * and two allocations. A class-level flag computed once at load time sizes the argument buffer
 * that invoke_filter packs.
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

public class ScriptC_hightlightShadowFilter extends ScriptC {
    private static final String __rs_resource_name = "hightlightshadowfilter";
    // Constructor
    public  ScriptC_hightlightShadowFilter(RenderScript rs) {
        // The resource name is lowercase while the class name is mixed case; the script is loaded
        // by that resource name, with both bitcode variants supplied.
        super(rs,
              __rs_resource_name,
              hightlightShadowFilterBitCode.getBitCode32(),
              hightlightShadowFilterBitCode.getBitCode64());
        __F32 = Element.F32(rs);
        __ALLOCATION = Element.ALLOCATION(rs);
        // __U8_4 is the element that the kernel requires for both its input and its output.
        __U8_4 = Element.U8_4(rs);
    }

    /**
     * Slots 0 to 3 map, in order, to shadows, highlights, lightBarrier and texture on the script
     * side.
     */
    private static final int mExportVarIdx_shadows = 0;
    private float mExportVar_shadows;
    /**
     * Returns the cached value, which is 0 before the first set_shadows call.
     */
    public float get_shadows() {
        return mExportVar_shadows;
    }

    public Script.FieldID getFieldID_shadows() {
        return createFieldID(mExportVarIdx_shadows, null);
    }

    /**
     * Writes to script slot 0 first and then the cache; synchronization prevents two threads from
     * leaving the cache holding a value other than the one last sent.
     */
    public synchronized void set_shadows(float v) {
        setVar(mExportVarIdx_shadows, v);
        mExportVar_shadows = v;
    }

    private static final int mExportVarIdx_highlights = 1;
    private float mExportVar_highlights;
    public float get_highlights() {
        return mExportVar_highlights;
    }

    public Script.FieldID getFieldID_highlights() {
        return createFieldID(mExportVarIdx_highlights, null);
    }

    /**
     * Same pattern for slot 1: push to the script, then cache.
     */
    public synchronized void set_highlights(float v) {
        setVar(mExportVarIdx_highlights, v);
        mExportVar_highlights = v;
    }

    private static final int mExportVarIdx_lightBarrier = 2;
    private float mExportVar_lightBarrier;
    public float get_lightBarrier() {
        return mExportVar_lightBarrier;
    }

    public Script.FieldID getFieldID_lightBarrier() {
        return createFieldID(mExportVarIdx_lightBarrier, null);
    }

    /**
     * Slot 2 receives lightBarrier; the getter shows the last value written here.
     */
    public synchronized void set_lightBarrier(float v) {
        setVar(mExportVarIdx_lightBarrier, v);
        mExportVar_lightBarrier = v;
    }

    private static final int mExportVarIdx_texture = 3;
    private Allocation mExportVar_texture;
    /**
     * Null until set_texture binds an allocation.
     */
    public Allocation get_texture() {
        return mExportVar_texture;
    }

    public Script.FieldID getFieldID_texture() {
        return createFieldID(mExportVarIdx_texture, null);
    }

    /**
     * The allocation is bound to script slot 3 and kept for get_texture.
     */
    public synchronized void set_texture(Allocation v) {
        setVar(mExportVarIdx_texture, v);
        mExportVar_texture = v;
    }

    private static final int mExportFuncIdx_filter = 0;
    public void invoke_filter(Script v_texture, Allocation v_inTexture, Allocation v_outTexture) {
        // Three packed objects need 12 bytes on 32-bit (4 each) or 96 on 64-bit (32 each).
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
        // Null options launch the kernel over the entire allocation.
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
        // Count, X, Y, Z, faces and mipmaps must all agree; for example, a 512x512 input paired
        // with a 512x512x2 output fails on Z and throws.
        if ((ainType.getCount() != aoutType.getCount()) ||
            (ainType.getX() != aoutType.getX()) ||
            (ainType.getY() != aoutType.getY()) ||
            (ainType.getZ() != aoutType.getZ()) ||
            (ainType.hasFaces() != aoutType.hasFaces()) ||
            (ainType.hasMipmaps() != aoutType.hasMipmaps())) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
        }

        // No extra user data is passed alongside the allocations.
        forEach(mExportForEachIdx_root, ain, aout, null, sc);
    }

    public Script.KernelID getKernelID_root() {
        return createKernelID(mExportForEachIdx_root, 59, null, null);
    }

    private static boolean sIs64Bit;

    // Pointer size decides how large packed object arguments are
    static {
        // API 23 and later report bitness directly; otherwise the pointer size is read by
        // reflection.
        if (Build.VERSION.SDK_INT >= 23) {
            sIs64Bit = android.os.Process.is64Bit();
        } else {
            try {
                Field f = RenderScript.class.getDeclaredField("sPointerSize");
                f.setAccessible(true);
                // Only an 8-byte pointer selects the 96-byte buffer.
                sIs64Bit = (f.getInt(null) == 8);
            } catch (Throwable e) {
                // Any failure defaults to the 12-byte, 32-bit layout.
                sIs64Bit = false;
            }
        }
    }

}
