/*
 * Java binding for the noisefilter RenderScript. It checks and launches the root kernel over U8_4
 * allocations of identical shape and calls the filter function with two allocation handles. It
 * also sets four float globals: noiseValue and the constants PHI, PI and SQ2. The constructor
 * gives the Java copies of the three constants starting values but sends nothing to the script, so
 * the script globals change only through the setters. Each setter writes the script global first
 * and then its copy.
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

public class ScriptC_noisefilter extends ScriptC {
    private static final String RESOURCE_NAME = "noisefilter";
    private static final int FOREACH_ROOT_INDEX = 0;
    private static final int FILTER_FUNC_INDEX = 0;
    /**
     * Global slots put noiseValue at 0 and the three constants at 1 to 3; each must match the
     * script's slot for that name.
     */
    private static final int PHI_INDEX = 1;
    private static final int PI_INDEX = 2;
    private static final int SQ2_INDEX = 3;
    private static final int NOISE_VALUE_INDEX = 0;

    private FieldPacker f32Packer;

    /**
     * Java copies for the getters; noiseValue starts at 0 and the constants at the constructor's
     * values.
     */
    private float PHI;
    private float PI;
    private float SQ2;
    private float noiseValue;

    private Element f32Element;
    private Element u8x4Element;

    public ScriptC_noisefilter(RenderScript renderScript) {
        super(renderScript, RESOURCE_NAME, noisefilterBitCode.getBitCode32(), noisefilterBitCode.getBitCode64());
        f32Element = Element.F32(renderScript);
        // Initialize the global variables with their respective default value
        PHI = 0.1618034F;
        PI = 0.31415927F;
        SQ2 = 14142.136F;
        // forEach_root accepts only this element: four unsigned bytes per cell.
        u8x4Element = Element.U8_4(renderScript);
    }

    public void forEach_root(Allocation ain, Allocation aout) {
        forEach_root(ain, aout, null);
    }

    public void forEach_root(Allocation ain, Allocation aout, Script.LaunchOptions options) {
        // Verify that the allocations passed in are compatible with the
        // correct data types.
        if (!ain.getType().getElement().isCompatible(u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        } else if (!aout.getType().getElement().isCompatible(u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        } else {
            Type tIn = ain.getType();
            Type tOut = aout.getType();
            // All shape properties must agree; e.g. a 100x100 input and a 10000x1 output both hold
            // 10000 cells yet fail on X.
            if (tIn.getCount() == tOut.getCount()
                    && tIn.getX() == tOut.getX()
                    && tIn.getY() == tOut.getY()
                    && tIn.getZ() == tOut.getZ()
                    && tIn.hasFaces() == tOut.hasFaces()
                    && tIn.hasMipmaps() == tOut.hasMipmaps()) {
                // Null usrData passes nothing extra to the kernel.
                this.forEach(FOREACH_ROOT_INDEX, ain, aout, null, options);
            } else {
                throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
            }
        }
    }

    public void invoke_filter(Allocation texture, Allocation mask) {
        // On API 23+ the process reports its own bitness; earlier releases use os.arch, where
        // "aarch64" counts as 64-bit.
        boolean is64Bit = android.os.Build.VERSION.SDK_INT >= 23
                ? android.os.Process.is64Bit()
                : System.getProperty("os.arch", "").contains("64");
        // Two handles of 32 bytes each in a 64-bit process, or 4 bytes each in a 32-bit one, give
        // 64 or 8 bytes.
        FieldPacker fp = new FieldPacker(is64Bit ? 64 : 8);
        fp.addObj(texture);
        fp.addObj(mask);
        invoke(FILTER_FUNC_INDEX, fp);
    }

    public synchronized void set_PHI(float value) {
        // The copy is updated only after setVar returns, so a throwing setVar leaves get_PHI
        // unchanged.
        setVar(PHI_INDEX, value);
        this.PHI = value;
    }

    public synchronized void set_PI(float value) {
        setVar(PI_INDEX, value);
        this.PI = value;
    }

    public synchronized void set_SQ2(float value) {
        setVar(SQ2_INDEX, value);
        this.SQ2 = value;
    }

    public synchronized void set_noiseValue(float value) {
        setVar(NOISE_VALUE_INDEX, value);
        this.noiseValue = value;
    }

    public Script.FieldID getFieldID_PHI() {
        return createFieldID(PHI_INDEX, null);
    }

    public Script.FieldID getFieldID_PI() {
        return createFieldID(PI_INDEX, null);
    }

    public Script.FieldID getFieldID_SQ2() {
        return createFieldID(SQ2_INDEX, null);
    }

    public Script.FieldID getFieldID_noiseValue() {
        return createFieldID(NOISE_VALUE_INDEX, null);
    }

    public Script.InvokeID getInvokeID_filter() {
        return createInvokeID(FILTER_FUNC_INDEX);
    }

    public Script.KernelID getKernelID_root() {
        return createKernelID(FOREACH_ROOT_INDEX, 59, null, null);
    }

    public float get_PHI() {
        // Returns 0.1618034 until set_PHI is called.
        return PHI;
    }

    public float get_PI() {
        return PI;
    }

    public float get_SQ2() {
        return SQ2;
    }

    public float get_noiseValue() {
        // Returns 0 until set_noiseValue is called.
        return noiseValue;
    }
}
