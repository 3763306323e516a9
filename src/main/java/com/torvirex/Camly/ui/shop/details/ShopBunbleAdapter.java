/*
 * List adapter that shows each pack of a bundle as a row with its name, an optional filter count
 * and a cover image. The cover is loaded through Universal Image Loader with memory and disk
 * caching and a flat placeholder color. getView reuses rows tagged with a Holder. Every returned
 * row is remembered in allViews so onDestroy can release its cover bitmap and untag it.
 */
package com.torvirex.Camly.ui.shop.details;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvirex.Camly.R;
import com.torvirex.Camly.service.model.FilterPacks;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.view.ImageViewAwareCenter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ShopBunbleAdapter extends BaseAdapter {
	private Context context;
	private List<FilterPacks.Pack> list = new ArrayList<>();

	private DisplayImageOptions options;
	/**
	 * A set, so a reused row is stored once; it grows with each distinct row and is never cleared.
	 */
	private Set<View> allViews = new HashSet<View>();

	public ShopBunbleAdapter(Context context) {
		this.context = context;

		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).extraForDownloader("initialLoadCollage").showImageOnLoading(new ColorDrawable(Color.parseColor("#d9e3e9"))).build();
	}

	public ShopBunbleAdapter(List<FilterPacks.Pack> data, Context context) {
		// Keeps the caller's list itself, so later setList calls clear and refill that same list.
		this.list = data;
		this.context = context;
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).extraForDownloader("initialLoadCollage").showImageOnLoading(new ColorDrawable(Color.parseColor("#d9e3e9"))).build();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// Rows without a Holder tag, including those untagged by onDestroy, are inflated fresh.
		if (convertView != null && convertView.getTag() instanceof Holder) {
			holder = (Holder) convertView.getTag();
		} else {
			convertView = LayoutInflater.from(context).inflate(R.layout.view_shop_details_bundle_item, null);
			holder = new Holder();
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.count = (TextView) convertView.findViewById(R.id.count);
			holder.background = (ImageView) convertView.findViewById(R.id.background);
			convertView.setTag(holder);
		}

		FilterPacks.Pack item = list.get(position);
		String title = item.getName();
		holder.title.setText(title);

		Integer sorted = item.getCountFilters();
		// A null count hides the line. Otherwise Utils.numberEnding picks a pattern from the three
		// ending strings based on the count, and the count is formatted into it.
		if (sorted != null) {
			String[] names = new String[]{context.getString(R.string.shop_item_count_ending0), context.getString(R.string.shop_item_count_ending1), context.getString(R.string.shop_item_count_ending2)};
			holder.count.setText(String.format(Utils.numberEnding(sorted, names), sorted));
			holder.count.setVisibility(View.VISIBLE);
		} else {
			holder.count.setVisibility(View.GONE);
		}

		String imageUrl = item.getCoverUrl();

		int width = holder.background.getWidth();
		if (width <= 0) {
			width = Utils.getDisplaySize(context).width();
		}

		int height = holder.background.getHeight();
		if (height <= 0) {
			height = (int) Utils.dpToPx(60, context);
		}
		// The loader's target size follows an 800x375 ratio of the width; for example, a 1080px
		// width gives 1080 * 375 / 800 = 506 in integer math.
		height = width * 375 / 800; // ведем соотношение сторон 800x375


		ImageLoader.getInstance().displayImage(imageUrl, new ImageViewAwareCenter(holder.background, width, height, ViewScaleType.CROP), options);
		allViews.add(convertView);

		return convertView;
	}

	public void onDestroy() {
		for (View view : allViews) {
			if (view.getTag() instanceof Holder) {
				Holder holder = (Holder) view.getTag();

				Utils.resycleView(holder.background);
				holder.background.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
			}
			// Clearing the tag makes getView inflate a new row rather than reuse this released
			// one.
			view.setTag(null);
		}
	}

	public void setList(List<FilterPacks.Pack> data) {
		this.list.clear();
		this.list.addAll(data);
	}

	/**
	 * Caches the row's child views so binding skips findViewById.
	 */
	private class Holder {
		public TextView count;
		TextView title;
		ImageView background;
	}
}
