/*
 * Replaces the apply step with a timed render of the full-size square crop through the GL surface.
 * onApply covers the view with a black overlay, sizes the surface to the bitmap with no margins,
 * and sets the image after 500 ms. After 1000 ms it runs each filter of the current group in turn,
 * gives the result to the activity and closes. After any outcome it restores the saved layout and
 * removes the overlay. The second step counts on the first having already run, since both are
 * scheduled only by delay.
 */
package com.torvirex.Camly.ui.edit.view.rotate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.view.stickers.SvgHash;
import com.nostra13.universalimageloader.core.ImageLoader;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;

public class FishEyeDistortionViewFragmentGalexyY extends FishEyeDistortionViewFragment {
    public FishEyeDistortionViewFragmentGalexyY(Context context) {
        super(context);
    }

    public FishEyeDistortionViewFragmentGalexyY(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean isImageShowOnStart() {
        return false;
    }

    public FishEyeDistortionViewFragmentGalexyY(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }



    @Override
    protected void onApplay() {
        activity.clearFingerMaskCache();

        // Black overlay hides the surface while it is resized and rendered; the 1000 ms task
        // removes it.
        final View view = new View(getContext());
        view.setBackgroundColor(Color.BLACK);
        final FrameLayout frameLayout = (FrameLayout) findViewById(R.id.size_center);
        frameLayout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // bitmapOld from the parent, i.e. the square crop, so the surface is sized to a square.
        Bitmap bitmap = getBitmapOld();
        FrameLayout.LayoutParams parsms = (FrameLayout.LayoutParams) glSurfaceView.getLayoutParams();
        // The surface's layout values are captured before they are changed, so the delayed task
        // can put them back exactly.
        final int width = parsms.width;
        final int height = parsms.height;
        final int topMargin = parsms.topMargin;
        final int bottomMargin = parsms.bottomMargin;
        final int rightMargin = parsms.rightMargin;
        final int leftMargin = parsms.leftMargin;

        int widthNew = bitmap.getWidth();
        int heightNew = bitmap.getHeight();

        // The surface takes the bitmap's own pixel size with zero margins, e.g. a 3000x3000 crop
        // gives a 3000x3000 surface.
        parsms.width = widthNew;
        parsms.height = heightNew;
        parsms.topMargin = 0;
        parsms.bottomMargin = 0;
        parsms.rightMargin = 0;
        parsms.leftMargin = 0;
        glSurfaceView.requestLayout();
        glSurfaceView.getParent().requestLayout();

        // Held false for the whole apply; only the error branches below set it back to true.
        isClickable = false;
        // Set the image only after a delay, giving the layout request above time to take effect.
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
                GPUImageFilter filterOld = gpuImage.getFilter();
                try {
                    // Assumes show set a GPUImageFilterGroup; any other filter type fails the
                    // cast, lands in the Throwable branch and closes without a result.
                    GPUImageFilterGroup filterG = (GPUImageFilterGroup) gpuImage.getFilter();
                    Bitmap bitmap = getBitmapOld();

                    // Each filter runs on its own and its output feeds the next: first the
                    // adjuster's distortion, then the hard-light mask blend.
                    for (GPUImageFilter filter : filterG.getFilters()) {
                        gpuImage.setImage(bitmap);
                        gpuImage.setFilter(filter);
                        bitmap = gpuImage.getBitmapWithFilterApplied();
                    }

                    activity.setBitmap(bitmap);
                    close();

                } catch (OutOfMemoryError e) {
                    isClickable = true;
                    gpuImage.setFilter(filterOld);
                    ImageLoader.getInstance().clearMemoryCache();
                    SvgHash.getInstance().getMap().clear();
                    System.gc();

                } catch (Throwable e) {
                    isClickable = true;
                    e.printStackTrace();
                    close();
                }

                // Runs on every outcome. Size and margins are restored here.
                FrameLayout.LayoutParams parsms = (FrameLayout.LayoutParams) glSurfaceView.getLayoutParams();
                parsms.width = width;
                parsms.height = height;
                parsms.topMargin = topMargin;
                parsms.bottomMargin = bottomMargin;
                parsms.rightMargin = rightMargin;
                parsms.leftMargin = leftMargin;
                glSurfaceView.requestLayout();
                glSurfaceView.getParent().requestLayout();
                // Removed only after the layout has been restored, so the resize is never visible.
                frameLayout.removeView(view);

            }
        }, 1000);

    }
}
