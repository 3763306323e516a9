/*
 * Java binding for the "zoomblurfilter2" RenderScript script, with the same interface as
 * ScriptC_zoomblurfilter but loading this script's own bitcode. It exposes three float globals
 * (blurSize, centerX, centerY), one invokable taking a script and two allocations, and a root
 * kernel over U8_4 pixels. Each setter pushes its value into the script and keeps a Java copy that
 * its getter returns. forEach_root checks element type and shape before launching.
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

public class ScriptC_zoomblurfilter2 extends ScriptC {
    private static final String __rs_resource_name = "zoomblurfilter2";
    /**
     * Chooses the FieldPacker size in invoke_filter.
     */
    private static boolean is64Bit;

    static {
        // API 23+ asks Process.is64Bit; older releases read RenderScript's private sPointerSize by
        // reflection, where 8 means 64-bit, and any failure falls back to 32-bit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            is64Bit = android.os.Process.is64Bit();
        } else {
            try {
                final java.lang.reflect.Field sPointerSizeField = RenderScript.class.getDeclaredField("sPointerSize");
                sPointerSizeField.setAccessible(true);
                is64Bit = sPointerSizeField.getInt(null) == 8;
            } catch (Throwable t) {
                is64Bit = false;
            }
        }
    }

    /**
     * Both bitcode blobs are passed and the runtime picks one; the U8_4 element is built once for
     * the checks in forEach_root.
     */
    public ScriptC_zoomblurfilter2(RenderScript rs) {
        super(rs,
                __rs_resource_name,
                zoomblurfilter2BitCode.getBitCode32(),
                zoomblurfilter2BitCode.getBitCode64());
        __F32 = Element.F32(rs);
        __U8_4 = Element.U8_4(rs);
    }

    private Element __F32;
    private Element __U8_4;

    /**
     * Indexes 0, 1 and 2 follow the script's export order and are reused by the getFieldID
     * methods.
     */
    private static final int mExportVarIdxBlurSize = 0;
    private float mExportVar_blurSize;

    /**
     * Synchronized so the script write and the cached copy change together; the getter returns
     * only the cached copy.
     */
    public synchronized void set_blurSize(float v) {
        setVar(mExportVarIdxBlurSize, v);
        mExportVar_blurSize = v;
    }

    public float get_blurSize() {
        return mExportVar_blurSize;
    }

    private static final int mExportVarIdxCenterX = 1;
    private float mExportVar_centerX;

    /**
     * Same pattern at slot 1; get_centerX never reads back from the script.
     */
    public synchronized void set_centerX(float v) {
        setVar(mExportVarIdxCenterX, v);
        mExportVar_centerX = v;
    }

    public float get_centerX() {
        return mExportVar_centerX;
    }

    private static final int mExportVarIdxCenterY = 2;
    private float mExportVar_centerY;

    /**
     * Same pattern at slot 2; get_centerY never reads back from the script.
     */
    public synchronized void set_centerY(float v) {
        setVar(mExportVarIdxCenterY, v);
        mExportVar_centerY = v;
    }

    public float get_centerY() {
        return mExportVar_centerY;
    }

    private static final int mExportFuncIdxFilter = 0;

    public void invoke_filter(Script unused, Allocation workImage, Allocation outputImage) {
        // Three object handles: 3 * 4 = 12 bytes on 32-bit, 24 * 4 = 96 bytes (32 per handle) on
        // 64-bit.
        FieldPacker filter_fp = new FieldPacker(is64Bit ? 24 * 4 : 3 * 4);
        filter_fp.addObj(unused);
        filter_fp.addObj(workImage);
        filter_fp.addObj(outputImage);
        invoke(mExportFuncIdxFilter, filter_fp);
    }

    private static final int mExportForEachIdxRoot = 0;

    /**
     * Null launch options run the kernel over the whole allocation.
     */
    public void forEach_root(Allocation aIn, Allocation aOut) {
        forEach_root(aIn, aOut, null);
    }

    /**
     * Both allocations need U8_4-compatible elements and equal count, X, Y, Z, faces and mipmaps,
     * or RSRuntimeException is thrown before launch; for example, an F32 output allocation fails
     * the element check.
     */
    public void forEach_root(Allocation aIn, Allocation aOut, Script.LaunchOptions sc) {
        // check aIn
        if (!aIn.getType().getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }

        // check aOut
        if (!aOut.getType().getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }

        // Verify dimensions
        Type tIn = aIn.getType();
        Type tOut = aOut.getType();
        if ((tIn.getCount() != tOut.getCount()) ||
                (tIn.getX() != tOut.getX()) ||
                (tIn.getY() != tOut.getY()) ||
                (tIn.getZ() != tOut.getZ()) ||
                (tIn.hasFaces() != tOut.hasFaces()) ||
                (tIn.hasMipmaps() != tOut.hasMipmaps())) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
        }

        // Null here is the user-data packer; the kernel is launched at export slot 0.
        forEach(mExportForEachIdxRoot, aIn, aOut, null, sc);
    }

    /**
     * Field IDs reuse the export slots: 0 for blurSize, 1 for centerX, 2 for centerY.
     */
    public Script.FieldID getFieldID_blurSize() {
        return createFieldID(0, null);
    }

    public Script.FieldID getFieldID_centerX() {
        return createFieldID(1, null);
    }

    public Script.FieldID getFieldID_centerY() {
        return createFieldID(2, null);
    }

    public Script.KernelID getKernelID_root() {
        return createKernelID(0, 59, null, null);
    }

}
