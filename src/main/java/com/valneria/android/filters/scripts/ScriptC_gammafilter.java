/*
 * Wraps a compiled RenderScript script with one float global, gammaValue, loaded from 32- or
 * 64-bit bitcode under one resource name. set_gammaValue writes the value into the script and
 * caches it, and get_gammaValue returns the cache. forEach_root checks that both allocations are
 * U8_4 and equally shaped before running the root kernel. invoke_filter passes three objects to
 * the script's first invokable. Set the value before launching.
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
 * Simple RenderScript filter to fix the gamma level of an image.
 */
public class ScriptC_gammafilter extends ScriptC {
    private static final String RESOURCE_NAME =  "gammafilter";
    private static final int ROOT_FOREACH_IDX = 0;
    private static final int FILTER_FUNC_IDX = 0;
    /**
     * Must match the index the script gives its only exported global.
     */
    private static final int GAMMA_VALUE_VAR_IDX = 0;

    /**
     * Set once at class load; it sizes the invoke_filter buffer.
     */
    private static boolean sIs64Bit;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            sIs64Bit = android.os.Process.is64Bit();
        } else {
            // Below API 23 the private pointer-size field of RenderScript is read reflectively,
            // and 8 bytes means 64-bit.
            try {
                Field sPointerSizeField;
                sPointerSizeField = RenderScript.class.getDeclaredField("sPointerSize");
                sPointerSizeField.setAccessible(true);
                sIs64Bit = sPointerSizeField.getInt(null) == 8;
            } catch (final Throwable t) {
                // Any failure falls back to 32-bit sizing.
                sIs64Bit = false;
            }
        }
    }

    /**
     * Last value given to set_gammaValue; it starts at 0 and is not read back from the script.
     */
    private float gammaValue;
    private FieldPacker f32FieldPacker;
    private Element f32Element;
    private Element u8x4Element;

    public ScriptC_gammafilter(RenderScript rs) {
        super(rs, RESOURCE_NAME, gammafilterBitCode.getBitCode32(), gammafilterBitCode.getBitCode64());
        this.f32Element = Element.F32(rs);
        this.u8x4Element = Element.U8_4(rs);
    }

    public void forEach_root(Allocation in, Allocation out) {
        this.forEach_root(in, out, (Script.LaunchOptions)null);
    }

    public void forEach_root(Allocation in, Allocation out, Script.LaunchOptions launchOpts) {
        // Both allocations must hold U8_4-compatible elements, or an exception is thrown before
        // launch.
        if(!in.getType().getElement().isCompatible(this.u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        } else if(!out.getType().getElement().isCompatible(this.u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        } else {
            Type tIn = in.getType();
            Type tOut = out.getType();
            // Shapes must be identical. For example, a 512x512 input needs a 512x512 output.
            if(tIn.getCount() != tOut.getCount() ||
                    tIn.getX() != tOut.getX() ||
                    tIn.getY() != tOut.getY() ||
                    tIn.getZ() != tOut.getZ() ||
                    tIn.hasFaces() != tOut.hasFaces() ||
                    tIn.hasMipmaps() != tOut.hasMipmaps()) {
                throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
            } else {
                // Root kernel slot 0, no packed data, and null options meaning the full
                // allocation.
                this.forEach(0, in, out, (FieldPacker)null, launchOpts);
            }
        }
    }

    public FieldID getFieldID_gammaValue() {
        return this.createFieldID(GAMMA_VALUE_VAR_IDX, null);
    }

    public KernelID getKernelID_root() {
        return this.createKernelID(0, 59, null, null);
    }

    public float get_gammaValue() {
        return this.gammaValue;
    }

    public void invoke_filter(Script bitmapInfo, Allocation inData, Allocation outData) {
        // Room for three object handles in call order: 3 × 4 = 12 bytes on 32-bit and 3 × 32 = 96
        // bytes on 64-bit.
        FieldPacker filter_fp = new FieldPacker(sIs64Bit ? 96 : 12);
        filter_fp.addObj(bitmapInfo);
        filter_fp.addObj(inData);
        filter_fp.addObj(outData);
        this.invoke(0, filter_fp);
    }

    /**
     * The script is updated before the cache, and synchronized keeps the two in step per instance.
     */
    public synchronized void set_gammaValue(float v) {
        this.setVar(GAMMA_VALUE_VAR_IDX, v);
        this.gammaValue = v;
    }
}
