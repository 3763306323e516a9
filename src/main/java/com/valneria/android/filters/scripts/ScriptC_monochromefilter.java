/*
 * Java binding for the monochromefilter RenderScript. It loads the script's 32- or 64-bit bitcode,
 * then checks and launches the root kernel over two RGBA-byte allocations of identical shape. It
 * also calls the script's filter function with two allocation handles and sets the intensityValue
 * and filterColor globals. Each setter pushes its value into the script and keeps a Java copy, and
 * the getters return only that copy. The ID getters expose the kernel, invokable and globals for
 * use in script groups.
 */
package com.valneria.android.filters.scripts;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.Float3;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;
import android.renderscript.Type;

public class ScriptC_monochromefilter extends ScriptC {
    private static final String RESOURCE_NAME = "monochromefilter";
    /**
     * Kernels, invokables and globals are numbered in separate slot spaces, so root, filter and
     * intensityValue can all use index 0; each index must match the slot of that name in the
     * compiled script.
     */
    private static final int FOREACH_ROOT_INDEX = 0;
    private static final int FILTER_FUNC_INDEX = 0;
    private static final int FILTER_COLOR_INDEX = 1;
    private static final int INTENSITY_VALUE_INDEX = 0;

    private FieldPacker f32Packer;
    private FieldPacker f32x3Packer;

    /**
     * Java copies returned by the getters; they hold 0 and null until the matching setter runs.
     */
    private float intensityValue;
    private Float3 filterColor;

    private Element f32Element;
    private Element f32x3Element;
    private Element u8x4Element;

    public ScriptC_monochromefilter(RenderScript renderScript) {
        super(renderScript, RESOURCE_NAME, monochromefilterBitCode.getBitCode32(), monochromefilterBitCode.getBitCode64());
        f32Element = Element.F32(renderScript);
        f32x3Element = Element.F32_3(renderScript);
        // Used by forEach_root to require four unsigned bytes per cell, such as RGBA_8888 bitmap
        // pixels.
        u8x4Element = Element.U8_4(renderScript);
    }

    public void forEach_root(Allocation ain, Allocation aout) {
        // Null launch options run the kernel over every cell of the allocations.
        forEach_root(ain, aout, null);
    }

    public void forEach_root(Allocation ain, Allocation aout, Script.LaunchOptions options) {
        // A null allocation fails here with a NullPointerException before any type check.
        if (!ain.getType().getElement().isCompatible(u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        } else if (!aout.getType().getElement().isCompatible(u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        } else {
            Type tIn = ain.getType();
            Type tOut = aout.getType();
            // Every dimension, face flag and mipmap flag must agree, because the kernel pairs cell
            // (x, y) of ain with cell (x, y) of aout; e.g. 640x480 in and 480x640 out share the
            // count 307200 but fail the X check.
            if (tIn.getCount() == tOut.getCount()
                    && tIn.getX() == tOut.getX()
                    && tIn.getY() == tOut.getY()
                    && tIn.getZ() == tOut.getZ()
                    && tIn.hasFaces() == tOut.hasFaces()
                    && tIn.hasMipmaps() == tOut.hasMipmaps()) {
                // The null argument is the usrData buffer, so nothing extra reaches the kernel.
                forEach(FOREACH_ROOT_INDEX, ain, aout, null, options);
            } else {
                throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
            }
        }
    }

    public void invoke_filter(Allocation texture, Allocation mask) {
        // On API 23+ the process reports its own bitness; older releases fall back to the JVM's
        // os.arch string, where "aarch64" counts as 64-bit and "armv7l" does not.
        boolean is64Bit = android.os.Build.VERSION.SDK_INT >= 23
                ? android.os.Process.is64Bit()
                : System.getProperty("os.arch", "").contains("64");
        // addObj writes each allocation handle as 32 bytes in a 64-bit process and 4 bytes in a
        // 32-bit one, so two handles fill exactly 64 or 8 bytes; their order must match the filter
        // function's parameters.
        FieldPacker fp = new FieldPacker(is64Bit ? 64 : 8);
        fp.addObj(texture);
        fp.addObj(mask);
        invoke(FILTER_FUNC_INDEX, fp);
    }

    public synchronized void set_intensityValue(float value) {
        setVar(INTENSITY_VALUE_INDEX, value);
        this.intensityValue = value;
    }

    public synchronized void set_filterColor(Float3 value) {
        this.filterColor = value;
        FieldPacker fp = new FieldPacker(16);
        fp.addF32(value);
        int[] dims = new int[1];
        dims[0] = 1;
        // float3 takes the space of a float4, so the packer is 16 bytes: addF32 writes 12 and the
        // last 4 stay zero. A dims of {1} marks a single value, not an array.
        setVar(FILTER_COLOR_INDEX, fp, f32x3Element, dims);
    }

    public Script.FieldID getFieldID_intensityValue() {
        return createFieldID(INTENSITY_VALUE_INDEX, null);
    }

    public Script.FieldID getFieldID_filterColor() {
        return createFieldID(FILTER_COLOR_INDEX, null);
    }

    public Script.InvokeID getInvokeID_filter() {
        return createInvokeID(FILTER_FUNC_INDEX);
    }

    public Script.KernelID getKernelID_root() {
        return createKernelID(FOREACH_ROOT_INDEX, 59, null, null);
    }

    public float get_intensityValue() {
        // Returns the last value passed to set_intensityValue, not a value read back from the
        // script.
        return intensityValue;
    }

    public Float3 get_filterColor() {
        // This is the same Float3 object handed to the setter, so later edits to it show here but
        // reach the script only when it is set again.
        return filterColor;
    }
}
