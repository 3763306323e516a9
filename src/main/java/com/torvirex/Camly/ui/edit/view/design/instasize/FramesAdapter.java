/*
 * Shows a list of FrameItem thumbnails in a RecyclerView and reports the tapped item to a
 * listener. Each holder loads the item's low-resolution URI through Universal Image Loader, with a
 * waiting placeholder, and shows a star unless the item is free. The click handler is attached on
 * every bind and checks the listener at click time. Because of that, a listener set after binding
 * still receives taps.
 */
package com.torvirex.Camly.ui.edit.view.design.instasize;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.view.design.instasize.model.FrameItem;
import com.torvirex.Camly.utils.view.WaiterDrawable;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class FramesAdapter extends RecyclerView.Adapter<FramesAdapter.ViewHolder> {

    /**
     * Starts empty, so the adapter shows no rows until setItems is called.
     */
    private List<FrameItem> items = new ArrayList<>();
    private ClickListener clickListener;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_edit_size_frame_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final FrameItem frameItem = items.get(position);
        holder.bindView(frameItem);
        // The handler captures the item bound at this position, so the tap reports that item.
        holder.getBaseView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) clickListener.onClick(frameItem);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds the inflated row and its image and star views, looked up once when the row is created.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private  final View baseView;

        public ImageView imageView;
        public View paidStar;

        public ViewHolder(View baseView) {
            super(baseView);
            this.baseView = baseView;
            imageView = (ImageView) baseView.findViewById(R.id.imageView);
            paidStar = baseView.findViewById(R.id.paidStar);
        }

        public void bindView(FrameItem frameItem){
            // Thumbnails are cached in memory only, not on disk, and show the waiter drawable
            // while loading.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(false)
                    .showImageOnLoading(new WaiterDrawable(imageView.getResources().getDrawable(R.drawable.shop_item_waiter), null))
                    .build();
            ImageLoader.getInstance().displayImage(frameItem.getUriLow(), imageView, options, new ImageLoadingFailListener(frameItem));

            paidStar.setVisibility(frameItem.isFree()? View.GONE: View.VISIBLE);
        }

        public View getBaseView() {
            return baseView;
        }
    }

    /**
     * Keeps the frame item and inherits the empty callbacks of SimpleImageLoadingListener.
     */
    private static class ImageLoadingFailListener extends SimpleImageLoadingListener {
        private FrameItem frameItem;

        public ImageLoadingFailListener(FrameItem frameItem) {
            this.frameItem = frameItem;
        }

    }

    /**
     * Stores the given list reference directly. No change notification is sent from here.
     */
    public void setItems(List<FrameItem> items) {
        this.items = items;
    }

    public List<FrameItem> getItems() {
        return items;
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public static interface ClickListener{
        public void onClick(FrameItem frameItem);
    }
}
