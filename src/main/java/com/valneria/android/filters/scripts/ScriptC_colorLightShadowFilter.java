/*
 * Wraps the RenderScript program compiled under the resource name "colorlightshadowfilter". The
 * bitcode is picked to match the process word size. The wrapper exposes one per-pixel root kernel,
 * one invokable function, six float globals and one texture allocation. Setters push each value
 * into its script slot and then cache it in a Java field, and the getters return only that cache.
 * forEach_root requires U8_4 allocations of identical shape. invoke_filter sizes its packed
 * arguments from the sIs64Bit flag set by the static initializer.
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

public class ScriptC_colorLightShadowFilter extends ScriptC {
    private static final String RESOURCE_NAME = "colorlightshadowfilter";
    private static final int FOREACH_IDX_ROOT = 0;
    private static final int FUNC_IDX_FILTER = 0;
    /**
     * Slot number of each script global, matching the literals used below; for example shadows is
     * slot 0 and texture is slot 6 in both the setters and the FieldID getters.
     */
    private static final int VAR_IDX_B_CONST = 5;
    private static final int VAR_IDX_G_CONST = 4;
    private static final int VAR_IDX_HIGHLIGHTS = 1;
    private static final int VAR_IDX_LIGHT_BARRIER = 2;
    private static final int VAR_IDX_R_CONST = 3;
    private static final int VAR_IDX_SHADOWS = 0;
    private static final int VAR_IDX_TEXTURE = 6;
    /**
     * Written only by the static initializer; chooses between a 12-byte and a 96-byte argument
     * buffer in invoke_filter.
     */
    private static boolean sIs64Bit;
    private FieldPacker fieldPackerAllocation;
    private FieldPacker fieldPackerF32;
    /**
     * Java-side copies with no initializer. They read 0, and texture reads null, until the
     * matching setter runs, because the constructor pushes nothing to the script.
     */
    private float bConst;
    private float gConst;
    private float highlights;
    private float lightBarrier;
    private float rConst;
    private float shadows;
    private Allocation texture;
    private Element elementAllocation;
    private Element elementU8_4;
    private Element elementF32;

    /**
     * Caches the Element objects for float, allocation and U8_4 types; only U8_4 is used in the
     * checks of forEach_root.
     */
    public ScriptC_colorLightShadowFilter(RenderScript rs) {
        super(rs, "colorlightshadowfilter", colorLightShadowFilterBitCode.getBitCode32(), colorLightShadowFilterBitCode.getBitCode64());
        this.elementF32 = Element.F32(rs);
        this.elementAllocation = Element.ALLOCATION(rs);
        this.elementU8_4 = Element.U8_4(rs);
    }

    /**
     * Passing null LaunchOptions runs the kernel over every cell.
     */
    public void forEach_root(Allocation ain, Allocation aout) {
        this.forEach_root(ain, aout, null);
    }

    /**
     * Input and output must both hold four unsigned bytes per cell and match in count, X, Y, Z,
     * faces and mipmaps; an 800x600 input with an 800x600 float output fails the element check and
     * throws.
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
                // Root kernel slot 0 with no user-data allocation.
                this.forEach(0, ain, aout, null, sc);
            }
        }
    }

    /**
     * FieldID for slot 5, used when this global is bound in a script group.
     */
    public FieldID getFieldID_bConst() {
        return this.createFieldID(5, null);
    }

    public FieldID getFieldID_gConst() {
        return this.createFieldID(4, null);
    }

    public FieldID getFieldID_highlights() {
        return this.createFieldID(1, null);
    }

    public FieldID getFieldID_lightBarrier() {
        return this.createFieldID(2, null);
    }

    public FieldID getFieldID_rConst() {
        return this.createFieldID(3, null);
    }

    public FieldID getFieldID_shadows() {
        return this.createFieldID(0, null);
    }

    /**
     * FieldID for slot 6, which lets a script group feed the texture allocation.
     */
    public FieldID getFieldID_texture() {
        return this.createFieldID(6, null);
    }

    /**
     * KernelID for root slot 0, for linking in a script group.
     */
    public KernelID getKernelID_root() {
        return this.createKernelID(0, 59, null, null);
    }

    public float get_bConst() {
        return this.bConst;
    }

    public float get_gConst() {
        return this.gConst;
    }

    public float get_highlights() {
        return this.highlights;
    }

    public float get_lightBarrier() {
        return this.lightBarrier;
    }

    public float get_rConst() {
        return this.rConst;
    }

    public float get_shadows() {
        return this.shadows;
    }

    /**
     * Returns the last allocation passed to set_texture, or null if none was passed.
     */
    public Allocation get_texture() {
        return this.texture;
    }

    /**
     * Packs the script handle, ain and aout in the order that script function 0 takes them.
     */
    public void invoke_filter(Script instance, Allocation ain, Allocation aout) {
        // Three object handles: 12 bytes at 4 each in the 32-bit layout, 96 bytes at 32 each in
        // the 64-bit layout.
        FieldPacker fp = new FieldPacker(sIs64Bit ? 96 : 12);
        fp.addObj(instance);
        fp.addObj(ain);
        fp.addObj(aout);
        this.invoke(0, fp);
    }

    /**
     * Writes the script slot, then the cache, under one lock; if setVar throws, the cache keeps
     * its old value.
     */
    public synchronized void set_bConst(float v) {
        this.setVar(5, v);
        this.bConst = v;
    }

    public synchronized void set_gConst(float v) {
        this.setVar(4, v);
        this.gConst = v;
    }

    public synchronized void set_highlights(float v) {
        this.setVar(1, v);
        this.highlights = v;
    }

    public synchronized void set_lightBarrier(float v) {
        this.setVar(2, v);
        this.lightBarrier = v;
    }

    public synchronized void set_rConst(float v) {
        this.setVar(3, v);
        this.rConst = v;
    }

    public synchronized void set_shadows(float v) {
        this.setVar(0, v);
        this.shadows = v;
    }

    /**
     * Binds the allocation to script slot 6 and keeps the same reference for get_texture.
     */
    public synchronized void set_texture(Allocation v) {
        this.setVar(6, v);
        this.texture = v;
    }

    static {
        // Process.is64Bit exists from API 23.
        if (Build.VERSION.SDK_INT >= 23) {
            sIs64Bit = android.os.Process.is64Bit();
        } else {
            // Older releases only expose the pointer size through a hidden field.
            try {
                Field fsPointerSize = RenderScript.class.getDeclaredField("sPointerSize");
                fsPointerSize.setAccessible(true);
                sIs64Bit = fsPointerSize.getInt(null) == 8;
            } catch (Throwable e) {
                // Any failure of the reflective read selects the 32-bit layout.
                sIs64Bit = false;
            }

        }
    }
}
