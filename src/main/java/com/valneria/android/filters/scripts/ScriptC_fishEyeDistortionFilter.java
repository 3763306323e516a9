/*
 * Wraps a compiled RenderScript script with two float globals, radius and refractiveIndex, and an
 * input-texture allocation. The constructor loads the 32- and 64-bit bitcode for one resource
 * name. Setters push values into the script and keep Java copies, which the getters return. Images
 * run either through forEach_root, which first requires U8_4 elements and identical shapes on
 * input and output, or through invoke_filter, which passes three objects to invokable slot 0.
 * Setting the globals before launching is what makes the script use them.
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

/**
 * RenderScript
 */
public class ScriptC_fishEyeDistortionFilter extends ScriptC {
    private static final String RESOURCE_NAME =  "fisheyedistortionfilter";
    private static final int ROOT_FOREACH_IDX = 0;
    private static final int FILTER_FUNC_IDX = 0;
    /**
     * These indices must match the script's export order: radius is 0, refractiveIndex is 1, and
     * the texture is 2.
     */
    private static final int IN_TEXTURE_VAR_IDX = 2;
    private static final int RADIUS_VAR_IDX = 0;
    private static final int REFRACTIVE_INDEX_VAR_IDX = 1;

    /**
     * Computed once per class load to size the invoke_filter argument buffer.
     */
    private static boolean sIs64Bit;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            sIs64Bit = android.os.Process.is64Bit();
        } else {
            // Pre-API-23 path: RenderScript's private pointer size is read reflectively, and 8
            // means a 64-bit process.
            try {
                Field sPointerSizeField;
                sPointerSizeField = RenderScript.class.getDeclaredField("sPointerSize");
                sPointerSizeField.setAccessible(true);
                sIs64Bit = sPointerSizeField.getInt(null) == 8;
            } catch (final Throwable t) {
                // Any reflective error falls back to the 32-bit buffer size.
                sIs64Bit = false;
            }
        }
    }

    /**
     * Local mirrors of the last values set; they start at null or 0 and are not synced back from
     * the script.
     */
    private Allocation inTexture;
    private float radius;
    private float refractiveIndex;
    private FieldPacker allocationFieldPacker;
    private FieldPacker f32FieldPacker;
    private Element f32Element;
    private Element allocationElement;
    private Element u8x4Element;

    /**
     * The Element instances are kept for the checks in forEach_root.
     */
    public ScriptC_fishEyeDistortionFilter(RenderScript rs) {
        super(rs, RESOURCE_NAME, fishEyeDistortionFilterBitCode.getBitCode32(), fishEyeDistortionFilterBitCode.getBitCode64());
        this.f32Element = Element.F32(rs);
        this.allocationElement = Element.ALLOCATION(rs);
        this.u8x4Element = Element.U8_4(rs);
    }

    public void forEach_root(Allocation in, Allocation out) {
        this.forEach_root(in, out, (Script.LaunchOptions)null);
    }

    public void forEach_root(Allocation in, Allocation out, Script.LaunchOptions launchOpts) {
        // A non-U8_4 element on either allocation raises an RSRuntimeException before launch.
        if(!in.getType().getElement().isCompatible(this.u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        } else if(!out.getType().getElement().isCompatible(this.u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        } else {
            Type tIn = in.getType();
            Type tOut = out.getType();
            // Input and output must match in count, every axis, faces and mipmaps. For example,
            // 800x600 to 800x600 is accepted.
            if(tIn.getCount() != tOut.getCount() ||
                    tIn.getX() != tOut.getX() ||
                    tIn.getY() != tOut.getY() ||
                    tIn.getZ() != tOut.getZ() ||
                    tIn.hasFaces() != tOut.hasFaces() ||
                    tIn.hasMipmaps() != tOut.hasMipmaps()) {
                throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
            } else {
                // Queues root kernel slot 0 with no user data; null options cover the whole
                // allocation.
                this.forEach(0, in, out, (FieldPacker)null, launchOpts);
            }
        }
    }

    public FieldID getFieldID_inTexture() {
        return this.createFieldID(IN_TEXTURE_VAR_IDX, null);
    }

    public FieldID getFieldID_radius() {
        return this.createFieldID(RADIUS_VAR_IDX, null);
    }

    public FieldID getFieldID_refractiveIndex() {
        return this.createFieldID(REFRACTIVE_INDEX_VAR_IDX, null);
    }

    public KernelID getKernelID_root() {
        return this.createKernelID(0, 59, null, null);
    }

    public Allocation get_inTexture() {
        return this.inTexture;
    }

    public float get_radius() {
        return this.radius;
    }

    public float get_refractiveIndex() {
        return this.refractiveIndex;
    }

    public void invoke_filter(Script bitmapInfo, Allocation inData, Allocation outData) {
        // Three object handles, added in this order: 12 bytes on 32-bit (3 × 4) and 96 bytes on
        // 64-bit (3 × 32).
        FieldPacker filter_fp = new FieldPacker(sIs64Bit ? 96 : 12);
        filter_fp.addObj(bitmapInfo);
        filter_fp.addObj(inData);
        filter_fp.addObj(outData);
        this.invoke(0, filter_fp);
    }

    public synchronized void set_inTexture(Allocation v) {
        this.setVar(IN_TEXTURE_VAR_IDX, v);
        this.inTexture = v;
    }

    /**
     * Writes to the script before updating the copy, so a failed setVar leaves the copy unchanged.
     * synchronized pairs the two steps per instance.
     */
    public synchronized void set_radius(float v) {
        this.setVar(RADIUS_VAR_IDX, v);
        this.radius = v;
    }

    public synchronized void set_refractiveIndex(float v) {
        this.setVar(REFRACTIVE_INDEX_VAR_IDX, v);
        this.refractiveIndex = v;
    }
}
