/*
 * Crops each bitmap handed in to a centered square before passing it to the parent distortion
 * view, and remembers the uncropped size so the saved adjust action gets the full image bounds.
 * show sets the percent scroller to count from zero with 10 items at 0.8, lets the parent set up,
 * then replaces the GPU filter with a group of the adjuster's filter followed by a hard-light
 * blend against the fish eye mask drawable. The cropped bitmap is held in bitmapOld and recycled
 * when replaced or on cancel, unless the activity still holds it as its bitmap.
 */
package com.torvirex.Camly.ui.edit.view.design;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.Action;
import com.torvirex.Camly.ui.edit.actions_history.actions.FishEyeAction;
import com.torvirex.Camly.ui.edit.view.design.stickers.SvgHash;
import com.torvirex.Camly.utils.view.PercentScroller;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageHardLightBlendFilter;

/**
 * Fish eye distortion
 * crop bitmap to square
 * @see FishEyeDistortionViewFragment#cropBitmap
 */
public class FishEyeDistortionViewFragment extends DistortionViewFragment
        implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, PercentScroller.Listener {
    public FishEyeDistortionViewFragment(Context context) {super(context);}
    public FishEyeDistortionViewFragment(Context context, AttributeSet attrs) {super(context, attrs);}
    public FishEyeDistortionViewFragment(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Square bitmap currently shown; the subclass reads it through the getter when applying.
     */
    private Bitmap bitmapOld = null;
    public Bitmap getBitmapOld() {
        return bitmapOld;
    }
    /**
     * Size of the last non-recycled bitmap given to cropBitmap, taken before cropping.
     */
    private int oldBitmapWidth;
    private int oldBitmapHeight;

    private Bitmap cropBitmap(Bitmap bitmap) {
        if (bitmap!=null && !bitmap.isRecycled()) {
            oldBitmapWidth = bitmap.getWidth();
            oldBitmapHeight = bitmap.getHeight();
        }
        try {
            // Cuts the centered square on the shorter side: 400x300 gives x = 200 - 150 = 50 and a
            // 300x300 square from (50, 0); 300x400 gives y = 50 instead.
            return (bitmap.getWidth() >= bitmap.getHeight()) ? Bitmap.createBitmap(bitmap,
                    bitmap.getWidth()/2 - bitmap.getHeight()/2,
                    0, bitmap.getHeight(), bitmap.getHeight()) : Bitmap.createBitmap(bitmap, 0,
                    bitmap.getHeight()/2 - bitmap.getWidth()/2, bitmap.getWidth(), bitmap.getWidth());

        } catch (Throwable x) {
            // On any failure the image caches are cleared and the uncropped input is returned, so
            // bitmapOld can then be the caller's own bitmap.
            x.printStackTrace();
            ImageLoader.getInstance().clearMemoryCache();
            SvgHash.getInstance().getMap().clear();
            System.gc();
            return bitmap;
        }
    }


    /**
     * Crops the incoming bitmap to a square and shows it,
     * recycling the previous cropped bitmap unless the activity still uses it.
     */
    @Override
    public void setBitmap(Bitmap bitmap) {
        // The same bitmap again is passed straight through, with no second crop and no recycle of
        // the bitmap being shown.
        if (bitmapOld==bitmap) {
            super.setBitmap(bitmap);
            return;
        }

        // Recycles only when the activity is not using this bitmap as its current one.
        if (bitmapOld!=null && activity!=null && bitmapOld!=activity.getBitmap())
            bitmapOld.recycle();

        bitmapOld = cropBitmap(bitmap);
        super.setBitmap(bitmapOld);
    }

    @Override
    protected boolean isImageShowOnStart() {
        return false;
    }

    /**
     * Sets up the adjuster filter together with the fish eye mask blend filter.
     */
    @Override
    public void show(final EditActivity activity, Adjuster adj, String result) {
        percentScroller.setFromZero(true);
        percentScroller.setPercent(0.8);
        percentScroller.setCountItems(10);
        super.show(activity, adj, result);

        // Order sets render order: the adjuster's filter runs first, then the mask is blended over
        // its output.
        ArrayList list = new ArrayList<>();
        list.add(adj.getFilter());
        try {
            GPUImageHardLightBlendFilter filterLast = new GPUImageHardLightBlendFilter();
            filterLast.setBitmap(((BitmapDrawable)getContext().getResources().getDrawable(R.drawable.fisheye_mask)).getBitmap());
            list.add(filterLast);
        } catch (Throwable x) {
            // Without the mask the group holds only the adjuster's filter.
            x.printStackTrace();
            ImageLoader.getInstance().clearMemoryCache();
            SvgHash.getInstance().getMap().clear();
        }

        gpuImage.setFilter(new GPUImageFilterGroup(list));
        // Matches the 0.8 the scroller was set to above.
        adj.adjust(0.8);
        gpuImage.requestRender();
    }

    @Override
    protected void onApplayOld() {
        super.onApplayOld();
    }


    @Override
    protected Action getAdjustAction() {
        // The rect uses the pre-crop size, so the action is built for the whole image, not the
        // square.
        return new FishEyeAction(percentScroller.getPercent(), getContext(), new RectF(0, 0, oldBitmapWidth, oldBitmapHeight));
    }


    /**
     * Cancel: recycles the cropped bitmap unless the activity still uses it
     */
    @Override
    protected void onCancel() {
        super.onCancel();
        // Same rule as in setBitmap: the activity's current bitmap is left alive.
        if (bitmapOld!=null && activity!=null && bitmapOld!=activity.getBitmap())
            bitmapOld.recycle();
    }

    @Override
    protected void onResultSeted() {
        super.onResultSeted();
    }
}
