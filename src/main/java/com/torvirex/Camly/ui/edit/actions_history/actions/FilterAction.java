/*
 * Applies a stored Filter to a bitmap as one edit step and can fade the result against the
 * unfiltered image. applyWithOOM copies the input, runs FilterApplyer on the copy, and, when alpha
 * is not 1, paints the original over the filtered result at partial opacity. A null or recycled
 * intermediate bitmap is reported as OutOfMemoryError.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.torvirex.Camly.storage.model.Filter;
import com.torvirex.Camly.ui.edit.actions_history.actions.applyer.CountFilterWeight;
import com.torvirex.Camly.ui.edit.actions_history.actions.applyer.FilterApplyer;

public class FilterAction extends BaseAction {

    private Filter filter;

    private float alpha;
    /**
     * Transient, so it is not part of the serialized action; setContext must be called on a
     * restored action before it is applied.
     */
    private transient Context context;

    public FilterAction() {
    }

    public FilterAction(Filter filter, float intensity, Context context) {
        this.filter = filter;
        this.alpha = intensity;
        this.context = context;
    }

    @Override
    protected Bitmap applyWithOOM(Bitmap bitmap) throws OutOfMemoryError {
        Bitmap bitmapCopy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (bitmapCopy == null || bitmapCopy.isRecycled()) {
            throw new OutOfMemoryError("Can't copy bitmap.");
        }

        FilterApplyer filterApplyer = new FilterApplyer(true);
        Bitmap bitmapResult = filterApplyer.applayFilter(filter, bitmapCopy, context, true);
        recycleIfNew(bitmapCopy, bitmapResult);
        if (bitmapResult == null || bitmapResult.isRecycled()) {
            throw new OutOfMemoryError("Can't copy bitmap.");
        }

        // Blend strength: alpha 0.75 gives a paint alpha of (1 - 0.75) * 255 = 63.75, truncated to
        // 63, so the unfiltered image shows through at about a quarter opacity. Alpha 0 paints it
        // fully opaque and hides the filter.
        if (alpha != 1) {

            Paint paint = new Paint();
            paint.setAlpha((int) ((1.0 - (double) alpha) * 255.0));
            Canvas canvas = new Canvas(bitmapResult);
            canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);
            recycleIfNew(bitmap, bitmapResult);
        }

        return bitmapResult;
    }

    public Filter getFilter() {
        return filter;
    }

    @Override
    public int getProgressWeight() {
        return CountFilterWeight.getFilterWeight(filter);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + filter.toString();
    }
}
