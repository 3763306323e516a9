/*
 * Runs a filter's effects one after another on a bitmap, taking for each effect the first engine
 * that yields a result: hand-written Java or native code, then a RenderScript script, then a
 * GPUImage shader. applayFilter owns the RenderScript context and GPUImage instance for one run,
 * and falls back to a GL-only path when RenderScript fails. In preset mode the chain works on a
 * copy, and effects that need a reference image receive the original image instead of the
 * intermediate result. Each intermediate bitmap that is replaced by a new one is recycled along
 * the way.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions.applyer;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;

import com.torvirex.Camly.storage.model.Effect;
import com.torvirex.Camly.storage.model.Filter;
import com.torvirex.Camly.ui.edit.actions_history.actions.BaseAction;
import com.torvirex.Camly.ui.edit.view.filter.applay.FilterApplayer;

import jp.co.cyberagent.android.gpuimage.GPUImage;

public class FilterApplyer {

    /**
     * When true, the chain starts from a copy of the input, and the ScriptCreator and GPU filters
     * get the original image as their reference bitmap.
     */
    private boolean isPresetFilters = false;
    /**
     * Reference image passed to every effect; when it is null, applyFilter uses the bitmap it was
     * given.
     */
    private Bitmap bitmapOrigGlobal;

    public FilterApplyer() {
    }

    public FilterApplyer(boolean isPresetFilters) {
        this.isPresetFilters = isPresetFilters;
    }

    public FilterApplyer(boolean isPresetFilters, Bitmap bitmapOrigGlobal) {
        this.isPresetFilters = isPresetFilters;
        this.bitmapOrigGlobal = bitmapOrigGlobal;
    }


    /**
     * A null result or an exception from one engine moves on to the next. The GPU step runs last
     * without a catch, so a failure there reaches the caller.
     */
    private Bitmap applyEffect(Effect effect, Bitmap bitmap, GPUImage gpuImage, RenderScript rs, Context context, Bitmap bitmapOrig) {
        Bitmap bitmapOut = null;

        try {
            bitmapOut = applyEffectManual(effect, bitmap, context, bitmapOrig);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (bitmapOut == null && rs != null) {
            try {
                bitmapOut = applyEffectRenderScript(effect, bitmap, rs, context, bitmapOrig);

            } catch (RSRuntimeException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        if (bitmapOut == null) {
            bitmapOut = applyEffectGpu(effect, bitmap, gpuImage, context, bitmapOrig);
        }

        recycleIfNew(bitmap, bitmapOut);
        return bitmapOut;
    }

    private Bitmap applyEffectGpu(Effect effect, Bitmap bitmap, GPUImage gpuImage, Context context, Bitmap bitmapOrig) {
        gpuImage.setFilter(FilterApplayer.createFilter(effect, isPresetFilters ? bitmapOrig : bitmap, context));
        return gpuImage.getBitmapWithFilterApplied(bitmap);
    }

    private Bitmap applyEffectManual(Effect effect, Bitmap bitmap, Context context, Bitmap bitmapOrig) {
        return ManualFilters.applyManual(effect, bitmap, context, bitmapOrig);
    }

    /**
     * The script output is written back into the input bitmap, so this path returns the same
     * object and recycleIfNew leaves it alone. A null script means the effect has no RenderScript
     * version.
     */
    private Bitmap applyEffectRenderScript(Effect effect, Bitmap bitmap, RenderScript rs, Context context, Bitmap bitmapOrig) {
        Allocation inAllocation = Allocation.createFromBitmap(rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        Allocation outAllocation = Allocation.createTyped(rs, inAllocation.getType());

        Script script = ScriptCreator.createScript(effect, isPresetFilters ? bitmapOrig : bitmap, rs, inAllocation, outAllocation, context);
        if (script == null) {
            inAllocation.destroy();
            outAllocation.destroy();
            return null;
        }

        outAllocation.copyTo(bitmap);
        script.destroy();
        inAllocation.destroy();
        outAllocation.destroy();

        return bitmap;
    }

    public Bitmap applayFilter(Filter filter, Bitmap bitmap, Context context, boolean appendHistory) {
        Bitmap bitmapOut = null;
        RenderScript rs;
        // RenderScript.create can throw RSRuntimeException. The finally below releases both
        // engines before the catch runs, so the fallback starts with nothing left open.
        try {
            rs = RenderScript.create(context);

            // create GPUImage for GL effects
            GPUImage gpuImage = new GPUImage(context);

            try {
                bitmapOut = applyFilter(filter, bitmap, gpuImage, rs, context);
            } finally {
                gpuImage.deleteImage();
                rs.destroy();
            }

        } catch (RSRuntimeException e) {
            BaseAction.logRsException(context, e);
            e.printStackTrace();

            GPUImage gpuImage = new GPUImage(context);
            gpuImage.setImage(bitmap);

            // appendHistory is passed on only along this GL-only route.
            new com.torvirex.Camly.ui.edit.view.filter.applay.FilterApplayer().applayFilter(filter, gpuImage, context, appendHistory);

            bitmapOut = gpuImage.getBitmapWithFilterApplied();

            gpuImage.deleteImage();

        }
        return bitmapOut;
    }

    public Bitmap applyFilter(Filter filter, Bitmap bitmap, GPUImage gpuImage, RenderScript rs, Context context) {
        if (filter != null && filter.getEffects() != null && filter.getEffects().size() > 0) {

            // In preset mode the first applyEffect may recycle its input, so working on a copy
            // keeps the caller's bitmap alive; otherwise the caller's bitmap can be changed in
            // place or recycled.
            Bitmap bitmapOut = isPresetFilters ? bitmap.copy(Bitmap.Config.ARGB_8888, true) : bitmap;

            for (Effect effect : filter.getEffects()) {
                if (effect == null)
                    continue;

                bitmapOut = applyEffect(effect, bitmapOut, gpuImage, rs, context, bitmapOrigGlobal == null ? bitmap : bitmapOrigGlobal);
            }

            return bitmapOut;
        }
        return bitmap;
    }

    /**
     * Recycles the old bitmap only when a different, live new bitmap exists and the old one is
     * itself live, so an in-place result or a failed step keeps the image.
     */
    protected void recycleIfNew(Bitmap oldBitmap, Bitmap newBitmap) {
        if (oldBitmap == newBitmap) {
            return;
        }
        if (newBitmap == null) {
            return;
        }
        if (newBitmap.isRecycled()) {
            return;
        }
        if (oldBitmap == null) {
            return;
        }
        if (oldBitmap.isRecycled()) {
            return;
        }
        oldBitmap.recycle();
    }
}
