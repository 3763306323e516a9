/*
 * Wraps a compiled RenderScript script that reads and writes images made of four-unsigned-byte
 * elements, configured by four float globals and one allocation global. The constructor loads the
 * 32- and 64-bit bitcode under one resource name. Each setter pushes its value into the script and
 * keeps a Java copy, and the getters return only that copy. Work starts either through
 * forEach_root, which checks that input and output are U8_4 and equally shaped before launching
 * the root kernel, or through invoke_filter, which passes three objects to the script's first
 * invokable. Set the globals before launching so the script sees them.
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

public class ScriptC_fingerAnagliphLinearRightDistortionFilter extends ScriptC {
    private static final String RESOURCE_NAME =  "fingeranagliphlinearrightdistortionfilter";
    private static final int ROOT_FOREACH_IDX = 0;
    private static final int FILTER_FUNC_IDX = 0;
    private static final int AREA_FROM_VAR_IDX = 0;
    private static final int AREA_TO_VAR_IDX = 1;
    /**
     * Slot numbers must follow the order in which the script exports its globals, not the Java
     * declaration order: the four floats take 0 to 3 and inTexture comes last at 4.
     */
    private static final int IN_TEXTURE_VAR_IDX = 4;
    private static final int ORTOGONAL_CENTER_VAR_IDX = 2;
    private static final int SHIFT_VAR_IDX = 3;

    /**
     * Decided once per class load; it only sizes the argument buffer built in invoke_filter.
     */
    private static boolean sIs64Bit;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            sIs64Bit = android.os.Process.is64Bit();
        } else {
            // Below API 23 there is no public query, so RenderScript's private pointer-size field
            // is read by reflection, and a value of 8 bytes means a 64-bit process.
            try {
                Field sPointerSizeField;
                sPointerSizeField = RenderScript.class.getDeclaredField("sPointerSize");
                sPointerSizeField.setAccessible(true);
                sIs64Bit = sPointerSizeField.getInt(null) == 8;
            } catch (final Throwable t) {
                // Any failure, such as a missing field or denied access, falls back to 32-bit
                // sizing.
                sIs64Bit = false;
            }
        }
    }

    /**
     * Java-side copy of the last value given to the matching setter; it starts at 0 and is never
     * read back from the script.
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
     * The Element instances are built once here and reused by the type checks in forEach_root.
     */
    public ScriptC_fingerAnagliphLinearRightDistortionFilter(RenderScript rs) {
        super(rs, RESOURCE_NAME, fingerAnagliphLinearRightDistortionFilterBitCode.getBitCode32(), fingerAnagliphLinearRightDistortionFilterBitCode.getBitCode64());
        this.f32Element = Element.F32(rs);
        this.allocationElement = Element.ALLOCATION(rs);
        this.u8x4Element = Element.U8_4(rs);
    }

    public void forEach_root(Allocation in, Allocation out) {
        // Passing null launch options runs the kernel over the whole allocation.
        this.forEach_root(in, out, (Script.LaunchOptions)null);
    }

    public void forEach_root(Allocation in, Allocation out, Script.LaunchOptions launchOpts) {
        // Both sides are checked before launch, so a mismatched element fails here with an
        // exception instead of inside the kernel.
        if(!in.getType().getElement().isCompatible(this.u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        } else if(!out.getType().getElement().isCompatible(this.u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        } else {
            Type tIn = in.getType();
            Type tOut = out.getType();
            // Every size, face and mipmap flag must agree. For example, a 640x480 input with a
            // 640x480 output passes, but 640x480 with 480x640 throws before anything runs.
            if(tIn.getCount() != tOut.getCount() ||
                    tIn.getX() != tOut.getX() ||
                    tIn.getY() != tOut.getY() ||
                    tIn.getZ() != tOut.getZ() ||
                    tIn.hasFaces() != tOut.hasFaces() ||
                    tIn.hasMipmaps() != tOut.hasMipmaps()) {
                throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
            } else {
                // Slot 0 is the root kernel, and no user data is packed for it.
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
     * Gives a kernel handle for building a ScriptGroup; the signature value is passed through as
     * is.
     */
    public KernelID getKernelID_root() {
        return this.createKernelID(0, 59, null, null);
    }

    /**
     * Getters return the cached copy, so they reflect only changes made through these setters.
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
        // Three object handles are packed in call order. 12 bytes is three 4-byte slots on 32-bit
        // and 96 bytes is three 32-byte slots on 64-bit, and a wrong size or order would misplace
        // the arguments.
        FieldPacker filter_fp = new FieldPacker(sIs64Bit ? 96 : 12);
        filter_fp.addObj(bitmapInfo);
        filter_fp.addObj(inData);
        filter_fp.addObj(outData);
        this.invoke(0, filter_fp);
    }

    /**
     * synchronized keeps the script value and its copy changing together per instance. setVar runs
     * first, so if it throws, the copy keeps its old value.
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
