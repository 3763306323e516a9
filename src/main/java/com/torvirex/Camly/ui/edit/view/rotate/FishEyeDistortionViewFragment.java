/*
 * Shows a fish-eye preview of a centred square crop of the incoming bitmap. setBitmap crops each
 * new bitmap through cropBitmap, which also records the uncropped size that getAdjustAction later
 * hands to FishEyeAction. show sets up the slider and then chains the adjuster's filter with a
 * hard-light blend against a mask drawable in one filter group. The cropped bitmap is kept in
 * bitmapOld and is recycled when it is replaced or the edit is cancelled, unless it is the
 * activity's own bitmap.
 */
package com.torvirex.Camly.ui.edit.view.rotate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.Action;
import com.torvirex.Camly.ui.edit.actions_history.actions.FishEyeAction;
import com.torvirex.Camly.ui.edit.view.stickers.SvgHash;
import com.torvirex.Camly.utils.view.PercentScroller;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageHardLightBlendFilter;

public class FishEyeDistortionViewFragment extends DistortionViewFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, PercentScroller.Listener {


    /**
     * Uncropped source size, recorded by cropBitmap before it crops, so the action describes the
     * full image rather than the square preview.
     */
    private int oldBitmapWidth;
    private int oldBitmapHeight;
    /**
     * Square crop currently handed to the parent view; it is also what getBitmapOld exposes to
     * subclasses.
     */
    private Bitmap bitmapOld = null;


    @Override
    protected boolean isImageShowOnStart() {
        return false;
    }

    @Override
    protected void onApplayOld() {
        super.onApplayOld();
    }

    @Override
    protected void onResultSeted() {
        super.onResultSeted();
    }

    @Override
    protected Action getAdjustAction() {
        // Pairs the slider percent with a rect of the pre-crop size, e.g. a 4000x3000 source gives
        // RectF(0, 0, 4000, 3000) although the preview is 3000x3000.
        FishEyeAction action = new FishEyeAction(percentScroller.getPercent(), getContext(), new RectF(0, 0, oldBitmapWidth, oldBitmapHeight));
        return action;
    }

    /**
     * Returns a centred square whose side is the shorter edge, or the input itself if cropping
     * throws; a null input also ends in the catch and comes back as null.
     */
    private Bitmap cropBitmap(Bitmap srcBmp) {
        if (srcBmp != null && !srcBmp.isRecycled()) {
            oldBitmapWidth = srcBmp.getWidth();
            oldBitmapHeight = srcBmp.getHeight();
        }

        Bitmap dstBmp = null;
        boolean memoryException = false;
        try {
            // Landscape or square: keep full height and offset x, e.g. 4000x3000 gives x = 2000 -
            // 1500 = 500 and a 3000x3000 region.
            if (srcBmp.getWidth() >= srcBmp.getHeight()) {

                dstBmp = Bitmap.createBitmap(
                        srcBmp,
                        srcBmp.getWidth() / 2 - srcBmp.getHeight() / 2,
                        0,
                        srcBmp.getHeight(),
                        srcBmp.getHeight()
                );

            } else {

                dstBmp = Bitmap.createBitmap(
                        srcBmp,
                        0,
                        srcBmp.getHeight() / 2 - srcBmp.getWidth() / 2,
                        srcBmp.getWidth(),
                        srcBmp.getWidth()
                );
            }

            // Reached only when createBitmap succeeded, so a failure leaves srcBmp as the
            // uncropped input.
            srcBmp = dstBmp;

        } catch (Throwable e) {
            e.printStackTrace();
            memoryException = true;
        } finally {
            // On failure, drop any partial result and empty the image and SVG caches to free
            // memory for what follows.
            if (memoryException) {
                if (dstBmp != null && !dstBmp.isRecycled() && srcBmp != dstBmp) {
                    dstBmp.recycle();
                }
                ImageLoader.getInstance().clearMemoryCache();
                SvgHash.getInstance().getMap().clear();
                System.gc();
            }
        }

        return srcBmp;
    }

    public FishEyeDistortionViewFragment(Context context) {
        super(context);
    }

    public FishEyeDistortionViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FishEyeDistortionViewFragment(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Bitmap getBitmapOld() {
        return bitmapOld;
    }

    @Override
    protected void onCancel() {
        super.onCancel();
        // The recycle is skipped when bitmapOld is the activity's bitmap, which happens when
        // cropBitmap returned its input uncropped.
        if (bitmapOld != null && activity != null && bitmapOld != activity.getBitmap()) {
            bitmapOld.recycle();
        }
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        // Passing the already-cropped bitmap back only re-displays it; cropping again would
        // recycle the bitmap being shown.
        if (bitmapOld == bitmap) {
            super.setBitmap(bitmap);
        } else {
            if (bitmapOld != null && activity != null && bitmapOld != activity.getBitmap()) {
                bitmapOld.recycle();
            }
            bitmapOld = cropBitmap(bitmap);
            super.setBitmap(bitmapOld);
        }
    }

    @Override
    public void show(final EditActivity activity2, Adjuster adjuster) {
        // One default drives both the slider and the initial adjust call below, so the first
        // render matches the slider position.
        final double defPercent = 0.8;

        percentScroller.setFromZero(true);
        percentScroller.setPercent(defPercent);
        percentScroller.setCountItems(10);

        // The filter group set below comes after super.show, so it is the filter in effect once
        // show returns.
        super.show(activity2, adjuster);

        List<GPUImageFilter> filters = new ArrayList<GPUImageFilter>();
        filters.add(adjuster.getFilter());

        try {
            // If the mask cannot be loaded the group holds only the adjuster's filter, and the
            // preview runs without the blend.
            GPUImageHardLightBlendFilter filter = new GPUImageHardLightBlendFilter();
            Drawable drawable = getContext().getResources().getDrawable(R.drawable.fisheye_mask);
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            filter.setBitmap(bitmap);
            filters.add(filter);
        } catch (Throwable e) {
            e.printStackTrace();
            ImageLoader.getInstance().clearMemoryCache();
            SvgHash.getInstance().getMap().clear();
        }

        // Group order is adjuster filter first, then the blend with the mask.
        gpuImage.setFilter(new GPUImageFilterGroup(filters));

        adjuster.adjust(defPercent);

        gpuImage.requestRender();
    }

}
