/*
 * Runs a Filter over a copy of the incoming bitmap through FilterApplyer and, when a mask image is
 * set, keeps the effect only where the mask is opaque and shows the original bitmap elsewhere.
 * setMask writes the mask to a file. apply reloads it from maskUrl whenever the in-memory copy is
 * missing or recycled, so the action can be applied again after a restore.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.text.TextUtils;

import com.torvirex.Camly.storage.model.Effect;
import com.torvirex.Camly.storage.model.Filter;
import com.torvirex.Camly.ui.edit.actions_history.actions.applyer.CountFilterWeight;
import com.torvirex.Camly.ui.edit.actions_history.actions.applyer.FilterApplyer;
import com.torvirex.Camly.utils.BitmapUtils;
import com.torvirex.Camly.utils.Utils;

import java.io.IOException;

public class AdjustAction extends BaseAction {

    /**
     * Transient, so a restored instance needs setContext before apply or setMask use it.
     */
    private transient Context context;
    private String maskUrl;

    private Filter filter;

    public AdjustAction(){}

    public AdjustAction(Filter filter, Context context) {
        this.filter = filter;
        this.context = context;
    }

    public AdjustAction(String filterName, double filterValue, Context context) {
        this.filter = createFilter(filterName, filterValue);
        this.context = context;
    }

    /**
     * Wraps one Effect of the given type and value into a single-effect Filter named after that
     * type.
     */
    private static Filter createFilter(String effectName, double value) {
        Effect effect = new Effect();
        effect.setType(effectName);
        effect.setValue(value);

        Filter filter = new Filter();
        filter.setName(effectName);
        filter.getEffects().add(effect);

        return filter;
    }

    private transient Bitmap mask;

    @Override
    protected Bitmap applyWithOOM(Bitmap bitmap) throws OutOfMemoryError {
        // A mutable copy leaves the caller's bitmap untouched, and the mask step later draws from
        // that untouched bitmap.
        Bitmap bmOut = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (bmOut == null || bmOut.isRecycled())
            throw new OutOfMemoryError("Bitmap copy not created.");

        FilterApplyer filterApplyer = new FilterApplyer();

        Bitmap result = filterApplyer.applayFilter(filter, bmOut, context, false);

        recycleIfNew(bmOut, result);

        if (!TextUtils.isEmpty(maskUrl)) {
            if (mask == null || mask.isRecycled()) {
                // The stripped path is written back to maskUrl, so the prefix is removed only
                // once.
                maskUrl = maskUrl.replaceAll("file://", "");
                mask = BitmapUtils.loadImageMaxSize(maskUrl);
            }

            Paint paint = new Paint();
            paint.setDither(true);
            paint.setFilterBitmap(true);
            paint.setShader(null);
            paint.setXfermode(null);
            paint.setAlpha(0xff);
            // DST_IN keeps filtered pixels in proportion to the mask's alpha, with the mask
            // stretched to the result's size.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            Rect rectMask1 = new Rect(0, 0, mask.getWidth(), mask.getHeight());
            Rect rectMask2 = new Rect(0, 0, result.getWidth(), result.getHeight());
            Canvas canvasMask = new Canvas(result);
            canvasMask.drawBitmap(mask, rectMask1, rectMask2, paint);

            Rect rectBmOut1 = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            Rect rectBmOut2 = new Rect(0, 0, result.getWidth(), result.getHeight());
            // DST_OVER then draws the original bitmap under what remains, filling the masked-out
            // areas.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
            canvasMask.drawBitmap(bitmap, rectBmOut1, rectBmOut2, paint);

            // Recycling here makes the next apply reload the mask from maskUrl.
            mask.recycle();
        }

        return result;
    }

    public Filter getFilter() {
        return filter;
    }

    public Bitmap getMask() {
        return mask;
    }

    public String getMaskUrl() {
        return maskUrl;
    }

    @Override
    public int getProgressWeight() {
        return CountFilterWeight.getFilterWeight(filter);
    }

    @Override
    public void removeFiles() {
        super.removeFiles();
        Utils.removeFileFromUndo(maskUrl);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setMask(Bitmap mask) throws IOException {
        if (mask == null || mask.isRecycled())
            return;

        this.mask = mask;

        // The mask is saved to a file and maskUrl points at it, so removeFiles can delete that
        // file later.
        maskUrl = Utils.saveBitmapForUndo(mask, context);
    }

    public void setMaskUrl(String maskUrl) {
        this.maskUrl = maskUrl;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + filter.getName();
    }
}
