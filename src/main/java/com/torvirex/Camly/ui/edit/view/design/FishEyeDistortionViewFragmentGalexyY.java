/*
 * Replaces the parent's apply step with a delayed, step-by-step render. It covers the preview with
 * a black view, sizes the GL surface to the cropped bitmap's pixel size with zero margins, loads
 * that bitmap after 500 ms and, after 1000 ms, renders each filter of the group in turn, feeding
 * each result into the next. The final bitmap goes to the activity and the view closes; the saved
 * layout values are then restored and the cover removed whatever the outcome. Both runnables post
 * to a Handler on the looper of the thread that calls onApplay.
 */
package com.torvirex.Camly.ui.edit.view.design;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.view.design.stickers.SvgHash;
import com.nostra13.universalimageloader.core.ImageLoader;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;

/**
 * Fish eye distortion for galaxy Y
 * shows the crop bitmap at full size, sets it after 500 milliseconds
 * and applies the filters one by one after 1000 milliseconds
 */
public class FishEyeDistortionViewFragmentGalexyY extends FishEyeDistortionViewFragment{
    public FishEyeDistortionViewFragmentGalexyY(Context context) {super(context);}
    public FishEyeDistortionViewFragmentGalexyY(Context context, AttributeSet attrs) {super(context, attrs);}
    public FishEyeDistortionViewFragmentGalexyY(Context context, AttributeSet attrs, int defStyle) {super(context, attrs, defStyle);}
    @Override
    protected boolean isImageShowOnStart() {
        return false;
    }

    @Override
    protected void onApplay() {
        activity.clearFingerMaskCache();

        // Black full-size cover hides the surface while it is resized and rendered.
        final View black = new View(getContext());
        black.setBackgroundColor(Color.BLACK);
        final FrameLayout containerView = (FrameLayout)findViewById(R.id.size_center);
        containerView.addView(black, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        Bitmap bitmapOld = getBitmapOld();
        // Size and margins are saved into finals so the later runnable can put the layout back.
        FrameLayout.LayoutParams l = (FrameLayout.LayoutParams)glSurfaceView.getLayoutParams();
        final int oldWidth = l.width;
        final int oldHeight = l.height;
        final int oldTopMargin = l.topMargin;
        final int oldBottomMargin = l.bottomMargin;
        final int oldRightMargin = l.rightMargin;
        final int oldLeftMargin = l.leftMargin;
        // The surface is set to the square bitmap's exact pixel size.
        int newWidth = bitmapOld.getWidth();
        int newHeight = bitmapOld.getHeight();
        l.width = newWidth;
        l.height = newHeight;
        l.topMargin = 0;
        l.bottomMargin = 0;
        l.rightMargin = 0;
        l.leftMargin = 0;

        glSurfaceView.requestLayout();
        glSurfaceView.getParent().requestLayout();
        // Clicks stay off until the work below finishes or fails.
        isClickable = false;

        // Runs after the layout requests above have been posted, loading the square bitmap into
        // the renderer.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                gpuImage.setImage(getBitmapOld());
            }
        }, 500);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isClickable = false;
                final GPUImageFilter oldFilter = gpuImage.getFilter();
                try {
                    // The cast relies on show having set a filter group.
                    GPUImageFilterGroup list = (GPUImageFilterGroup) gpuImage.getFilter();
                    Bitmap lastBitmap = getBitmapOld();
                    // Chains filters one at a time: with [adjuster, mask blend], the square is
                    // rendered with the adjuster, and that output is the input rendered with the
                    // blend.
                    for (GPUImageFilter filter : list.getFilters()) {
                        gpuImage.setImage(lastBitmap);
                        gpuImage.setFilter(filter);
                        lastBitmap = gpuImage.getBitmapWithFilterApplied();
                    }

                    activity.setBitmap(lastBitmap);
                    close();

                } catch (OutOfMemoryError x) {
                    // On memory failure the group filter comes back, clicks are re-enabled and
                    // caches are cleared; the view stays open so the user can try again.
                    gpuImage.setFilter(oldFilter);
                    isClickable = true;
                    ImageLoader.getInstance().clearMemoryCache();
                    SvgHash.getInstance().getMap().clear();
                    System.gc();
                } catch (Throwable x) {
                    // Any other failure closes the view without setting a new bitmap.
                    isClickable = true;
                    x.printStackTrace();
                    close();
                }

                // Reached after each branch above, so the original size and margins are always put
                // back.
                ViewGroup.MarginLayoutParams l = (ViewGroup.MarginLayoutParams) glSurfaceView.getLayoutParams();
                l.width = oldWidth;
                l.height = oldHeight;
                l.topMargin = oldTopMargin;
                l.bottomMargin = oldBottomMargin;
                l.rightMargin = oldRightMargin;
                l.leftMargin = oldLeftMargin;
                glSurfaceView.requestLayout();
                glSurfaceView.getParent().requestLayout();
                containerView.removeView(black);
            }
        }, 1000);
    }
}
