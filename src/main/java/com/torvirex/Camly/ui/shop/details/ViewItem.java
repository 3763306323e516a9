/*
 * Shows one before/after image pair for a shop detail page: the layout is inflated into this
 * frame, both images are loaded asynchronously through the shared ImageLoader, and the before
 * image stays hidden until showOriginal makes it visible. The cleanup methods release or blank the
 * two image views. Most public methods catch and print any Throwable instead of propagating it.
 */
package com.torvirex.Camly.ui.shop.details;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torvirex.Camly.R;
import com.torvirex.Camly.service.model.FilterPacks;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.view.ImageViewAwareCenter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ViewItem extends FrameLayout{

    private ImageView imageAfter;
    private ImageView imageBefore;

    public ViewItem(Context context) {
        super(context);
        init();
    }

    public ViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ViewItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Called from every constructor; if inflation or lookup fails, the exception is only printed
     * and the two image fields can stay null.
     */
    private void init() {
        try {

            LayoutInflater.from(getContext()).inflate(R.layout.view_shop_details_item, this);

            imageAfter = (ImageView) findViewById(R.id.imageAfter);
            imageBefore = (ImageView) findViewById(R.id.imageBefore);

            // The before image starts hidden so that only the after image shows until showOriginal
            // is called.
            imageBefore.setVisibility(View.GONE);

        }catch (Throwable tr){
            tr.printStackTrace();
        }
    }

    /**
     * Shared by both loads: nothing is kept in the memory cache, downloads are cached on disk,
     * EXIF orientation is applied, and a transparent drawable replaces the old picture while
     * loading; the extra string is passed to the downloader unchanged.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(false)
            .cacheOnDisk(true)
            .extraForDownloader("initialLoadCollage")
            .considerExifParams(true)
            .showImageOnLoading(new ColorDrawable(Color.TRANSPARENT))
            .build();

    public void setImagePair(FilterPacks.ImagePair imagePair){
        try {

            // Both targets are squares sized to the display's longer side, e.g. a 1080x1920 screen
            // gives 1920x1920 for each image, so the requested size is the same in either
            // orientation.
            Rect s = Utils.getDisplaySize(getContext());
            int max = Math.max(s.width(), s.height());
            ImageViewAwareCenter aware = new ImageViewAwareCenter(imageAfter, max, max);
            ImageViewAwareCenter aware2 = new ImageViewAwareCenter(imageBefore, max, max);

            // The two requests run independently, so either image may appear first; a null
            // imagePair throws here and is only printed.
            ImageLoader.getInstance().displayImage(imagePair.getAfter(), aware, options);
            ImageLoader.getInstance().displayImage(imagePair.getBefore(), aware2, options);

        }catch (Throwable tr){
            tr.printStackTrace();
        }
    }


    public void recycleImages(){
        try {

            Utils.resycleView(imageAfter);
            Utils.resycleView(imageBefore);

        }catch (Throwable tr){
            tr.printStackTrace();
        }
    }

    public void removeLinks(){
        try {

            // Setting transparent drawables drops the views' references to the loaded images
            // without passing them through Utils.resycleView.
            imageAfter.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
            imageBefore.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));

        }catch (Throwable tr){
            tr.printStackTrace();
        }
    }


    /**
     * Only the after view goes through Utils.resycleView; the before view is blanked the same way
     * as in removeLinks.
     */
    public void clearBackgroungImage(){
        try {
            Utils.resycleView(imageAfter);
            imageBefore.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
        }catch (Throwable tr){
            tr.printStackTrace();
        }
    }

    /**
     * Shows the before image while a finger is down and hides it on release, cancel or an outside
     * touch; returning true for every event keeps the rest of the gesture coming to this listener
     * after ACTION_DOWN.
     */
    private OnTouchListener viewTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                showOriginal();
            }
            if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE)
            {
                hideOriginal();
            }



        return true;
        }
    };


    public void showOriginal(){
        imageBefore.setVisibility(View.VISIBLE);
    }

    public void hideOriginal(){
        imageBefore.setVisibility(View.GONE);
    }

    public ImageView getImageAfter() {
        return imageAfter;
    }
}
