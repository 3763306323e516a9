/*
 * Applies four tone curves to a bitmap as one edit step: a composite curve and three per-channel
 * curves, each a list of control points. applyWithOOM makes a mutable ARGB_8888 copy and filters
 * it in place through a RenderScript ToneCurveFilter. If RenderScript throws, the failure is
 * logged and the same copy goes through a GPUImage tone curve filter, which returns a new bitmap.
 * Both paths feed the curves through clonePoints and route each field to the same channel setter,
 * so each filter receives the same curves.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.renderscript.Allocation;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;

import com.tormeren.ToneCurveFilter;

import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;

public class AdjustColorBalanceAction extends BaseAction{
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
    public AdjustColorBalanceAction() {
    }

    /**
     * Keeps the given arrays themselves, in the argument order rgb, blue, green, red; the getters
     * hand back these same arrays.
     */
    public AdjustColorBalanceAction(PointF[] rgb, PointF[] blue, PointF[] green,
                                    PointF[] red, Context context) {
        this.red = red;
        this.blue = blue;
        this.green = green;
        this.rgb = rgb;
        this.context = context;
    }

    /**
     * Filters res in place. res becomes the input allocation, and the result lands in an
     * allocation of the same type that is copied back over res, so res must be mutable;
     * applyWithOOM passes it a mutable ARGB_8888 copy.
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
            // Runs after all four setters and before invoke_filter, so the curves set above are in
            // place when the filter runs.
            rsSplitFilter.updateToneCurveTexture();

            input = Allocation.createFromBitmap(rs, res, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            // Same type as the input, so the sizes match and copyTo can write the result straight
            // back into res.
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
     * Unlike the RenderScript path, this returns a new bitmap. It recycles res once that bitmap
     * exists and differs from it, then deleteImage releases the image GPUImage was given.
     */
    private Bitmap applayGPUImage(Bitmap res)
    {
        final GPUImage gpuImage = new GPUImage(context);
        GPUImageToneCurveFilter filter = new GPUImageToneCurveFilter();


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
        // The bitmap passed in is not used again here; since the returned bitmap differs from it,
        // BaseAction.apply recycles it afterwards.
        res = res.copy(Bitmap.Config.ARGB_8888, true);

        try {
            applayRenderScript(res);
        }
        catch (RSRuntimeException e)
        {
            // Logs only when the RenderScript-logging setting is on, then retries the same copy on
            // the GPU path.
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
