/*
 * Applies a sequence of finger-placed ellipse and anaglyph line distortions to a bitmap. Each
 * FilterItem pairs a filter name with four float parameters and can build either a RenderScript
 * script or a GPUImage filter for that name. applyWithOOM runs all items through RenderScript,
 * feeding each pass's output into the next pass. If RenderScript throws RSRuntimeException, the
 * exception is logged and the same items are rendered with a GPUImage filter group. The Context is
 * transient and must be restored through setContext before applying.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

import com.torvirex.Camly.utils.gpufilters.GPUImageAnaglifDistortionBotomFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageAnaglifDistortionLeftFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageAnaglifDistortionRightlFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageAnaglifDistortionTopFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageAnaglifElipsFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageElipsFilter;
import com.tormeren.FingerAnagliphElipseDistortion;
import com.tormeren.FingerAnagliphLinearBottomDistortion;
import com.tormeren.FingerAnagliphLinearLeftDistortion;
import com.tormeren.FingerAnagliphLinearRightDistortion;
import com.tormeren.FingerAnagliphLinearTopDistortion;
import com.tormeren.FingerElipseDistortion;
import com.tormeren.IFingerShiftFilter;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;

public class FingerShiftAction extends BaseAction {

    /**
     * One distortion step. The name selects the effect and is matched against the constants below
     * ignoring case; points carries the effect's four numeric parameters.
     */
    public static class FilterItem {
        public static final String FILTER_FINGER = "FILTER_FINGER";
        public static final String FILTER_ANAGLIF_ELLIPSE = "FILTER_ANAGLIF_ELLIPSE";
        public static final String FILTER_ANAGLIF_LINE_LEFT = "FILTER_ANAGLIF_LINE_LEFT";
        public static final String FILTER_ANAGLIF_LINE_RIGHT = "FILTER_ANAGLIF_LINE_RIGHT";
        public static final String FILTER_ANAGLIF_LINE_TOP = "FILTER_ANAGLIF_LINE_TOP";
        public static final String FILTER_ANAGLIF_LINE_BOTTOM = "FILTER_ANAGLIF_LINE_BOTTOM";

        /**
         * getGPUImageFilter reads indexes 0 to 3, so a replacement array needs at least four
         * values; the RenderScript path passes the whole array to setValues.
         */
        private float[] points = new float[4];
        private String filterName = FILTER_ANAGLIF_ELLIPSE;

        public FilterItem() {
        }

        public FilterItem(float[] points, String filterName) {
            this.points = points;
            this.filterName = filterName;
        }

        /**
         * Returns null for an unrecognised name, and applayRenderScript then skips that item.
         */
        public IFingerShiftFilter getFilter(RenderScript renderScript, Allocation allocationIn, Allocation allocationOut, Context context) {
            if (FILTER_FINGER.equalsIgnoreCase(filterName)) {
                return new FingerElipseDistortion(renderScript);
            } else if (FILTER_ANAGLIF_ELLIPSE.equalsIgnoreCase(filterName)) {
                return new FingerAnagliphElipseDistortion(renderScript);
            } else if (FILTER_ANAGLIF_LINE_LEFT.equalsIgnoreCase(filterName)) {
                return new FingerAnagliphLinearLeftDistortion(renderScript);
            } else if (FILTER_ANAGLIF_LINE_RIGHT.equalsIgnoreCase(filterName)) {
                return new FingerAnagliphLinearRightDistortion(renderScript);
            } else if (FILTER_ANAGLIF_LINE_TOP.equalsIgnoreCase(filterName)) {
                return new FingerAnagliphLinearTopDistortion(renderScript);
            } else if (FILTER_ANAGLIF_LINE_BOTTOM.equalsIgnoreCase(filterName)) {
                return new FingerAnagliphLinearBottomDistortion(renderScript);
            }
            return null;
        }

        /**
         * Ellipse effects take all four values as one position. Line effects read points[0] and
         * points[1] as the area, points[2] as the shift and points[3] as the orthogonal centre. An
         * unknown name yields a plain GPUImageFilter, so the item still takes a slot in the group.
         */
        public GPUImageFilter getGPUImageFilter() {
            if (FILTER_ANAGLIF_ELLIPSE.equalsIgnoreCase(filterName)) {
                GPUImageAnaglifElipsFilter gpuImageAnaglifElipsFilter = new GPUImageAnaglifElipsFilter();
                gpuImageAnaglifElipsFilter.setPosition(points[0], points[1], points[2], points[3]);
                return gpuImageAnaglifElipsFilter;
            } else if (FILTER_FINGER.equalsIgnoreCase(filterName)) {
                GPUImageElipsFilter gpuImageElipsFilter = new GPUImageElipsFilter();
                gpuImageElipsFilter.setPosition(points[0], points[1], points[2], points[3]);
                return gpuImageElipsFilter;
            } else if (FILTER_ANAGLIF_LINE_LEFT.equalsIgnoreCase(filterName)) {
                GPUImageAnaglifDistortionLeftFilter filter = new GPUImageAnaglifDistortionLeftFilter();
                filter.setArea(points[0], points[1]);
                filter.setShift(points[2]);
                filter.setOrtogonalCenter(points[3]);
                return filter;
            } else if (FILTER_ANAGLIF_LINE_RIGHT.equalsIgnoreCase(filterName)) {
                GPUImageAnaglifDistortionRightlFilter filter = new GPUImageAnaglifDistortionRightlFilter();
                filter.setArea(points[0], points[1]);
                filter.setShift(points[2]);
                filter.setOrtogonalCenter(points[3]);
                return filter;
            } else if (FILTER_ANAGLIF_LINE_TOP.equalsIgnoreCase(filterName)) {
                GPUImageAnaglifDistortionTopFilter filter = new GPUImageAnaglifDistortionTopFilter();
                filter.setArea(points[0], points[1]);
                filter.setShift(points[2]);
                filter.setOrtogonalCenter(points[3]);
                return filter;
            } else if (FILTER_ANAGLIF_LINE_BOTTOM.equalsIgnoreCase(filterName)) {
                GPUImageAnaglifDistortionBotomFilter filter = new GPUImageAnaglifDistortionBotomFilter();
                filter.setArea(points[0], points[1]);
                filter.setShift(points[2]);
                filter.setOrtogonalCenter(points[3]);
                return filter;
            }
            return new GPUImageFilter();
        }

        public void setFilterName(String filterName) {
            this.filterName = filterName;
        }

        public void setPoints(float[] points) {
            this.points = points;
        }
    }

    /**
     * Order matters: each item is applied to the result of the one before it.
     */
    private List<FilterItem> filterItems = new ArrayList<>();
    private transient Context context;

    public FingerShiftAction() {
    }

    public FingerShiftAction(List<FilterItem> filterItems, Context context) {
        this.filterItems = filterItems;
        this.context = context;
    }

    /**
     * Works on a mutable ARGB_8888 copy, so the input bitmap is not written. With an empty list,
     * that copy is returned unchanged.
     */
    private Bitmap applayRenderScript(Bitmap bitmap) {
        Bitmap bitmapOut = bitmap.copy(Bitmap.Config.ARGB_8888, true);

        RenderScript rs = RenderScript.create(context);

        Allocation allocationIn = null;
        Allocation allocationInTemp = null;
        IFingerShiftFilter script = null;
        try {
            allocationIn = Allocation.createFromBitmap(
                    rs,
                    bitmapOut,
                    Allocation.MipmapControl.MIPMAP_NONE,
                    Allocation.USAGE_SCRIPT);

            // Second buffer of the same type as the first; every pass writes into it.
            allocationInTemp = Allocation.createTyped(rs, allocationIn.getType());

            for (FilterItem filterItem : filterItems) {
                script = filterItem.getFilter(rs, allocationIn, allocationInTemp, context);
                if (script == null) {
                    continue;
                }
                script.setValues(filterItem.points);

                // The script is destroyed and nulled straight away so the finally block does not
                // destroy it a second time. The cast assumes every script returned by getFilter is
                // a ScriptC.
                script.invoke_filter(allocationIn, allocationInTemp);
                ((ScriptC) script).destroy();
                script = null;

                // the output of this pass becomes the input of the next one
                Allocation allocationOut = allocationIn;
                allocationIn = allocationInTemp;
                allocationInTemp = allocationOut;
            }

            // After the swaps, allocationIn holds the newest result. With two items, the first
            // pass writes the temp buffer, the swap makes it the input, and the second pass writes
            // back into the original buffer.
            allocationIn.copyTo(bitmapOut);
        } finally {
            if (script != null) {
                ((ScriptC) script).destroy();
            }
            if (allocationInTemp != null) {
                allocationInTemp.destroy();
            }
            if (allocationIn != null) {
                allocationIn.destroy();
            }
            rs.destroy();
        }
        return bitmapOut;
    }

    protected Bitmap applyGpuImage(Bitmap bitmap) throws OutOfMemoryError {
        List<GPUImageFilter> listFilters = new ArrayList<>();
        for (FilterItem filterItem : filterItems) {
            GPUImageFilter gpuImageFilter = filterItem.getGPUImageFilter();
            // A plain GPUImageFilter is placed before each item, so two items give a group of
            // four: plain, first effect, plain, second effect.
            listFilters.add(new GPUImageFilter());
            listFilters.add(gpuImageFilter);
        }

        GPUImageFilterGroup gpuImageFilterGroup = new GPUImageFilterGroup(listFilters);
        GPUImage gpuImage = new GPUImage(context);
        gpuImage.setFilter(gpuImageFilterGroup);
        return gpuImage.getBitmapWithFilterApplied(bitmap);
    }

    @Override
    protected Bitmap applyWithOOM(Bitmap bitmap) throws OutOfMemoryError {
        try {
            // Only RSRuntimeException triggers the GPUImage fallback; an OutOfMemoryError or any
            // other failure from the RenderScript path propagates to the caller.
            return applayRenderScript(bitmap);
        } catch (RSRuntimeException ex) {
            logRsException(context, ex);
            return applyGpuImage(bitmap);
        }
    }


    @Override
    public int getProgressWeight() {
        // One progress unit per item, or zero when the list is null.
        return filterItems == null ? 0 : filterItems.size();
    }

    public void setContext(Context context) {
        this.context = context;
    }

}
