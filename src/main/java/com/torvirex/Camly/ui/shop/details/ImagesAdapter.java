/*
 * Pager adapter that shows one ViewItem per image pair and reuses page views. Each page's key
 * object is the ImagePair itself, stored as the view's tag. isViewFromObject and getViewByIndex
 * find views by comparing tags by identity, so replacing the pairs with new objects breaks the
 * link to existing views. destroyItem parks views in a pool that instantiateItem draws from first,
 * and the clear and destroy methods release the images of tracked views.
 */
package com.torvirex.Camly.ui.shop.details;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.torvirex.Camly.R;
import com.torvirex.Camly.service.model.FilterPacks;
import com.torvirex.Camly.ui.pro_baner.IconPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ImagesAdapter extends PagerAdapter implements IconPagerAdapter {
	private List<FilterPacks.ImagePair> images = new ArrayList<>();
	/**
	 * Every view instantiated so far, with the most recently bound one last. destroyItem does not
	 * remove views from here; only onDestroy clears the list.
	 */
	private List<ViewItem> views = new ArrayList<>();
	/**
	 * Pool of removed page views, with images already recycled, waiting for reuse.
	 */
	private List<ViewItem> destroed = new ArrayList<>();

	private Context context;

	public ImagesAdapter(Context context) {
		this.context = context;
	}

	public ImagesAdapter(List<FilterPacks.ImagePair> data, Context context) {
		this.images.addAll(data);
		this.context = context;
	}

	public void deselectAll() {
		for (ViewItem view : views) {
			view.hideOriginal();
		}
	}

	private View getViewByObject(Object object) {
		// Linear identity search on the tag. It returns null when no tracked view carries that
		// pair, for example a page not yet instantiated.
		for (View view : views) {
			if (view.getTag() == object) return view;
		}
		return null;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View view = getViewByObject(object);
		container.removeView(view);

		if (view != null) {
			ViewItem viewItem = (ViewItem) view;
			viewItem.recycleImages();
			viewItem.removeLinks();

			destroed.add(viewItem);
		}
	}

	public int getCount() {
		return images.size();
	}

	public int getIconResId(int index) {
		return R.drawable.shop_details_pager;
	}


	public Drawable getImageAfter(int position) {
		try {
			// A page that has no view yields null, so the call below throws; the catch turns that
			// into a null result.
			ViewItem view = (ViewItem) getViewByIndex(position);
			return view.getImageAfter().getDrawable();
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	public List<FilterPacks.ImagePair> getImages() {
		return images;
	}

	public View getViewByIndex(int index) {
		return getViewByObject(images.get(index));
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final ViewItem viewItem;
		// здесь я достаю вьюхи, которые уже были созданы но удалены
		if (destroed.size() > 0) {
			viewItem = destroed.get(0);
			destroed.remove(0);
		} else {
			viewItem = new ViewItem(context);
		}

		// пихаем во вьюпейджер
		if (viewItem.getParent() instanceof ViewGroup) {
			((ViewGroup) viewItem.getParent()).removeView(viewItem);
		}
		// The parent check above is needed because addView throws for a child that already has a
		// parent.
		container.addView(viewItem);

		// ре-ставим в конец списка
		views.remove(viewItem);
		// Removing and then adding moves a reused view to the end instead of listing it twice.
		views.add(viewItem);

		final Object object = images.get(position);
		viewItem.setTag(object);
		viewItem.setImagePair((FilterPacks.ImagePair) object);
		return object;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view.getTag() == object;
	}

	public void onClearImages(int keepIndex) {
		// recicle image except "keepIndex" page
		View keepIndexView = getViewByIndex(keepIndex);
		// The kept page is found by its pair; if that page isn't instantiated, keepIndexView is
		// null and every view is released.
		if (destroed != null) {
			for (ViewItem ViewItem : destroed) {
				if (ViewItem != null && keepIndexView != ViewItem) {
					ViewItem.recycleImages();
					ViewItem.removeLinks();
				}
			}
		}
		if (views != null) {
			for (ViewItem ViewItem : views) {
				if (ViewItem != null && keepIndexView != ViewItem) {
					ViewItem.recycleImages();
					ViewItem.removeLinks();
				}
			}
		}
	}

	public void onDestroy() {
		if (destroed != null) {
			for (ViewItem ViewItem : destroed) {
				if (ViewItem != null) {
					ViewItem.recycleImages();
					ViewItem.removeLinks();
				}
			}
			destroed.clear();
		}
		if (views != null) {
			for (ViewItem ViewItem : views) {
				if (ViewItem != null) {
					ViewItem.recycleImages();
					ViewItem.removeLinks();
				}
			}
			views.clear();
		}
	}

	public void setImageAfter(int position, Drawable res) {
		try {
			ViewItem view = (ViewItem) getViewByIndex(position);
			view.getImageAfter().setImageDrawable(res);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}


	public void setImages(List<FilterPacks.ImagePair> data) {
		this.images.clear();
		this.images.addAll(data);
	}

	public void updateView(int position) {
		if (position < 0) return;
		if (position >= getCount()) return;
		View view = getViewByIndex(position);
		if (view instanceof ViewItem) {
			ViewItem cr = (ViewItem) view;
			cr.setImagePair((FilterPacks.ImagePair) view.getTag());
		}
	}
}
