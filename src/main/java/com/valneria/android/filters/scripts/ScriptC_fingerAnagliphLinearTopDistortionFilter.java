/*
 * Wraps a compiled RenderScript script whose root kernel maps one image of four-unsigned-byte
 * elements onto another of the same shape. The script is driven by four float globals plus an
 * allocation global. The constructor loads the 32- and 64-bit bitcode for one resource name.
 * Setters write each global into the script and remember it locally, and getters answer from that
 * local copy. Work runs through forEach_root after element and shape checks, or through
 * invoke_filter, which hands three objects to invokable slot 0. Globals should be set before
 * either call.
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

public class ScriptC_fingerAnagliphLinearTopDistortionFilter extends ScriptC {
    private static final String RESOURCE_NAME =  "fingeranagliphlineartopdistortionfilter";
    private static final int ROOT_FOREACH_IDX = 0;
    private static final int FILTER_FUNC_IDX = 0;
    private static final int AREA_FROM_VAR_IDX = 0;
    private static final int AREA_TO_VAR_IDX = 1;
    /**
     * Indices have to match the script's export order: the floats sit at 0 to 3 and the texture at
     * 4, which differs from the field order below.
     */
    private static final int IN_TEXTURE_VAR_IDX = 4;
    private static final int ORTOGONAL_CENTER_VAR_IDX = 2;
    private static final int SHIFT_VAR_IDX = 3;

    /**
     * Set once when the class loads and used only to size the invoke_filter buffer.
     */
    private static boolean sIs64Bit;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            sIs64Bit = android.os.Process.is64Bit();
        } else {
            // API 23 and newer use the public process query. Older releases read RenderScript's
            // private pointer size, where 8 means 64-bit.
            try {
                Field sPointerSizeField;
                sPointerSizeField = RenderScript.class.getDeclaredField("sPointerSize");
                sPointerSizeField.setAccessible(true);
                sIs64Bit = sPointerSizeField.getInt(null) == 8;
            } catch (final Throwable t) {
                // Any reflective failure leaves the flag false, so the 12-byte buffer is used.
                sIs64Bit = false;
            }
        }
    }

    /**
     * Cached copy of the value last passed to set_areaFrom; it defaults to 0 and is not refreshed
     * from the script.
     */
    private float areaFrom;
    private float areaTo;
    private Allocation inTexture;
    private float ortogonalCenter;
    private float shift;
    private FieldPacker allocationFieldPacker;
    private FieldPacker f32FieldPacker;
    private Element f32Element;
    private Element allocationElement;
    private Element u8x4Element;

    /**
     * Elements are created once here and reused by each forEach_root check.
     */
    public ScriptC_fingerAnagliphLinearTopDistortionFilter(RenderScript rs) {
        super(rs, RESOURCE_NAME, fingerAnagliphLinearTopDistortionFilterBitCode.getBitCode32(), fingerAnagliphLinearTopDistortionFilterBitCode.getBitCode64());
        this.f32Element = Element.F32(rs);
        this.allocationElement = Element.ALLOCATION(rs);
        this.u8x4Element = Element.U8_4(rs);
    }

    public void forEach_root(Allocation in, Allocation out) {
        // Null launch options cover the full allocation.
        this.forEach_root(in, out, (Script.LaunchOptions)null);
    }

    public void forEach_root(Allocation in, Allocation out, Script.LaunchOptions launchOpts) {
        // Input and output must both hold U8_4-compatible elements, or an RSRuntimeException is
        // thrown before launch.
        if(!in.getType().getElement().isCompatible(this.u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        } else if(!out.getType().getElement().isCompatible(this.u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        } else {
            Type tIn = in.getType();
            Type tOut = out.getType();
            // Shapes must match exactly. For example, 1024x768 into 1024x768 runs, while 1024x768
            // into 1024x767 throws.
            if(tIn.getCount() != tOut.getCount() ||
                    tIn.getX() != tOut.getX() ||
                    tIn.getY() != tOut.getY() ||
                    tIn.getZ() != tOut.getZ() ||
                    tIn.hasFaces() != tOut.hasFaces() ||
                    tIn.hasMipmaps() != tOut.hasMipmaps()) {
                throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
            } else {
                // Launches kernel slot 0 with no extra packed data.
                this.forEach(0, in, out, (FieldPacker)null, launchOpts);
            }
        }
    }

    public FieldID getFieldID_areaFrom() {
        return this.createFieldID(AREA_FROM_VAR_IDX, null);
    }

    public FieldID getFieldID_areaTo() {
        return this.createFieldID(AREA_TO_VAR_IDX, null);
    }

    public FieldID getFieldID_inTexture() {
        return this.createFieldID(IN_TEXTURE_VAR_IDX, null);
    }

    public FieldID getFieldID_ortogonalCenter() {
        return this.createFieldID(ORTOGONAL_CENTER_VAR_IDX, null);
    }

    public FieldID getFieldID_shift() {
        return this.createFieldID(SHIFT_VAR_IDX, null);
    }

    /**
     * Kernel handle for a ScriptGroup; the signature argument is forwarded unchanged.
     */
    public KernelID getKernelID_root() {
        return this.createKernelID(0, 59, null, null);
    }

    /**
     * Returns the local copy, not a value read from the script.
     */
    public float get_areaFrom() {
        return this.areaFrom;
    }

    public float get_areaTo() {
        return this.areaTo;
    }

    public Allocation get_inTexture() {
        return this.inTexture;
    }

    public float get_ortogonalCenter() {
        return this.ortogonalCenter;
    }

    public float get_shift() {
        return this.shift;
    }

    public void invoke_filter(Script bitmapInfo, Allocation inData, Allocation outData) {
        // Buffer size is three object slots: 3 × 4 = 12 bytes in 32-bit processes and 3 × 32 = 96
        // bytes in 64-bit ones. Adding the objects in a different order would swap the script's
        // arguments.
        FieldPacker filter_fp = new FieldPacker(sIs64Bit ? 96 : 12);
        filter_fp.addObj(bitmapInfo);
        filter_fp.addObj(inData);
        filter_fp.addObj(outData);
        this.invoke(0, filter_fp);
    }

    /**
     * setVar runs before the cache update, so a failed write leaves the old copy. synchronized
     * keeps the write and the copy paired per instance.
     */
    public synchronized void set_areaFrom(float v) {
        this.setVar(AREA_FROM_VAR_IDX, v);
        this.areaFrom = v;
    }

    public synchronized void set_areaTo(float v) {
        this.setVar(AREA_TO_VAR_IDX, v);
        this.areaTo = v;
    }

    public synchronized void set_inTexture(Allocation v) {
        this.setVar(IN_TEXTURE_VAR_IDX, v);
        this.inTexture = v;
    }

    public synchronized void set_ortogonalCenter(float v) {
        this.setVar(ORTOGONAL_CENTER_VAR_IDX, (float)v);
        this.ortogonalCenter = v;
    }

    public synchronized void set_shift(float v) {
        this.setVar(SHIFT_VAR_IDX, (float)v);
        this.shift = v;
    }
}
