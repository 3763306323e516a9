/*
 * Wraps the RenderScript program compiled under the resource name "hdrfilter_for_nature". The
 * bitcode is loaded to match the process word size. The wrapper exposes one per-pixel root kernel,
 * one invokable function, two float globals and one texture allocation. Setters push each value
 * into its script slot and then cache it on the Java side for the getters. forEach_root checks
 * that both allocations are U8_4 with the same shape. invoke_filter uses the sIs64Bit flag from
 * the static initializer to size its arguments.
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

public class ScriptC_hdrFilter_for_nature extends ScriptC {
    private static final String RESOURCE_NAME = "hdrfilter_for_nature";
    private static final int FOREACH_IDX_ROOT = 0;
    private static final int FUNC_IDX_FILTER = 0;
    /**
     * Slot numbers matching the literals below: force is 0, lightBarrier is 1 and texture is 2 in
     * both the setters and the FieldID getters.
     */
    private static final int VAR_IDX_FORCE = 0;
    private static final int VAR_IDX_LIGHT_BARRIER = 1;
    private static final int VAR_IDX_TEXTURE = 2;
    /**
     * Set once at class load; invoke_filter packs 96 bytes when true and 12 when false.
     */
    private static boolean sIs64Bit;
    private FieldPacker fieldPackerAllocation;
    private FieldPacker fieldPackerF32;
    /**
     * Cached values start at 0, and texture starts at null, because the constructor pushes nothing
     * to the script.
     */
    private float force;
    private float lightBarrier;
    private Allocation texture;
    private Element elementAllocation;
    private Element elementU8_4;
    private Element elementF32;

    public ScriptC_hdrFilter_for_nature(RenderScript rs) {
        super(rs, "hdrfilter_for_nature", hdrFilter_for_natureBitCode.getBitCode32(), hdrFilter_for_natureBitCode.getBitCode64());
        this.elementF32 = Element.F32(rs);
        this.elementAllocation = Element.ALLOCATION(rs);
        this.elementU8_4 = Element.U8_4(rs);
    }

    /**
     * With null LaunchOptions, the kernel covers the whole allocation.
     */
    public void forEach_root(Allocation ain, Allocation aout) {
        this.forEach_root(ain, aout, null);
    }

    /**
     * Both allocations need a four-unsigned-byte element and equal count, X, Y, Z, faces and
     * mipmaps; mismatched shapes throw before launch.
     */
    public void forEach_root(Allocation ain, Allocation aout, LaunchOptions sc) {
        if (!ain.getType().getElement().isCompatible(this.elementU8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        } else if (!aout.getType().getElement().isCompatible(this.elementU8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        } else {
            Type t0 = ain.getType();
            Type t1 = aout.getType();
            if (t0.getCount() != t1.getCount() || t0.getX() != t1.getX() || t0.getY() != t1.getY() || t0.getZ() != t1.getZ() || t0.hasFaces() != t1.hasFaces() || t0.hasMipmaps() != t1.hasMipmaps()) {
                throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
            } else {
                this.forEach(0, ain, aout, null, sc);
            }
        }
    }

    public FieldID getFieldID_force() {
        return this.createFieldID(0, null);
    }

    public FieldID getFieldID_lightBarrier() {
        return this.createFieldID(1, null);
    }

    public FieldID getFieldID_texture() {
        return this.createFieldID(2, null);
    }

    /**
     * KernelID for root slot 0, for use in a script group.
     */
    public KernelID getKernelID_root() {
        return this.createKernelID(0, 59, null, null);
    }

    public float get_force() {
        return this.force;
    }

    public float get_lightBarrier() {
        return this.lightBarrier;
    }

    public Allocation get_texture() {
        return this.texture;
    }

    /**
     * The order script handle, ain, aout must match script function 0.
     */
    public void invoke_filter(Script instance, Allocation ain, Allocation aout) {
        // Three handles: 3 × 4 = 12 bytes in the 32-bit layout, 3 × 32 = 96 bytes in the 64-bit
        // layout.
        FieldPacker fp = new FieldPacker(sIs64Bit ? 96 : 12);
        fp.addObj(instance);
        fp.addObj(ain);
        fp.addObj(aout);
        this.invoke(0, fp);
    }

    /**
     * Writes the script slot before the cache, inside one lock, so a failing setVar leaves the
     * cache unchanged.
     */
    public synchronized void set_force(float v) {
        this.setVar(0, v);
        this.force = v;
    }

    public synchronized void set_lightBarrier(float v) {
        this.setVar(1, v);
        this.lightBarrier = v;
    }

    /**
     * Binds the allocation to slot 2 and keeps the same reference for get_texture.
     */
    public synchronized void set_texture(Allocation v) {
        this.setVar(2, v);
        this.texture = v;
    }

    static {
        if (Build.VERSION.SDK_INT >= 23) {
            sIs64Bit = android.os.Process.is64Bit();
        } else {
            // Older releases only expose the pointer size through a hidden field.
            try {
                Field fsPointerSize = RenderScript.class.getDeclaredField("sPointerSize");
                fsPointerSize.setAccessible(true);
                sIs64Bit = fsPointerSize.getInt(null) == 8;
            } catch (Throwable e) {
                // Falls back to the 32-bit layout if the reflective read fails.
                sIs64Bit = false;
            }

        }
    }
}
