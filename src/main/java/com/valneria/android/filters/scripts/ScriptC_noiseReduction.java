/*
 * Java binding for the noisereduction RenderScript. forEach_root checks that both allocations hold
 * U8_4 cells of equal shape before launching the root kernel. invoke_filter packs two allocation
 * handles for the script's filter function, and is64BitProcess decides how wide each handle is.
 * The force and texture globals are written through synchronized setters that also keep Java
 * copies for the getters.
 */
package com.valneria.android.filters.scripts;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;
import android.renderscript.Type;

public class ScriptC_noiseReduction extends ScriptC {
    private static final String RESOURCE_NAME = "noisereduction";
    /**
     * Root, filter and force all using index 0 works because kernels, invokables and globals are
     * each numbered from 0 in their own slot space.
     */
    private static final int FOREACH_ROOT_INDEX = 0;
    private static final int FILTER_FUNC_INDEX = 0;
    private static final int FORCE_INDEX = 0;
    private static final int TEXTURE_INDEX = 1;

    private FieldPacker allocationPacker;
    private FieldPacker f32Packer;

    /**
     * Copies returned by the getters; force stays 0 and texture null until set.
     */
    private float force;
    private Allocation texture;

    private Element u8x4Element;
    private Element allocationElement;
    private Element f32Element;

    public ScriptC_noiseReduction(RenderScript renderScript) {
        super(renderScript, RESOURCE_NAME, noiseReductionBitCode.getBitCode32(), noiseReductionBitCode.getBitCode64());
        f32Element = Element.F32(renderScript);
        allocationElement = Element.ALLOCATION(renderScript);
        // The only element forEach_root accepts: four unsigned bytes per cell.
        u8x4Element = Element.U8_4(renderScript);
    }

    public void forEach_root(Allocation ain, Allocation aout) {
        forEach_root(ain, aout, null);
    }

    public void forEach_root(Allocation ain, Allocation aout, Script.LaunchOptions options) {
        // A null allocation throws a NullPointerException here before any type check.
        if (!ain.getType().getElement().isCompatible(u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        } else if (!aout.getType().getElement().isCompatible(u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        } else {
            Type tIn = ain.getType();
            Type tOut = aout.getType();
            // Every shape property must agree; e.g. a 256x256 input with mipmaps against a 256x256
            // output without them fails on both count and mipmaps.
            if (tIn.getCount() == tOut.getCount()
                    && tIn.getX() == tOut.getX()
                    && tIn.getY() == tOut.getY()
                    && tIn.getZ() == tOut.getZ()
                    && tIn.hasFaces() == tOut.hasFaces()
                    && tIn.hasMipmaps() == tOut.hasMipmaps()) {
                // Null usrData passes no extra data to the kernel.
                this.forEach(FOREACH_ROOT_INDEX, ain, aout, null, options);
            } else {
                throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
            }
        }
    }

    public void invoke_filter(Allocation texture, Allocation mask) {
        // Each handle takes 32 bytes in a 64-bit process and 4 bytes in a 32-bit one, so the two
        // fill exactly 64 or 8 bytes; pack order must follow the filter function's parameters.
        FieldPacker fp = new FieldPacker(is64BitProcess() ? 64 : 8);
        fp.addObj(texture);
        fp.addObj(mask);
        invoke(FILTER_FUNC_INDEX, fp);
    }

    @SuppressWarnings("deprecation")
    private static boolean is64BitProcess() {
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            return android.os.Process.is64Bit();
        }
        // On API 21 and 22, CPU_ABI reports the primary ABI of the running process.
        return android.os.Build.VERSION.SDK_INT >= 21 && android.os.Build.CPU_ABI.contains("64");
    }

    public synchronized void set_force(float value) {
        setVar(FORCE_INDEX, value);
        this.force = value;
    }

    public synchronized void set_texture(Allocation value) {
        // Binds the script's texture global to this allocation object, not to a copy of its cells;
        // the Java copy keeps the same reference.
        setVar(TEXTURE_INDEX, value);
        this.texture = value;
    }

    public Script.FieldID getFieldID_force() {
        return createFieldID(FORCE_INDEX, null);
    }

    public Script.FieldID getFieldID_texture() {
        return createFieldID(TEXTURE_INDEX, null);
    }

    public Script.InvokeID getInvokeID_filter() {
        return createInvokeID(FILTER_FUNC_INDEX);
    }

    public Script.KernelID getKernelID_root() {
        return createKernelID(FOREACH_ROOT_INDEX, 59, null, null);
    }

    public float get_force() {
        return force;
    }

    public Allocation get_texture() {
        // Returns the reference last passed to set_texture.
        return texture;
    }
}
