/*
 * Drives a compiled RenderScript script configured by four float globals, x1, x2, y1 and y2, and
 * an input-texture allocation. The constructor loads the 32- and 64-bit bitcode under one resource
 * name. Setters write each global into the script and cache it in a Java field, and getters read
 * that cache only. The root kernel runs through forEach_root once both allocations pass U8_4 and
 * shape checks. invoke_filter instead packs three objects and calls the script's first invokable.
 * The globals must be set before a launch for the script to use them.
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
 * Renderscript distortion effect filter using an elliptical area to distort the image.
 */
public class ScriptC_fingerEllipseDistortionFilter extends ScriptC {
    private static final String RESOURCE_NAME =  "fingerellipsedistortionfilter";
    private static final int ROOT_FOREACH_IDX = 0;
    private static final int FILTER_FUNC_IDX = 0;
    /**
     * Slot numbers follow the script's export order: x1, x2, y1 and y2 take 0 to 3, and inTexture
     * takes 4.
     */
    private static final int IN_TEXTURE_VAR_IDX = 4;
    private static final int X1_VAR_IDX = 0;
    private static final int X2_VAR_IDX = 1;
    private static final int Y1_VAR_IDX = 2;
    private static final int Y2_VAR_IDX = 3;

    /**
     * Fixed at class load; it decides the buffer size in invoke_filter.
     */
    private static boolean sIs64Bit;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            sIs64Bit = android.os.Process.is64Bit();
        } else {
            // Before API 23 the pointer size is read from a private RenderScript field via
            // reflection, where 8 bytes means 64-bit.
            try {
                Field sPointerSizeField;
                sPointerSizeField = RenderScript.class.getDeclaredField("sPointerSize");
                sPointerSizeField.setAccessible(true);
                sIs64Bit = sPointerSizeField.getInt(null) == 8;
            } catch (final Throwable t) {
                // If reflection fails for any reason, 32-bit sizing is assumed.
                sIs64Bit = false;
            }
        }
    }

    /**
     * Each of these holds the last value set through its setter, defaulting to null or 0; none is
     * read back from the script.
     */
    private Allocation inTexture;
    private float x1;
    private float x2;
    private float y1;
    private float y2;
    private FieldPacker allocationFieldPacker;
    private FieldPacker f32FieldPacker;
    private Element f32Element;
    private Element allocationElement;
    private Element u8x4Element;

    /**
     * The Element objects built here are reused by forEach_root for its type checks.
     */
    public ScriptC_fingerEllipseDistortionFilter(RenderScript rs) {
        super(rs, RESOURCE_NAME, fingerEllipseDistortionFilterBitCode.getBitCode32(), fingerEllipseDistortionFilterBitCode.getBitCode64());
        this.f32Element = Element.F32(rs);
        this.allocationElement = Element.ALLOCATION(rs);
        this.u8x4Element = Element.U8_4(rs);
    }

    public void forEach_root(Allocation in, Allocation out) {
        this.forEach_root(in, out, (Script.LaunchOptions)null);
    }

    public void forEach_root(Allocation in, Allocation out, Script.LaunchOptions launchOpts) {
        // An element that is not U8_4-compatible on either side throws before the kernel is
        // queued.
        if(!in.getType().getElement().isCompatible(this.u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        } else if(!out.getType().getElement().isCompatible(this.u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        } else {
            Type tIn = in.getType();
            Type tOut = out.getType();
            // All dimensions plus face and mipmap flags must be equal. For example, a 300x200
            // input needs a 300x200 output.
            if(tIn.getCount() != tOut.getCount() ||
                    tIn.getX() != tOut.getX() ||
                    tIn.getY() != tOut.getY() ||
                    tIn.getZ() != tOut.getZ() ||
                    tIn.hasFaces() != tOut.hasFaces() ||
                    tIn.hasMipmaps() != tOut.hasMipmaps()) {
                throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
            } else {
                // Root kernel slot 0, with no packed user data; null options mean the whole
                // allocation.
                this.forEach(0, in, out, (FieldPacker)null, launchOpts);
            }
        }
    }

    public FieldID getFieldID_inTexture() {
        return this.createFieldID(IN_TEXTURE_VAR_IDX, null);
    }

    public FieldID getFieldID_x1() {
        return this.createFieldID(X1_VAR_IDX, null);
    }

    public FieldID getFieldID_x2() {
        return this.createFieldID(X2_VAR_IDX, null);
    }

    public FieldID getFieldID_y1() {
        return this.createFieldID(Y1_VAR_IDX, null);
    }

    public FieldID getFieldID_y2() {
        return this.createFieldID(Y2_VAR_IDX, null);
    }

    /**
     * For ScriptGroup use; the signature argument is passed on unchanged.
     */
    public KernelID getKernelID_root() {
        return this.createKernelID(0, 59, null, null);
    }

    public Allocation get_inTexture() {
        return this.inTexture;
    }

    public float get_x1() {
        return this.x1;
    }

    public float get_x2() {
        return this.x2;
    }

    public float get_y1() {
        return this.y1;
    }

    public float get_y2() {
        return this.y2;
    }

    public void invoke_filter(Script bitmapInfo, Allocation inData, Allocation outData) {
        // Holds three object handles in call order: 12 bytes is three 4-byte slots on 32-bit, and
        // 96 bytes is three 32-byte slots on 64-bit.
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
     * setVar happens first, so the cached x1 changes only after the script accepted the value.
     * synchronized keeps the pair consistent per instance.
     */
    public synchronized void set_x1(float v) {
        this.setVar(X1_VAR_IDX, v);
        this.x1 = v;
    }

    public synchronized void set_x2(float v) {
        this.setVar(X2_VAR_IDX, v);
        this.x2 = v;
    }

    public synchronized void set_y1(float v) {
        this.setVar(Y1_VAR_IDX, v);
        this.y1 = v;
    }

    public synchronized void set_y2(float v) {
        this.setVar(Y2_VAR_IDX, v);
        this.y2 = v;
    }
}
