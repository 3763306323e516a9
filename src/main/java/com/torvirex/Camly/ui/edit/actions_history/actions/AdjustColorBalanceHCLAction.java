/*
 * Applies four tone curves to a bitmap as one edit step: a composite curve and three per-channel
 * curves, each a list of control points. applyWithOOM makes a mutable ARGB_8888 copy and filters
 * it in place through the same RenderScript ToneCurveFilter that AdjustColorBalanceAction uses. If
 * that throws, the failure is logged and the copy goes through GPUImageHCLToneCurveFilter instead,
 * which returns a new bitmap. The fallback filter is the only difference from
 * AdjustColorBalanceAction, and both paths route each field to the same channel setter.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.renderscript.Allocation;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;

import com.torvirex.Camly.ui.edit.view.adjust.hsl.GPUImageHCLToneCurveFilter;
import com.tormeren.ToneCurveFilter;

import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.GPUImage;

public class AdjustColorBalanceHCLAction extends BaseAction{
    private PointF[] red;
    private PointF[] blue;
    private PointF[] green;
    private PointF[] rgb;

    /**
     * Transient, so it is left out when the action is serialized; both render paths need it, and
     * setContext supplies it again.
     */
    transient private Context context;

    /**
     * Leaves every curve null, so each channel check below skips its setter.
     */
    public AdjustColorBalanceHCLAction() {
    }

    /**
     * Keeps the given arrays themselves, in the argument order rgb, blue, green, red; the getters
     * return these same arrays.
     */
    public AdjustColorBalanceHCLAction(PointF[] rgb, PointF[] blue, PointF[] green,
                                    PointF[] red, Context context) {
        this.red = red;
        this.blue = blue;
        this.green = green;
        this.rgb = rgb;
        this.context = context;
    }

    /**
     * Works in place: res becomes the input allocation, and the result is copied back over it from
     * a same-typed output, so res must be mutable; applyWithOOM passes it a mutable ARGB_8888
     * copy.
     */
    private void applayRenderScript(Bitmap res)
    {
        RenderScript rs = RenderScript.create(context);
        ToneCurveFilter rsSplitFilter = null;
        Allocation input = null;
        Allocation output = null;
        try {
            rsSplitFilter = new ToneCurveFilter(rs);

            if (rgb != null && rgb.length > 0)
                rsSplitFilter.setRgbCompositeControlPoints(clonePoints(rgb));
            // Callers pass the red curve as the second argument, which lands in blue, and the blue
            // curve as the fourth, which lands in red.
            if (blue != null && blue.length > 0)
                rsSplitFilter.setRedControlPoints(clonePoints(blue));
            if (green != null && green.length > 0)
                rsSplitFilter.setGreenControlPoints(clonePoints(green));
            if (red != null && red.length > 0)
                rsSplitFilter.setBlueControlPoints(clonePoints(red));
            // Comes after every setter and before invoke_filter, so the filter runs with the
            // curves set above.
            rsSplitFilter.updateToneCurveTexture();

            input = Allocation.createFromBitmap(rs, res, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            // Matching the input's type keeps the sizes equal, so copyTo can write the result back
            // into res.
            output = Allocation.createTyped(rs, input.getType());

            rsSplitFilter.invoke_filter(rsSplitFilter, input, output);

            output.copyTo(res);
        } finally {
            if (output != null)
                output.destroy();
            if (input != null)
                input.destroy();
            if (rsSplitFilter != null)
                rsSplitFilter.destroy();
            rs.destroy();
        }
    }

    /**
     * Builds a new PointF for every point, so the filters never get the stored arrays' objects; a
     * null element throws NullPointerException.
     */
    private ArrayList<PointF> clonePoints(PointF[] points)
    {
        ArrayList<PointF> res = new ArrayList<>();
        for (PointF point : points)
        {
            res.add(new PointF(point.x, point.y));
        }
        return res;
    }

    /**
     * The GPU path returns a new bitmap instead of editing res. Once that bitmap exists and
     * differs, res is recycled and deleteImage releases GPUImage's image.
     */
    private Bitmap applayGPUImage(Bitmap res)
    {
        final GPUImage gpuImage = new GPUImage(context);
        GPUImageHCLToneCurveFilter filter = new GPUImageHCLToneCurveFilter();


        if (rgb != null && rgb.length > 0)
            filter.setRgbCompositeControlPoints(clonePoints(rgb).toArray(new PointF[0]));
        if (blue != null && blue.length > 0)
            filter.setRedControlPoints(clonePoints(blue).toArray(new PointF[0]));
        if (green != null && green.length > 0)
            filter.setGreenControlPoints(clonePoints(green).toArray(new PointF[0]));
        if (red != null && red.length > 0)
            filter.setBlueControlPoints(clonePoints(red).toArray(new PointF[0]));

        gpuImage.setFilter(filter);
        gpuImage.setImage(res);
        Bitmap filtredDst = gpuImage.getBitmapWithFilterApplied();
        recycleIfNew(res, filtredDst);
        gpuImage.deleteImage();

        return filtredDst;
    }

    @Override
    protected Bitmap applyWithOOM(Bitmap res) throws OutOfMemoryError {
        // The bitmap passed in is not used again here; since the result is a different bitmap,
        // BaseAction.apply recycles it afterwards.
        res = res.copy(Bitmap.Config.ARGB_8888, true);

        try {
            applayRenderScript(res);
        }
        catch (RSRuntimeException e)
        {
            // Logs only when the RenderScript-logging setting is on, then filters the same copy
            // with the HCL GPU filter.
            BaseAction.logRsException(context, e);
            e.printStackTrace();
            res = applayGPUImage(res);
        }
        return res;
    }

    /**
     * The getters return the stored arrays without copying.
     */
    public PointF[] getBlue() {
        return blue;
    }

    public PointF[] getGreen() {
        return green;
    }

    public PointF[] getRed() {
        return red;
    }

    public PointF[] getRgb() {
        return rgb;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
