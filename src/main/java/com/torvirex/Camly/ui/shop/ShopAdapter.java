/*
 * Binds shop items to grid cells, each showing a cover image, title, filter count, new badge and a
 * price area in one of several states. getView picks one of two layouts by item type, reuses views
 * through a Holder tag, and decides whether the price, a spinner, a bought mark or a pro badge is
 * visible. A bundle shows as bought when every one of its packs is installed and free according to
 * the pack list loaded in onResume from storage plus preinstalled assets. Every returned view is
 * remembered so onDestroy can recycle its bitmaps and drop its Holder.
 */
package com.torvirex.Camly.ui.shop;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.service.managers.PreinstallManager;
import com.torvirex.Camly.service.model.FilterPacks;
import com.torvirex.Camly.storage.FilterStorage;
import com.torvirex.Camly.storage.model.FilterPack;
import com.torvirex.Camly.ui.shop.details.ShopDetailsActivity;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.view.ImageViewAwareCenter;
import com.torvirex.Camly.utils.view.ImageViewDarkness;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ShopAdapter extends BaseAdapter {
    private LayoutInflater laytouInflater;
    private Context context;
    /**
     * Items in display order; add only appends, so the owner calls notifyDataSetChanged.
     */
    private List<ShopItemModel> list = new ArrayList<>();
    /**
     * Every view ever returned, kept so onDestroy can reach them; the set ignores repeats from
     * recycling.
     */
    private Set<View> allViews = new HashSet<View>();
    private String freePrice;
    /**
     * Three count-ending formats; Utils.numberEnding chooses one for the filter count.
     */
    private String[] countEnding;

    public ShopAdapter(Context context) {
        this.context = context;
        this.laytouInflater = LayoutInflater.from(context);
        this.freePrice = context.getString(R.string.shop_item_price_free);
        this.countEnding = new String[]{
                context.getString(R.string.shop_item_count_ending0),
                context.getString(R.string.shop_item_count_ending1),
                context.getString(R.string.shop_item_count_ending2)
        };
        // Read once at construction, so a later change of the setting does not affect this
        // adapter.
        isOnlyPro = InitDI.Companion.injectSettingsApp().getOnlyPro();
    }

    private boolean isOnlyPro = false;

    /**
     * Cached child views of one cell, stored as the cell's tag.
     */
    private class Holder {
        private ImageViewDarkness background;
        private TextView price;
        private TextView title;
        private TextView newBudge;
        public TextView proBundle;
        private View titleLayout;
        private TextView count;
        private View byed;
        public WebView web;
        private View waiter;
    }

    public void add(ShopItemModel model) {
        list.add(model);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values getItemViewType returns so the list recycles views per layout.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {

        // Type "simple" (case-insensitive) maps to 0 and view_shop_item; every other type maps to
        // 1 and view_shop_item_2.
        String type = list.get(position).getType();
        if (type.equalsIgnoreCase("simple")) {
            return 0;
        }
        return 1;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View view;
        final Holder holder;
        // Reuses a recycled view only while it still carries a Holder; views cleared by onDestroy
        // are inflated again.
        if (convertView != null && convertView.getTag() instanceof Holder) {
            view = convertView;
            holder = (Holder) view.getTag();
        } else {
            if (getItemViewType(position) == 0) {
                view = laytouInflater.inflate(R.layout.view_shop_item, viewGroup, false);
            } else {
                view = laytouInflater.inflate(R.layout.view_shop_item_2, viewGroup, false);
            }

            holder = new Holder();
            holder.background = (ImageViewDarkness) view.findViewById(R.id.background);
            holder.price = (TextView) view.findViewById(R.id.price);
            holder.web = (WebView) view.findViewById(R.id.web);
            holder.newBudge = (TextView) view.findViewById(R.id.new_budge);
            holder.proBundle = (TextView) view.findViewById(R.id.pro_budge);
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.titleLayout = view.findViewById(R.id.titleLayout);
            holder.count = (TextView) view.findViewById(R.id.count);
            holder.byed = view.findViewById(R.id.byed);
            holder.waiter = view.findViewById(R.id.waiter);
            holder.web.getSettings().setJavaScriptEnabled(true);
            view.setTag(holder);
        }
        final ShopItemModel item = list.get(position);
        item.getHtmlUrl();
        // The HTML page of an item is not shown
        String html = "";

        if (!TextUtils.isEmpty(html)) {
            if (!html.equalsIgnoreCase(holder.web.getUrl())) {
                holder.web.stopLoading();
                holder.web.loadUrl(html);
            }
        }

        boolean hasHtml = false;
        holder.web.setBackgroundColor(0);
        // True while every pack of the item is already installed and free
        boolean isFullBundleByde = true;
        holder.web.setVisibility(hasHtml ? View.VISIBLE : View.GONE);

        boolean isSimple = item.getType().equalsIgnoreCase("simple");
        // The title row is shown only for "simple" items.
        holder.titleLayout.setVisibility(isSimple ? View.VISIBLE : View.GONE);

        String title = item.getName();
        List<FilterPacks.Pack> packs = item.getPacks();
        int countFilters = 0;
        // The count shown comes from the first pack only; with no packs or no count it stays 0.
        if (packs != null && packs.size() > 0) {
            FilterPacks.Pack pack = packs.get(0);
            if (pack != null && pack.getCountFilters() != null) {
                countFilters = pack.getCountFilters();
            }
            for (FilterPacks.Pack p : packs) {
                if (p != null && !isFilterInstaledAndFree(p.getId())) {
                    isFullBundleByde = false;
                    break;
                }

            }
        }
        String price = item.getPrice();
        String coverUrl = item.getCoverUrl();
        boolean isFree = item.getIsFree();
        boolean isTryable = true;
        isTryable = TextUtils.isEmpty(price);
        boolean isSynchronized = item.isSynchronized();
        String countString = String.format(Utils.numberEnding(countFilters, countEnding), countFilters);

        if (TextUtils.isEmpty(title)) {
            holder.title.setText("");
        } else {
            holder.title.setText(title);
        }
        if (TextUtils.isEmpty(price)) {
            holder.price.setText("");
        } else {
            holder.price.setText(price);
        }
        // Price area states: a fully owned bundle shows the bought mark; otherwise a free item
        // shows the free label, and a paid item not yet synchronized shows the spinner in place of
        // the price.
        if (isFullBundleByde) {
            holder.price.setVisibility(View.GONE);
            holder.byed.setVisibility(View.VISIBLE);
            holder.waiter.setVisibility(View.GONE);
        } else {
            holder.price.setVisibility(View.VISIBLE);
            holder.byed.setVisibility(View.GONE);
            holder.waiter.setVisibility(View.GONE);
            if (isFree) {
                holder.price.setText(freePrice);
            } else {

                if (!isSynchronized) {
                    holder.price.setVisibility(View.GONE);
                    holder.waiter.setVisibility(View.VISIBLE);
                }

            }
        }

        holder.count.setText(countString);

        int height = holder.background.getHeight();
        int width = holder.background.getWidth();
        if (height <= 0) {
            height = context.getResources().getDimensionPixelSize(R.dimen.shop_row_height);
        }

        Rect rect = Utils.getDisplaySize(context);
        // Target decode size for the cover, used for both sides; on a 1080x1920 display it is
        // max(540, 1920) = 1920.
        int size = Math.max(rect.width()/2, rect.height());


        holder.newBudge.setVisibility(item.isNew() ? View.VISIBLE : View.GONE);

        // Covers are cached in memory and on disk and show a flat colour while loading.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .extraForDownloader("initialLoadCollage")
                .showImageOnLoading(new ColorDrawable(Color.parseColor("#d9e3e9"))).build();

        ImageViewAwareCenter background = new ImageViewAwareCenter(holder.background, size, size);
        ImageLoader.getInstance().displayImage(coverUrl, background, options);


        // A single tap darkens the cover at once, opens details and clears the darkness 200 ms
        // later; pressing darkens only if held 200 ms, and up, cancel or outside clears it.
        view.setOnTouchListener(new View.OnTouchListener() {
            private Handler handler = new Handler();
            private Runnable runnableDarkness = new Runnable() {
                @Override
                public void run() {
                    holder.background.setDarkness(.4f);
                }
            };
            private GestureDetector detector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    ShopDetailsActivity.show(context, item);
                    return true;
                }

            });

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (detector.onTouchEvent(motionEvent)) {
                    runnableDarkness.run();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            holder.background.setDarkness(0f);
                        }
                    }, 200);
                    return  true;
                }
                // Delaying the darkness keeps it off during short touches such as the start of a
                // scroll.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    handler.removeCallbacks(runnableDarkness);
                    handler.postDelayed(runnableDarkness, 200);
                }

                if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL || motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    handler.removeCallbacks(runnableDarkness);
                    holder.background.setDarkness(0f);
                }
                return true;
            }
        });
        // In only-pro mode a paid item whose price or spinner would be visible shows the pro badge
        // instead; every other case hides the badge.
        if (isOnlyPro) {
            if (!isFree) {
                if ((holder.price.getVisibility() == View.VISIBLE || holder.waiter.getVisibility() == View.VISIBLE)) {
                    holder.price.setVisibility(View.GONE);
                    holder.waiter.setVisibility(View.GONE);
                    holder.proBundle.setVisibility(View.VISIBLE);
                } else {
                    holder.proBundle.setVisibility(View.GONE);
                }

            } else {
                holder.proBundle.setVisibility(View.GONE);
            }
        } else {
            holder.proBundle.setVisibility(View.GONE);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShopDetailsActivity.show(context, item);
            }
        });
        allViews.add(view);

        return view;
    }

    /**
     * True when a loaded pack matches the id case-insensitively, is free and is not a try pack.
     */
    private boolean isFilterInstaledAndFree(String filterId) {
        for (FilterPack f : packs) {
            if (f.getId().equalsIgnoreCase(filterId) && f.isFree() && !f.isTryPack()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Recycles each remembered cover, replaces it with a transparent drawable and clears every tag
     * so those views are never reused with stale holders.
     */
    public void onDestroy() {

        for (View c : allViews) {
            if (c.getTag() instanceof Holder) {
                Holder holder = (Holder) c.getTag();
                Utils.resycleView(holder.background);
                holder.background.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            c.setTag(null);
        }
    }

    /**
     * Installed and preinstalled packs, filled by onResume.
     */
    private List<FilterPack> packs;

    public void onResume() {
        // Storage packs come first; the local list from assets, which shadows the field, is
        // appended to them.
        packs = FilterStorage.getFilterPaks(context);
        List<FilterPack> packs = new PreinstallManager(context).readFiltersFromAssets();
        if (packs != null) {
            this.packs.addAll(packs);
        }
        notifyDataSetChanged();
    }
}
