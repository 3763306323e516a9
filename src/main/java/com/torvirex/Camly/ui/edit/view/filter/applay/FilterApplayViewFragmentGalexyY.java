/*
 * Overrides the apply step of FilterApplayViewFragment so the current filter group is baked into
 * the activity's bitmap one filter at a time. Share packs and try packs go to the shop notify
 * controller and are not rendered. For any other pack, a black cover is laid over the preview and
 * the GL surface is enlarged to the bitmap's pixel size with zero margins. One second later a
 * Handler runnable renders the filters in sequence, blends the original back over the result by
 * the alpha progress, stores the result and closes the panel. Whether rendering succeeds or fails,
 * the saved layout is then restored and the cover removed.
 */
package com.torvirex.Camly.ui.edit.view.filter.applay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torvirex.Camly.storage.model.FilterPack;
import com.torvirex.Camly.ui.edit.view.design.stickers.SvgHash;
import com.nostra13.universalimageloader.core.ImageLoader;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;

public class FilterApplayViewFragmentGalexyY extends FilterApplayViewFragment
{
    public FilterApplayViewFragmentGalexyY(final Context context) {
        super(context);
    }
    
    public FilterApplayViewFragmentGalexyY(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
    
    public FilterApplayViewFragmentGalexyY(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    
    @Override
    protected void onApplay() {
        // lastFilter is dereferenced at once, so it must be set before apply runs; its pack picks
        // one of the three branches.
        final FilterPack filterPack = this.lastFilter.filterPack;
        // A share pack is never rendered: it goes to shareInstagram, the activity's hideWater is
        // called, and the method returns.
        if (filterPack.isForShare()) {
            this.shopNotifyController.shareInstagram(filterPack);
            this.activity.hideWater();
            return;
        }
        // A try pack also skips rendering and is passed to buyPack together with its system name
        // and the apply view.
        if (filterPack.isTryPack()) {
            this.shopNotifyController.buyPack(filterPack, filterPack.getSystemName(), this.applayView);
            this.activity.hideWater();
            return;
        }
        // The black view fills size_center and hides the preview while the surface is resized;
        // subPanelView is then raised within its own parent.
        final View black = new View(this.getContext());
        black.setBackgroundColor(Color.BLACK);
        final FrameLayout frameLayout = (FrameLayout)this.findViewById(com.torvirex.Camly.R.id.size_center);
        frameLayout.addView(black, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.subPanelView.bringToFront();
        // Clicks stay disabled while the delayed task runs; only the two failure branches set the
        // flag back to true, and the success path calls close instead.
        this.isClickable = false;
        final Bitmap bitmap = this.activity.getBitmap();
        // Resize the GL surface to the full bitmap size so the filters render at full resolution
        final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)this.glSurfaceView.getLayoutParams();
        // The current size and margins are copied into final locals so the delayed runnable can
        // put them back afterwards.
        final int width = layoutParams.width;
        final int height = layoutParams.height;
        final int topMargin = layoutParams.topMargin;
        final int bottomMargin = layoutParams.bottomMargin;
        final int rightMargin = layoutParams.rightMargin;
        final int leftMargin = layoutParams.leftMargin;
        // The loop below replaces the filter with single filters, so the group filter is saved
        // here and restored by both catch branches.
        final GPUImageFilter groupFilter = this.gpuImage.getFilter();
        layoutParams.width = bitmap.getWidth();
        layoutParams.height = bitmap.getHeight();
        // Margins are cleared here and restored later together with width and height.
        layoutParams.topMargin = 0;
        layoutParams.bottomMargin = 0;
        layoutParams.rightMargin = 0;
        layoutParams.leftMargin = 0;
        // Both the surface and its parent request a new layout; the one-second delay on the posted
        // runnable leaves time for that pass before rendering starts.
        this.glSurfaceView.requestLayout();
        this.glSurfaceView.getParent().requestLayout();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Apply each filter of the group one after another
                    final GPUImageFilterGroup gpuImageFilterGroup = (GPUImageFilterGroup)FilterApplayViewFragmentGalexyY.this.gpuImage.getFilter();
                    Bitmap bitmap = FilterApplayViewFragmentGalexyY.this.activity.getBitmap();
                    // Each pass feeds the previous output back in as the image, so with filters A
                    // then B the result is B applied to A's output. With an empty group, bitmap
                    // stays the activity's own bitmap object.
                    for  (final GPUImageFilter gpuImageFilter : gpuImageFilterGroup.getFilters()) {
                        FilterApplayViewFragmentGalexyY.this.gpuImage.setImage(bitmap);
                        FilterApplayViewFragmentGalexyY.this.gpuImage.setFilter(gpuImageFilter);
                        bitmap = FilterApplayViewFragmentGalexyY.this.gpuImage.getBitmapWithFilterApplied();
                    }
                    // The unfiltered bitmap is drawn over the filtered one using the alpha from
                    // getAlphaProgress. For example, 255 covers the filtered pixels completely and
                    // 0 leaves them untouched. The check skips blending when there is no original
                    // or it has been recycled.
                    final Bitmap original = FilterApplayViewFragmentGalexyY.this.activity.getBitmap();
                    if (original != null && !original.isRecycled()) {
                        // An identity matrix draws the original at the origin without scaling.
                        final Matrix matrix = new Matrix();
                        final Paint paint = new Paint();
                        paint.setAlpha(FilterApplayViewFragmentGalexyY.this.getAlphaProgress());
                        new Canvas(bitmap).drawBitmap(original, matrix, paint);
                    }
                    // The blended bitmap replaces the activity's bitmap, and only after that does
                    // close end the panel.
                    FilterApplayViewFragmentGalexyY.this.activity.setBitmap(bitmap);
                    FilterApplayViewFragmentGalexyY.this.close();
                }
                catch (OutOfMemoryError outOfMemoryError) {
                    Log.e("FilterApplay", "Failed to apply filters", outOfMemoryError);
                    FilterApplayViewFragmentGalexyY.this.gpuImage.setFilter(groupFilter);
                    FilterApplayViewFragmentGalexyY.this.isClickable = true;
                    ImageLoader.getInstance().clearMemoryCache();
                    SvgHash.getInstance().getMap().clear();
                    System.gc();
                }
                catch (Throwable t) {
                    Log.e("FilterApplay", "Failed to apply filters", t);
                    FilterApplayViewFragmentGalexyY.this.gpuImage.setFilter(groupFilter);
                    FilterApplayViewFragmentGalexyY.this.isClickable = true;
                    ImageLoader.getInstance().clearMemoryCache();
                    SvgHash.getInstance().getMap().clear();
                    System.gc();
                }
                // Runs after success and after both failure paths, restoring the saved size and
                // margins and removing the black cover.
                final ViewGroup.LayoutParams layoutParams = FilterApplayViewFragmentGalexyY.this.glSurfaceView.getLayoutParams();
                layoutParams.width = width;
                layoutParams.height = height;
                ((ViewGroup.MarginLayoutParams)layoutParams).topMargin = topMargin;
                ((ViewGroup.MarginLayoutParams)layoutParams).bottomMargin = bottomMargin;
                ((ViewGroup.MarginLayoutParams)layoutParams).rightMargin = rightMargin;
                ((ViewGroup.MarginLayoutParams)layoutParams).leftMargin = leftMargin;
                FilterApplayViewFragmentGalexyY.this.glSurfaceView.requestLayout();
                FilterApplayViewFragmentGalexyY.this.glSurfaceView.getParent().requestLayout();
                // The cover is removed last, so the preview is uncovered only after the original
                // layout has been put back.
                frameLayout.removeView(black);
            }
        }, 1000L);
    }
}
