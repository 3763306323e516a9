/*
 * Java handle for the "skintone" RenderScript program. Each setter writes one script global by its
 * slot index and also caches the value, so each getter returns the last value set here, not a
 * value read back from the script. forEach_root checks both allocations before launching the root
 * kernel. invoke_filter packs a script and two allocations into one argument buffer for the
 * script's invokable.
 */
package com.valneria.android.filters.scripts;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.Float3;
import android.renderscript.Float4;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;
import android.renderscript.Type;

public class ScriptC_skintone extends ScriptC {
    /**
     * The one-argument constructor looks this name up as a raw resource in the application's own
     * package.
     */
    private static final String resourceName = "skintone";
    private static final int forEachRootIndex = 0x00;
    /**
     * Invokable and kernel slots are numbered separately, so this can share 0 with
     * forEachRootIndex.
     */
    private static final int filterFuncIndex = 0x00;
    /**
     * Global slots 0 to 3 follow the order of the script's globals; a wrong index writes a
     * different variable.
     */
    private static final int hslSearchColorIndex = 0x00;
    private static final int hslSearchSensitivityIndex = 0x01;
    private static final int blendColorIndex = 0x02;
    private static final int blendForceIndex = 0x03;
    private Element elementF32_3;
    private Element elementF32;
    private Element elementF32_4;
    private Element elementU8_4;
    private Element elementAllocation;
    private FieldPacker fieldPackerF32;
    private FieldPacker fieldPackerF32_3;
    private FieldPacker fieldPackerF32_4;
    /**
     * Cached copies for the getters: the vectors are null and the floats 0 until their setters
     * run.
     */
    private Float3 hslSearchColor;
    private float hslSearchSensitivity;
    private Float4 blendColor;
    private float blendForce;

    public ScriptC_skintone(RenderScript rs) {
        this(rs, rs.getApplicationContext().getResources(),
                rs.getApplicationContext().getResources().getIdentifier(
                        resourceName, "raw",
                        rs.getApplicationContext().getPackageName()));
    }

    public ScriptC_skintone(RenderScript rs, Resources resources, int id) {
        // The elements are built after super() because they need the RenderScript context, and the
        // setters and checks below rely on them.
        super(rs, resources, id);
        elementF32_3 = Element.F32_3(rs);
        elementF32 = Element.F32(rs);
        elementF32_4 = Element.F32_4(rs);
        elementU8_4 = Element.U8_4(rs);
        elementAllocation = Element.ALLOCATION(rs);
    }

    /**
     * The cache is updated before setVar, so if the push throws the getter still returns the new
     * value; the float setters instead update their cache only after setVar succeeds.
     */
    public synchronized void set_hslSearchColor(Float3 v) {
        hslSearchColor = v;
        // a float3 takes the space of a float4
        FieldPacker fp = new FieldPacker(16);
        // Writes x, y and z as 12 bytes; the last 4 bytes of the 16 stay as padding.
        fp.addF32(v);
        // The dimension array {1} tells the runtime this is a single value, not an array.
        setVar(hslSearchColorIndex, fp, elementF32_3, new int[]{1});
    }

    public Float3 get_hslSearchColor() {
        return hslSearchColor;
    }

    public Script.FieldID getFieldID_hslSearchColor() {
        // A null allocation means the FieldID is not bound to any allocation.
        return createFieldID(hslSearchColorIndex, null);
    }

    public synchronized void set_hslSearchSensitivity(float v) {
        setVar(hslSearchSensitivityIndex, v);
        hslSearchSensitivity = v;
    }

    public float get_hslSearchSensitivity() {
        return hslSearchSensitivity;
    }

    public Script.FieldID getFieldID_hslSearchSensitivity() {
        return createFieldID(hslSearchSensitivityIndex, null);
    }

    public synchronized void set_blendColor(Float4 v) {
        blendColor = v;
        // 16 bytes are exactly four 4-byte floats, with no padding.
        FieldPacker fp = new FieldPacker(16);
        fp.addF32(v);
        setVar(blendColorIndex, fp, elementF32_4, new int[]{1});
    }

    public Float4 get_blendColor() {
        return blendColor;
    }

    public Script.FieldID getFieldID_blendColor() {
        return createFieldID(blendColorIndex, null);
    }

    public synchronized void set_blendForce(float v) {
        setVar(blendForceIndex, v);
        blendForce = v;
    }

    public float get_blendForce() {
        return blendForce;
    }

    public Script.FieldID getFieldID_blendForce() {
        return createFieldID(blendForceIndex, null);
    }

    public Script.KernelID getKernelID_root() {
        return createKernelID(
                forEachRootIndex,
                31, null, null);
    }

    public void forEach_root(Allocation ain, Allocation aout) {
        // Null launch options run the kernel over every cell of the allocations.
        forEach_root(ain, aout, null);
    }

    public void forEach_root(Allocation ain, Allocation aout, Script.LaunchOptions sc) {
        // check ain
        if (!ain.getType().getElement().isCompatible(elementU8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        // check aout
        if (!aout.getType().getElement().isCompatible(elementU8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        // check dimensions
        Type tIn = ain.getType();
        Type tOut = aout.getType();
        // A 640x480 input with a 480x640 output fails the X check, even though both have the same
        // cell count.
        if ((tIn.getCount() != tOut.getCount()) ||
                (tIn.getX() != tOut.getX()) ||
                (tIn.getY() != tOut.getY()) ||
                (tIn.getZ() != tOut.getZ()) ||
                (tIn.hasFaces() != tOut.hasFaces()) ||
                (tIn.hasMipmaps() != tOut.hasMipmaps())) {
            throw new RSRuntimeException("Dimension mismatch between"
                    + " parameters ain and aout!");
        }
        // No user data is passed to the kernel, only the two allocations and the options.
        forEach(forEachRootIndex, ain, aout, null, sc);
    }

    public void invoke_filter(Script script, Allocation in, Allocation out) {
        // The buffer holds exactly the three object handles added below.
        FieldPacker fp = new FieldPacker(3 * elementAllocation.getBytesSize());
        fp.addObj(script);
        fp.addObj(in);
        fp.addObj(out);
        invoke(filterFuncIndex, fp);
    }

}
