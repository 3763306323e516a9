/*
 * Binds each ItemWrapper that holds a FilterPack into the single manage-row layout, handing the
 * swipe helper, list and controls through to ItemAdapter. The pack's name goes into the text view.
 * Its cover is turned into a URI and passed to the Universal Image Loader singleton, which loads
 * it into the image view asynchronously.
 */
package com.torvirex.Camly.ui.edit.view.filter.order;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.torvirex.Camly.R;
import com.torvirex.Camly.storage.FilterStorage;
import com.torvirex.Camly.storage.model.FilterPack;
import com.torvirex.Camly.ui.edit.view.filter.order.list_view.ItemAdapter;
import com.torvirex.Camly.ui.edit.view.filter.order.list_view.ItemListViewOrder;
import com.torvirex.Camly.ui.edit.view.filter.order.list_view.ItemWrapper;
import com.torvirex.Camly.ui.edit.view.filter.order.list_view.JBHorizontalSwipe;

import java.util.List;

/**
 * The rows of ManagePacksActivity: each pack's cover and name. Covers are pack files, or a
 * "drawable://" url for the painting entry.
 */
public class FiltersAdapter extends ItemAdapter {

    /**
     * Passes the same layout resource that getLayoutResId returns for every position.
     */
    public FiltersAdapter(Context context, List<ItemWrapper> items, JBHorizontalSwipe jbHorizontalSwipe,
                          ItemListViewOrder listview, IListItemControls iListItemControls) {
        super(context, R.layout.view_filters_manage_item, items, jbHorizontalSwipe, listview, iListItemControls);
    }

    @Override
    public int getLayoutResId(int position) {
        return R.layout.view_filters_manage_item;
    }

    @Override
    public void bindView(View currentView, ItemWrapper item, int position, View convertView, ViewGroup parent) {
        // Every item's object must be a FilterPack; any other type fails with a
        // ClassCastException.
        FilterPack pack = (FilterPack) item.object;
        ((TextView) currentView.findViewById(R.id.text)).setText(pack.getName());
        String cover = pack.getCoverUrl();
        if (cover != null && !cover.startsWith("drawable://"))
            cover = Uri.fromFile(FilterStorage.getFilterFile(cover, getContext())).toString();
        ImageLoader.getInstance().displayImage(cover, (ImageView) currentView.findViewById(R.id.imageView));
    }
}
