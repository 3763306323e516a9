/*
 * Binds Java to a RenderScript kernel that takes eight hslNearColor vectors, eight hslDiffs
 * vectors and a sensitivity value as globals. Each set_ method packs its value into the matching
 * script slot and keeps a Java copy that the get_ methods return; nothing is read back from the
 * script, so a getter for an unset Float3 gives null and get_sensitivity gives 0. forEach_root
 * launches the root kernel over two U8_4 allocations of identical shape, while invoke_filter
 * passes a Script and two allocations to the script's invokable function. Globals a launch depends
 * on should be set first, because the kernel sees whatever its slots hold at launch time.
 */
package com.valneria.android.filters.scripts;

import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.Float3;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;
import android.renderscript.Type;

import java.lang.reflect.Field;

public class ScriptC_hslfilter extends ScriptC {
    private static final String RESOURCE_NAME = "hslfilter";

    /**
     * The root kernel and the invokable each sit in their own table, so both are slot 0 without
     * clashing.
     */
    private static final int ROOT_FOR_EACH_INDEX = 0;

    private static final int FILTER_FUNC_INDEX = 0;

    /**
     * Global slots follow the script's declaration order, not the names: the near colors take 0 to
     * 7, the diffs 8 to 15, and sensitivity 16. Changing one number here without the script sends
     * a value into a different script variable.
     */
    private static final int HSL_DIFFS0_INDEX = 8;

    private static final int HSL_DIFFS1_INDEX = 9;

    private static final int HSL_DIFFS2_INDEX = 10;

    private static final int HSL_DIFFS3_INDEX = 11;

    private static final int HSL_DIFFS4_INDEX = 12;

    private static final int HSL_DIFFS5_INDEX = 13;

    private static final int HSL_DIFFS6_INDEX = 14;

    private static final int HSL_DIFFS7_INDEX = 15;

    private static final int HSL_NEAR_COLOR0_INDEX = 0;

    private static final int HSL_NEAR_COLOR1_INDEX = 1;

    private static final int HSL_NEAR_COLOR2_INDEX = 2;

    private static final int HSL_NEAR_COLOR3_INDEX = 3;

    private static final int HSL_NEAR_COLOR4_INDEX = 4;

    private static final int HSL_NEAR_COLOR5_INDEX = 5;

    private static final int HSL_NEAR_COLOR6_INDEX = 6;

    private static final int HSL_NEAR_COLOR7_INDEX = 7;

    private static final int SENSITIVITY_INDEX = 16;

    /**
     * Fixed once per class load; decides how large invoke_filter's argument buffer must be.
     */
    private static boolean sIs64Bit;
    // Constructor
    public ScriptC_hslfilter(RenderScript rs) {
        // The resource name plus 32-bit and 64-bit bitcode from hslfilterBitCode are handed to the
        // runtime together; the Elements built after it are what the launch checks compare with.
        super(rs,
                RESOURCE_NAME,
                hslfilterBitCode.getBitCode32(),
                hslfilterBitCode.getBitCode64());
        mF32_3_Element = Element.F32_3(rs);
        mF32_Element = Element.F32(rs);
        mU8_4_Element = Element.U8_4(rs);
    }

    public void forEach_root(Allocation ain, Allocation aout) {
        forEach_root(ain, aout, null);
    }

    /**
     * Both allocations must be U8_4 and agree in count, X, Y, Z, faces and mipmaps; 1920x1080 in
     * and 1080x1920 out share 2073600 cells yet throw on the X test.
     */
    public void forEach_root(Allocation ain, Allocation aout, Script.LaunchOptions sc) {
        // check ain
        if (!ain.getType().getElement().isCompatible(mU8_4_Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }

        // check aout
        if (!aout.getType().getElement().isCompatible(mU8_4_Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }

        // Verify dimensions
        Type tIn = ain.getType();
        Type tOut = aout.getType();
        if ((tIn.getCount() != tOut.getCount()) ||
                (tIn.getX() != tOut.getX()) ||
                (tIn.getY() != tOut.getY()) ||
                (tIn.getZ() != tOut.getZ()) ||
                (tIn.hasFaces() != tOut.hasFaces()) ||
                (tIn.hasMipmaps() != tOut.hasMipmaps())) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
        }

        // The null argument is the optional user data; sc may itself be null, as the two-argument
        // overload passes, to cover every cell.
        forEach(ROOT_FOR_EACH_INDEX, ain, aout, null, sc);
    }

    private FieldPacker f32Packer;
    private FieldPacker f32x3Packer;

    /**
     * A FieldID names this global when wiring a ScriptGroup connection into it; the other
     * getFieldID_ methods differ only in slot.
     */
    public FieldID getFieldID_hslDiffs0() {
        return createFieldID(HSL_DIFFS0_INDEX, null);
    }

    private Float3 hslDiffs0;

    /**
     * Returns the last Float3 passed to set_hslDiffs0, or null if none; every Float3 getter here
     * behaves the same way for its own setter.
     */
    public Float3 get_hslDiffs0() {
        return hslDiffs0;
    }

    public FieldID getFieldID_hslDiffs1() {
        return createFieldID(HSL_DIFFS1_INDEX, null);
    }

    private Float3 hslDiffs1;

    public Float3 get_hslDiffs1() {
        return hslDiffs1;
    }

    public FieldID getFieldID_hslDiffs2() {
        return createFieldID(HSL_DIFFS2_INDEX, null);
    }

    private Float3 hslDiffs2;

    public Float3 get_hslDiffs2() {
        return hslDiffs2;
    }

    public FieldID getFieldID_hslDiffs3() {
        return createFieldID(HSL_DIFFS3_INDEX, null);
    }

    private Float3 hslDiffs3;

    public Float3 get_hslDiffs3() {
        return hslDiffs3;
    }

    public FieldID getFieldID_hslDiffs4() {
        return createFieldID(HSL_DIFFS4_INDEX, null);
    }

    private Float3 hslDiffs4;

    public Float3 get_hslDiffs4() {
        return hslDiffs4;
    }

    public FieldID getFieldID_hslDiffs5() {
        return createFieldID(HSL_DIFFS5_INDEX, null);
    }

    private Float3 hslDiffs5;

    public Float3 get_hslDiffs5() {
        return hslDiffs5;
    }

    public FieldID getFieldID_hslDiffs6() {
        return createFieldID(HSL_DIFFS6_INDEX, null);
    }

    private Float3 hslDiffs6;

    public Float3 get_hslDiffs6() {
        return hslDiffs6;
    }

    public FieldID getFieldID_hslDiffs7() {
        return createFieldID(HSL_DIFFS7_INDEX, null);
    }

    private Float3 hslDiffs7;

    public Float3 get_hslDiffs7() {
        return hslDiffs7;
    }

    public FieldID getFieldID_hslNearColor0() {
        return createFieldID(HSL_NEAR_COLOR0_INDEX, null);
    }

    private Float3 hslNearColor0;

    /**
     * Null until set_hslNearColor0 has run.
     */
    public Float3 get_hslNearColor0() {
        return hslNearColor0;
    }

    public FieldID getFieldID_hslNearColor1() {
        return createFieldID(HSL_NEAR_COLOR1_INDEX, null);
    }

    private Float3 hslNearColor1;

    public Float3 get_hslNearColor1() {
        return hslNearColor1;
    }

    public FieldID getFieldID_hslNearColor2() {
        return createFieldID(HSL_NEAR_COLOR2_INDEX, null);
    }

    private Float3 hslNearColor2;

    public Float3 get_hslNearColor2() {
        return hslNearColor2;
    }

    public FieldID getFieldID_hslNearColor3() {
        return createFieldID(HSL_NEAR_COLOR3_INDEX, null);
    }

    private Float3 hslNearColor3;

    public Float3 get_hslNearColor3() {
        return hslNearColor3;
    }

    public FieldID getFieldID_hslNearColor4() {
        return createFieldID(HSL_NEAR_COLOR4_INDEX, null);
    }

    private Float3 hslNearColor4;

    public Float3 get_hslNearColor4() {
        return hslNearColor4;
    }

    public FieldID getFieldID_hslNearColor5() {
        return createFieldID(HSL_NEAR_COLOR5_INDEX, null);
    }

    private Float3 hslNearColor5;

    public Float3 get_hslNearColor5() {
        return hslNearColor5;
    }

    public FieldID getFieldID_hslNearColor6() {
        return createFieldID(HSL_NEAR_COLOR6_INDEX, null);
    }

    private Float3 hslNearColor6;

    public Float3 get_hslNearColor6() {
        return hslNearColor6;
    }

    public FieldID getFieldID_hslNearColor7() {
        return createFieldID(HSL_NEAR_COLOR7_INDEX, null);
    }

    private Float3 hslNearColor7;

    public Float3 get_hslNearColor7() {
        return hslNearColor7;
    }

    public FieldID getFieldID_sensitivity() {
        return createFieldID(SENSITIVITY_INDEX, null);
    }

    private float sensitivity;

    public float get_sensitivity() {
        return sensitivity;
    }

    /**
     * Lets a ScriptGroup include the root kernel as a node; the arguments are handed to
     * createKernelID unchanged.
     */
    public KernelID getKernelID_root() {
        return createKernelID(ROOT_FOR_EACH_INDEX,
                59,
                null,
                null);
    }

    private Element mF32_3_Element;

    private Element mF32_Element;

    static {
        // API 23+ asks the process for its bitness; older releases read RenderScript's private
        // pointer size by reflection, and any exception there selects the 32-bit layout.
        if (Build.VERSION.SDK_INT >= 23) {
            sIs64Bit = android.os.Process.is64Bit();
        } else {
            try {
                Field fieldSysPtrSize = RenderScript.class.getDeclaredField("sPointerSize");
                fieldSysPtrSize.setAccessible(true);
                sIs64Bit = fieldSysPtrSize.getInt(null) == 8;
            } catch (Throwable t) {
                sIs64Bit = false;
            }
        }
    }

    private Element mU8_4_Element;

    public void invoke_filter(Script s, Allocation input, Allocation output) {
        // Three object handles are packed, so the buffer is 3 × 4 = 12 bytes on 32-bit and 3 × 32
        // = 96 bytes on 64-bit.
        final int bytesPerPtr = sIs64Bit ? 96 : 12;
        FieldPacker fp = new FieldPacker(bytesPerPtr);
        fp.addObj(s);
        fp.addObj(input);
        fp.addObj(output);
        invoke(FILTER_FUNC_INDEX, fp);
    }

    /**
     * The cache is written before setVar, so get_hslDiffs0 already returns v if the push throws. A
     * float3 occupies 16 bytes in the script, hence the packer size, and the dimension array {1}
     * sends a single vector rather than an array.
     */
    public synchronized void set_hslDiffs0(Float3 v) {
        hslDiffs0 = v;
        FieldPacker fp = new FieldPacker(16);
        fp.addF32(v);
        int[] __dimZero = {1};
        setVar(HSL_DIFFS0_INDEX, fp, mF32_3_Element, __dimZero);
    }

    public synchronized void set_hslDiffs1(Float3 v) {
        hslDiffs1 = v;
        FieldPacker fp = new FieldPacker(16);
        fp.addF32(v);
        int[] __dimZero = {1};
        setVar(HSL_DIFFS1_INDEX, fp, mF32_3_Element, __dimZero);
    }

    public synchronized void set_hslDiffs2(Float3 v) {
        hslDiffs2 = v;
        FieldPacker fp = new FieldPacker(16);
        fp.addF32(v);
        int[] __dimZero = {1};
        setVar(HSL_DIFFS2_INDEX, fp, mF32_3_Element, __dimZero);
    }

    public synchronized void set_hslDiffs3(Float3 v) {
        hslDiffs3 = v;
        FieldPacker fp = new FieldPacker(16);
        fp.addF32(v);
        int[] __dimZero = {1};
        setVar(HSL_DIFFS3_INDEX, fp, mF32_3_Element, __dimZero);
    }

    public synchronized void set_hslDiffs4(Float3 v) {
        hslDiffs4 = v;
        FieldPacker fp = new FieldPacker(16);
        fp.addF32(v);
        int[] __dimZero = {1};
        setVar(HSL_DIFFS4_INDEX, fp, mF32_3_Element, __dimZero);
    }

    public synchronized void set_hslDiffs5(Float3 v) {
        hslDiffs5 = v;
        FieldPacker fp = new FieldPacker(16);
        fp.addF32(v);
        int[] __dimZero = {1};
        setVar(HSL_DIFFS5_INDEX, fp, mF32_3_Element, __dimZero);
    }

    public synchronized void set_hslDiffs6(Float3 v) {
        hslDiffs6 = v;
        FieldPacker fp = new FieldPacker(16);
        fp.addF32(v);
        int[] __dimZero = {1};
        setVar(HSL_DIFFS6_INDEX, fp, mF32_3_Element, __dimZero);
    }

    public synchronized void set_hslDiffs7(Float3 v) {
        hslDiffs7 = v;
        FieldPacker fp = new FieldPacker(16);
        fp.addF32(v);
        int[] __dimZero = {1};
        setVar(HSL_DIFFS7_INDEX, fp, mF32_3_Element, __dimZero);
    }

    /**
     * The near-color setters match the diff setters step for step, differing only in the slot they
     * write, 0 to 7 here against 8 to 15.
     */
    public synchronized void set_hslNearColor0(Float3 v) {
        hslNearColor0 = v;
        FieldPacker fp = new FieldPacker(16);
        fp.addF32(v);
        int[] __dimZero = {1};
        setVar(HSL_NEAR_COLOR0_INDEX, fp, mF32_3_Element, __dimZero);
    }

    public synchronized void set_hslNearColor1(Float3 v) {
        hslNearColor1 = v;
        FieldPacker fp = new FieldPacker(16);
        fp.addF32(v);
        int[] __dimZero = {1};
        setVar(HSL_NEAR_COLOR1_INDEX, fp, mF32_3_Element, __dimZero);
    }

    public synchronized void set_hslNearColor2(Float3 v) {
        hslNearColor2 = v;
        FieldPacker fp = new FieldPacker(16);
        fp.addF32(v);
        int[] __dimZero = {1};
        setVar(HSL_NEAR_COLOR2_INDEX, fp, mF32_3_Element, __dimZero);
    }

    public synchronized void set_hslNearColor3(Float3 v) {
        hslNearColor3 = v;
        FieldPacker fp = new FieldPacker(16);
        fp.addF32(v);
        int[] __dimZero = {1};
        setVar(HSL_NEAR_COLOR3_INDEX, fp, mF32_3_Element, __dimZero);
    }

    public synchronized void set_hslNearColor4(Float3 v) {
        hslNearColor4 = v;
        FieldPacker fp = new FieldPacker(16);
        fp.addF32(v);
        int[] __dimZero = {1};
        setVar(HSL_NEAR_COLOR4_INDEX, fp, mF32_3_Element, __dimZero);
    }

    public synchronized void set_hslNearColor5(Float3 v) {
        hslNearColor5 = v;
        FieldPacker fp = new FieldPacker(16);
        fp.addF32(v);
        int[] __dimZero = {1};
        setVar(HSL_NEAR_COLOR5_INDEX, fp, mF32_3_Element, __dimZero);
    }

    public synchronized void set_hslNearColor6(Float3 v) {
        hslNearColor6 = v;
        FieldPacker fp = new FieldPacker(16);
        fp.addF32(v);
        int[] __dimZero = {1};
        setVar(HSL_NEAR_COLOR6_INDEX, fp, mF32_3_Element, __dimZero);
    }

    public synchronized void set_hslNearColor7(Float3 v) {
        hslNearColor7 = v;
        FieldPacker fp = new FieldPacker(16);
        fp.addF32(v);
        int[] __dimZero = {1};
        setVar(HSL_NEAR_COLOR7_INDEX, fp, mF32_3_Element, __dimZero);
    }

    /**
     * Sensitivity goes through the scalar setVar overload, and its cache updates only after that
     * call returns, unlike the Float3 setters above.
     */
    public synchronized void set_sensitivity(float v) {
        setVar(SENSITIVITY_INDEX, v);
        sensitivity = v;
    }
}
