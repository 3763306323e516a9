/*
 * Applies a fish-eye distortion and then a hard-light blend with the fisheye_mask drawable, both
 * on the region returned by BitmapUtils.getCropRect. The RenderScript path is tried first; if it
 * throws RSRuntimeException, the same two steps run as a GPUImage filter group. applyTransform
 * reports where the cropped region ends up, so later steps can follow the changed geometry. The
 * Context is transient and must be restored with setContext before applying.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.renderscript.Allocation;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;

import com.valneria.android.filters.scripts.ScriptC_blendHardLightFilter;
import com.torvirex.Camly.R;
import com.torvirex.Camly.utils.BitmapUtils;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.UtilsRect;
import com.torvirex.Camly.utils.gpufilters.GPUImageFishEyeFilter;
import com.tormeren.FishEyeDistortion;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageHardLightBlendFilter;

public class FishEyeAction extends BaseAction {

    private transient Context context;
    /**
     * Effect strength. Its square root is passed to Utils.range with bounds 0 and 0.9 to get the
     * distortion force.
     */
    private double percentage = 0;

    /**
     * Image bounds in normalized units, the unit square by default; applyTransform crops it the
     * same way the bitmap is cropped.
     */
    private RectF bitmapProportion = new RectF(0, 0, 1, 1);

    public FishEyeAction() {

    }

    public FishEyeAction(double percentage, Context context, RectF bitmapProportion) {
        this.context = context;
        this.percentage = percentage;
        this.bitmapProportion = bitmapProportion;
    }

    protected Bitmap applyGpuImage(Bitmap bitmap) throws OutOfMemoryError {
        Rect rectSrc = BitmapUtils.getCropRect(bitmap.getWidth(), bitmap.getHeight());

        Bitmap bitmapIn = Bitmap.createBitmap(bitmap,
                rectSrc.left, rectSrc.top, rectSrc.width(), rectSrc.height());

        GPUImageFishEyeFilter gpuImageFishEyeFilter = new GPUImageFishEyeFilter();
        // For a percentage of 0.25, the square root 0.5 is passed to Utils.range, the same force
        // the RenderScript path computes.
        gpuImageFishEyeFilter.setForce(Utils.range(Math.sqrt(percentage), 0, 0.9f));

        GPUImageHardLightBlendFilter blendFilter = new GPUImageHardLightBlendFilter();
        blendFilter.setBitmap(((BitmapDrawable) context.getResources().getDrawable(R.drawable.fisheye_mask)).getBitmap());

        List<GPUImageFilter> listFilters = new ArrayList<>();
        listFilters.add(gpuImageFishEyeFilter);
        // Group order: distort first, then blend the distorted image with the mask.
        listFilters.add(blendFilter);

        GPUImageFilterGroup gpuImageFilterGroup = new GPUImageFilterGroup(listFilters);
        GPUImage gpuImage = new GPUImage(context);
        gpuImage.setFilter(gpuImageFilterGroup);
        Bitmap bitmapOut = gpuImage.getBitmapWithFilterApplied(bitmapIn);

        recycleIfNew(bitmapIn, bitmapOut);

        return bitmapOut;
    }

    protected Bitmap applyRenderScript(Bitmap bitmap) throws OutOfMemoryError {
        Rect rectSrc = BitmapUtils.getCropRect(bitmap.getWidth(), bitmap.getHeight());

        Bitmap bitmapIn = Bitmap.createBitmap(bitmap,
                rectSrc.left, rectSrc.top, rectSrc.width(), rectSrc.height());

        float force = Utils.range(Math.sqrt(percentage), 0, 0.9f);

        RenderScript rs = RenderScript.create(context);

        Allocation allocationIn = null;
        Allocation allocationInTemp = null;
        Allocation allocationInTemp2 = null;
        try {
            allocationIn = Allocation.createFromBitmap(rs, bitmapIn, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            allocationInTemp = Allocation.createTyped(rs, allocationIn.getType());

            FishEyeDistortion fishEyeDistortion = new FishEyeDistortion(rs);
            fishEyeDistortion.set_inTexture(allocationIn);
            fishEyeDistortion.setForce(force);
            // The distortion reads allocationIn and writes allocationInTemp.
            fishEyeDistortion.invoke_filter(fishEyeDistortion, allocationIn, allocationInTemp);

            Bitmap bitmapBlend = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.fisheye_mask)).getBitmap();
            allocationInTemp2 = Allocation.createFromBitmap(
                    rs,
                    bitmapBlend,
                    Allocation.MipmapControl.MIPMAP_NONE,
                    Allocation.USAGE_SCRIPT);

            ScriptC_blendHardLightFilter softLightFilter = new ScriptC_blendHardLightFilter(rs);
            softLightFilter.set_texture(allocationInTemp2);
            // The blend reads the distorted allocationInTemp, uses the mask allocation as its
            // texture, and writes back into allocationIn, reusing the first buffer for the final
            // result.
            softLightFilter.invoke_filter(softLightFilter, allocationInTemp, allocationIn);

            // The result is copied into the cropped bitmap, which is returned instead of a new
            // allocation.
            allocationIn.copyTo(bitmapIn);
        } finally {
            if (allocationInTemp2 != null) allocationInTemp2.destroy();
            if (allocationInTemp != null) allocationInTemp.destroy();
            if (allocationIn != null) allocationIn.destroy();
            rs.destroy();
        }

        return bitmapIn;
    }

    @Override
    public PointF[] applyTransform(PointF[] points) {
        // Builds the mapping from the corners of bitmapProportion to the given points and applies
        // it to the corners of the cropped proportion rect. The result is where the crop ends up
        // in the points' coordinates.
        PointF[] srcPoints = UtilsRect.rectToPoints(bitmapProportion);
        PointF[] dstPoints = points;

        return UtilsRect.clonePoints(UtilsRect.applayMatrixToPoints(UtilsRect.rectToPoints(BitmapUtils.getCropRect(bitmapProportion)), UtilsRect.getMatrixPolyToPoly(srcPoints, dstPoints)));
    }

    @Override
    protected Bitmap applyWithOOM(Bitmap bitmap) throws OutOfMemoryError {

        try {
            return applyRenderScript(bitmap);
        } catch (RSRuntimeException ex) {
            logRsException(context, ex);
            return applyGpuImage(bitmap);
        }
    }

    public double getPercentage() {
        return percentage;
    }

    @Override
    public int getProgressWeight() {
        // Two passes: distortion and blend.
        return 2;
    }

    public void setContext(Context context) {
        this.context = context;
    }

}
