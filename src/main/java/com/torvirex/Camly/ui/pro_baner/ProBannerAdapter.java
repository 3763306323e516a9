/*
 * Supplies ImageView pages for the banner pager over a practically endless index range. Each
 * virtual position maps onto the image list by modulo, so the pager can keep scrolling forward.
 * Views removed by destroyItem are kept in a pool and reused by the next instantiateItem. Each
 * page loads the locally cached copy of its URL from ProImagesCacher through Universal Image
 * Loader, not the network address.
 */
package com.torvirex.Camly.ui.pro_baner;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.torvirex.Camly.BaseApplication;
import com.torvirex.Camly.R;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.view.ImageViewAwareCenter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ProBannerAdapter extends PagerAdapter implements IconPagerAdapter {

    private static final String EXTRA_INITIAL_LOAD = "initialLoadCollage";

    private DisplayImageOptions displayOptions;

    private List<String> images = new ArrayList<String>();

    /**
     * Pool of detached page views waiting for reuse; allView records every view ever created.
     */
    private List<ImageView> unUsed = new ArrayList<ImageView>();

    private List<ImageView> allView = new ArrayList<ImageView>();

    private Context context;

    public ProBannerAdapter(Context context) {
        this.context = context;

        this.displayOptions = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .showImageOnLoading(new ColorDrawable(Color.WHITE))
                .extraForDownloader(EXTRA_INITIAL_LOAD)
                .build();
    }

    private ImageView getImageViewUnSued() {
        ImageView imageView;
        // Reuses the oldest pooled view; a new one is created only when the pool is empty.
        if (unUsed.size() > 0) {
            imageView = unUsed.get(0);
            unUsed.remove(0);
        } else {
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            allView.add(imageView);
        }
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ImageView imageView = (ImageView) object;
        container.removeView(imageView);
        unUsed.add(imageView);
    }

    @Override
    public int getCount() {
        // Virtual page count. With 3 images, page 1000 shows image 1000 % 3 = 1.
        return Integer.MAX_VALUE;
    }

    @Override
    public int getIconResId(int index) {
        return R.drawable.pro_pager_indicator;
    }

    /** One indicator icon per image, not per virtual page. */
    @Override
    public int getIconCount() {
        return images.size();
    }

    public List<String> getImages() {
        return images;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        // Requires a non-empty list, since an empty one makes the modulo throw
        // ArithmeticException. The activity finishes before setting the adapter when there are no
        // images.
        int realPosition = position % images.size();
        String url = this.images.get(realPosition);
        ImageView imageView = this.getImageViewUnSued();


        url = BaseApplication.getInstance().getProImagesCacher().getImageCacheUri(url);

        Rect displaySize = Utils.getDisplaySize(context);
        ImageViewAwareCenter imageViewAwareCenter = new ImageViewAwareCenter(imageView, displaySize.width(), displaySize.height());
        ImageLoader.getInstance().displayImage(url, imageViewAwareCenter, displayOptions);


        container.addView(imageView);
        return imageView;
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        // Each page's key object is its ImageView itself, as returned by instantiateItem.
        return view == obj;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }

}
