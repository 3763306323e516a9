/*
 * Wraps the RenderScript program compiled under the resource name "chroma2". The bitcode is chosen
 * to match the process word size. The wrapper exposes one per-pixel root kernel, one invokable
 * function and six float globals. Setters push each value into its script slot and then record it
 * in a Java field that the getters return unchanged. forEach_root accepts only U8_4 allocations of
 * identical shape. invoke_filter relies on the sIs64Bit flag, which the static initializer sets
 * once, to size the packed arguments.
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

public class ScriptC_chroma2 extends ScriptC {
    private static final String RESOURCE_NAME = "chroma2";
    private static final int FOREACH_IDX_ROOT = 0;
    private static final int FUNC_IDX_FILTER = 0;
    /**
     * Slot number of each script global, matching the literals in the setters and FieldID getters;
     * for example hueRadius is slot 3 both in set_hueRadius and in getFieldID_hueRadius.
     */
    private static final int VAR_IDX_AMOUNT_IN = 2;
    private static final int VAR_IDX_CENTRE_PERCENT_COLD = 0;
    private static final int VAR_IDX_CENTRE_PERCENT_WARM = 1;
    private static final int VAR_IDX_HUE_CENTER_COLD = 4;
    private static final int VAR_IDX_HUE_CENTER_WARM = 5;
    private static final int VAR_IDX_HUE_RADIUS = 3;
    /**
     * Set once by the static initializer; decides whether invoke_filter packs 12 or 96 bytes.
     */
    private static boolean sIs64Bit;
    private FieldPacker fieldPackerF32;
    /**
     * Mirrors of the script globals. The starting values -3, 0.25, 0.75 and 0.25 are assigned in
     * the constructor without setVar, so they exist only on the Java side until a setter pushes
     * them.
     */
    private float amountIn;
    private float hueRadius;
    private float hueCenterCold;
    private float hueCenterWarm;
    private Element elementU8_4;
    private Element elementF32;
    /**
     * No initializer, so the getters report 0 until set_centrePercentCold or set_centrePercentWarm
     * is called.
     */
    private float centrePercentCold;
    private float centrePercentWarm;

    /**
     * The cached U8_4 element is the type both allocations must match in forEach_root.
     */
    public ScriptC_chroma2(RenderScript rs) {
        super(rs, "chroma2", chroma2BitCode.getBitCode32(), chroma2BitCode.getBitCode64());
        this.elementF32 = Element.F32(rs);
        this.amountIn = -3.0F;
        this.hueRadius = 0.25F;
        this.hueCenterCold = 0.75F;
        this.hueCenterWarm = 0.25F;
        this.elementU8_4 = Element.U8_4(rs);
    }

    /**
     * A null LaunchOptions means the kernel covers the whole allocation.
     */
    public void forEach_root(Allocation ain, Allocation aout) {
        this.forEach_root(ain, aout, null);
    }

    /**
     * Each allocation must have a four-unsigned-byte element, and the two must agree in count, X,
     * Y, Z, faces and mipmaps; a 1024x768 input with a 1024x767 output fails on Y and throws.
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
                // Launches root slot 0 without a user-data allocation.
                this.forEach(0, ain, aout, null, sc);
            }
        }
    }

    /**
     * FieldID for slot 2, for binding this global inside a script group.
     */
    public FieldID getFieldID_amountIn() {
        return this.createFieldID(2, null);
    }

    public FieldID getFieldID_centrePercentCold() {
        return this.createFieldID(0, null);
    }

    public FieldID getFieldID_centrePercentWarm() {
        return this.createFieldID(1, null);
    }

    public FieldID getFieldID_hueCenterCold() {
        return this.createFieldID(4, null);
    }

    public FieldID getFieldID_hueCenterWarm() {
        return this.createFieldID(5, null);
    }

    public FieldID getFieldID_hueRadius() {
        return this.createFieldID(3, null);
    }

    /**
     * KernelID for root slot 0, for use in a script group.
     */
    public KernelID getKernelID_root() {
        return this.createKernelID(0, 59, null, null);
    }

    /**
     * Returns the cached Java value; the script is not queried.
     */
    public float get_amountIn() {
        return this.amountIn;
    }

    public float get_centrePercentCold() {
        return this.centrePercentCold;
    }

    public float get_centrePercentWarm() {
        return this.centrePercentWarm;
    }

    public float get_hueCenterCold() {
        return this.hueCenterCold;
    }

    public float get_hueCenterWarm() {
        return this.hueCenterWarm;
    }

    public float get_hueRadius() {
        return this.hueRadius;
    }

    /**
     * The order script, ain, aout must match the parameters of script function 0.
     */
    public void invoke_filter(Script instance, Allocation ain, Allocation aout) {
        // Three handles at 4 bytes each give 12 in the 32-bit layout; at 32 bytes each they give
        // 96 in the 64-bit layout.
        FieldPacker fp = new FieldPacker(sIs64Bit ? 96 : 12);
        fp.addObj(instance);
        fp.addObj(ain);
        fp.addObj(aout);
        this.invoke(0, fp);
    }

    /**
     * The slot is written before the cached copy, under one lock, so a failed setVar leaves the
     * copy unchanged.
     */
    public synchronized void set_amountIn(float v) {
        this.setVar(2, v);
        this.amountIn = v;
    }

    public synchronized void set_centrePercentCold(float v) {
        this.setVar(0, v);
        this.centrePercentCold = v;
    }

    public synchronized void set_centrePercentWarm(float v) {
        this.setVar(1, v);
        this.centrePercentWarm = v;
    }

    public synchronized void set_hueCenterCold(float v) {
        this.setVar(4, v);
        this.hueCenterCold = v;
    }

    public synchronized void set_hueCenterWarm(float v) {
        this.setVar(5, v);
        this.hueCenterWarm = v;
    }

    public synchronized void set_hueRadius(float v) {
        this.setVar(3, v);
        this.hueRadius = v;
    }

    static {
        // Process.is64Bit is available from API 23 onward.
        if (Build.VERSION.SDK_INT >= 23) {
            sIs64Bit = android.os.Process.is64Bit();
        } else {
            // Older releases only expose the pointer size through a hidden field.
            try {
                Field fsPointerSize = RenderScript.class.getDeclaredField("sPointerSize");
                fsPointerSize.setAccessible(true);
                sIs64Bit = fsPointerSize.getInt(null) == 8;
            } catch (Throwable e) {
                // Falls back to the 32-bit layout whenever the reflective read fails.
                sIs64Bit = false;
            }

        }
    }
}
