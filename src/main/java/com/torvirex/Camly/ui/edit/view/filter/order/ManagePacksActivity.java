/*
 * Lets the user reorder filter packs and swipe them away, then saves the result when the screen
 * pauses. onResume builds one ItemWrapper row for each pack in settings whose files are on the
 * device, inserts an extra Vincent row at a stored index, and wires the list, adapter and swipe
 * helper. Swipes arrive through ijbHorizontalSwipe, which marks a row deleted, shows its undo
 * button and tracks one pending deleted row. onPause writes the surviving order and the Vincent
 * index back to settings and calls removeFilter for packs no longer listed. While resumed, a
 * PACK_BY broadcast rebuilds the list.
 */
package com.torvirex.Camly.ui.edit.view.filter.order;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.storage.FilterStorage;
import com.torvirex.Camly.storage.model.FilterPack;
import com.torvirex.Camly.ui.BaseActivity;
import com.torvirex.Camly.ui.edit.view.filter.order.list_view.ButtonBottomView;
import com.torvirex.Camly.ui.edit.view.filter.order.list_view.ItemAdapter;
import com.torvirex.Camly.ui.edit.view.filter.order.list_view.ItemListViewOrder;
import com.torvirex.Camly.ui.edit.view.filter.order.list_view.ItemWrapper;
import com.torvirex.Camly.ui.edit.view.filter.order.list_view.JBHorizontalSwipe;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.SettingsApp;
import com.torvirex.Camly.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ManagePacksActivity extends BaseActivity {
	/**
	 * Id of the extra Vincent row, used both as its ItemWrapper id and, as the string "-123", as
	 * its pack id; saving finds this row by id, leaves it out of the stored packs and keeps only
	 * its index.
	 */
	private static final int VINCENT_PACK_ID = -123;

	private final String TAG_LOG = "MainActivity";

	private JBHorizontalSwipe mJBHorizontalSwipe;
	private ItemListViewOrder mFiltersListView;
	private Context mContext;

	/**
	 * Row swiped to deleted whose undo button is still showing; it is set when the swipe fade ends
	 * and cleared by undo, by swiping the row back, or by removeUndoRow.
	 */
	private ItemWrapper mPrevDeletedItemWrapper;

	/**
	 * Set when a different row is swiped away while one is already pending; it tells the end of
	 * the fade to remove the older row.
	 */
	private boolean mRemovePrevDeleted;

	private final String TAG_BOTTOM_VIEW = "BottomView";

	private ItemAdapter mAdapterPerson;

	private ViewGroup mSwipedViewGroup;

	private ArrayList<ItemWrapper> mItemWrappers = new ArrayList<ItemWrapper>();

	/**
	 * Vincent index as loaded; onPause compares it with the final index to decide whether anything
	 * needs saving.
	 */
	private int initialVincentPositionInFiltersList;

	private void deletePack(FilterPack pack) {
		FilterStorage filterStorage = new FilterStorage();
		filterStorage.removeFilter(pack, ManagePacksActivity.this);
	}

	/**
	 * Packs with id "0" or "1" cannot be deleted; a null pack or null id counts as deletable.
	 */
	private boolean isPackDeletable(FilterPack pack) {
		List<String> undeletablePacks = new ArrayList<String>();
		undeletablePacks.add("0");
		undeletablePacks.add("1");
		if (pack != null && pack.getId() != null) {
			if (undeletablePacks.contains(pack.getId()))
				return false;
		}
		return true;
	}

	/**
	 * True only if some row not marked deleted holds a pack with the same id, ignoring case. A row
	 * swiped away but still showing undo counts as absent, so its pack is removed on pause. A null
	 * or empty list gives false.
	 */
	private boolean isPackExist(ArrayList<ItemWrapper> dstlist, FilterPack pack) {
		if (dstlist == null)
			return false;
		if (dstlist.size() <= 0)
			return false;
		if (pack == null)
			return false;
		for (Iterator<ItemWrapper> i = dstlist.iterator(); i.hasNext();) {
			ItemWrapper packInGroup = i.next();
			if (packInGroup.object instanceof FilterPack) {
				FilterPack filterPack = (FilterPack) packInGroup.object;
				if (filterPack.getId().equalsIgnoreCase(pack.getId())) {
					if(packInGroup.deleted == false)
						return true;
				}
			}

		}
		return false;
	}

	/**
	 * Compares ids position by position, ignoring case; a pair where either id is null counts as
	 * equal, and null lists or different sizes give false.
	 */
	private boolean isPacksEquals(List<FilterPack> src,
			ArrayList<FilterPack> array) {
		if (src == null)
			return false;
		if (array == null)
			return false;
		if (array.size() != src.size())
			return false;
		for (int i = 0; i < src.size(); i++) {
			FilterPack packSrc = src.get(i);
			FilterPack packDest = array.get(i);
			if (packSrc.getId() != null && packDest.getId() != null) {
				if (!packSrc.getId().equalsIgnoreCase(packDest.getId()))
					return false;
			}
		}
		return true;
	}

	/**
	 * Animates the pending deleted row out of the list when its cell is on screen and clears the
	 * pending state; when the cell is off screen the row stays pending. The list is refreshed in
	 * both cases.
	 */
	private void removeUndoRow() {
		if (mPrevDeletedItemWrapper != null) {
			int position = mAdapterPerson.getPosition(mPrevDeletedItemWrapper);
			// The child index is the adapter position minus the first visible position, e.g.
			// position 7 with row 5 at the top gives child 2.
			View prevCell = mFiltersListView.getChildAt(position
					- mFiltersListView.getFirstVisiblePosition());
			if (prevCell != null) {
				mAdapterPerson.animateRemoval(prevCell);
				mRemovePrevDeleted = false;
				mPrevDeletedItemWrapper = null;
			}
			mFiltersListView.externalUpdate();
		}
	}

	public static void show(Context context) {
		Intent intent = new Intent(context, ManagePacksActivity.class);
		context.startActivity(intent);
	}

	private BroadcastReceiver filterUpdate = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateFilterPacks();
		}
	};

	/**
	 * Rebuilds everything from scratch on each call, including a new adapter and new listeners.
	 * Each wrapper id is the pack's index in settings, so packs skipped for missing files leave
	 * gaps in the ids.
	 */
	private void updateFilterPacks() {
		mItemWrappers.clear();
		final SettingsApp settingsApp = InitDI.Companion
				.injectSettingsApp();
		List<FilterPack> allFilterPacks = settingsApp.getFilterPacks();
		if (allFilterPacks != null && allFilterPacks.size() > 0) {
			for (int i = 0; i < allFilterPacks.size(); i++) {
				FilterPack filterPack = allFilterPacks.get(i);
				if (filterPack != null
						&& FilterStorage.isAllFilesExitsForFilter(filterPack,
								this)) {
					mItemWrappers.add(new ItemWrapper(i, filterPack,
							isPackDeletable(filterPack)));
				}

			}
		}

		// Clamping to 0..size keeps the insert index valid, e.g. a stored 9 with 4 rows gives 4
		// and the Vincent row goes last.
		initialVincentPositionInFiltersList = Utils.clamp(settingsApp.getVincentPositionInFiltersList(), 0,
				mItemWrappers.size());
		FilterPack pack = new FilterPack();
		pack.setId(String.valueOf(VINCENT_PACK_ID));
		pack.setCoverUrl("drawable://" + R.drawable.ic_vincent_paint_cover);
		pack.setName(getResources().getString(
				R.string.filters_tensor_paint_button));
		ItemWrapper vincentWrapper = new ItemWrapper(VINCENT_PACK_ID, pack, false);
		mItemWrappers.add(initialVincentPositionInFiltersList, vincentWrapper);

		mFiltersListView = (ItemListViewOrder) findViewById(R.id.lvPersons);
		mFiltersListView.setPersonList(mItemWrappers);

		mAdapterPerson = new FiltersAdapter(this, mItemWrappers,
				mJBHorizontalSwipe, mFiltersListView,
				new ItemAdapter.IListItemControls() {

					@Override
					public void onUndoClicked(View v) {
						// Undo drops the pending state so a later swipe does not remove this row.
						mRemovePrevDeleted = false;
						mPrevDeletedItemWrapper = null;
					}
				});

		mFiltersListView.setAdapter(mAdapterPerson);

		mFiltersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ItemWrapper itemWrapper = (ItemWrapper) view.getTag();
			}
		});

		mFiltersListView.setVerticalScrollCallback(new ItemListViewOrder.IVerticalScrollCallback() {
			@Override
			public void onVerticalScroll() {
			}
		});

		mFiltersListView.setDragListener(new ItemListViewOrder.onDragListener() {
			@Override
			public void onDradCellStart() {
				// Clears a pending deleted row before a drag starts, so it does not take part in
				// the reorder.
				removeUndoRow();
			}

			@Override
			public void onDradCellEnd() {
			}
		});

	}

	/**
	 * Runs three passes over the packs in settings and the rows: it removes packs that lost their
	 * row, collects the kept rows in screen order, then appends packs whose files are missing. It
	 * saves and broadcasts only if the result differs.
	 */
	private void updateFiltersListInSettings() {
		final ArrayList<FilterPack> fpacks = new ArrayList<FilterPack>();
		if (mItemWrappers == null)
			return;
		final SettingsApp settingsApp = InitDI.Companion
				.injectSettingsApp();
		List<FilterPack> allFilterPacks = settingsApp.getFilterPacks();

		// remove all deleted elements from table
		for (Iterator<FilterPack> i = allFilterPacks.iterator(); i.hasNext();) {
			FilterPack pack = i.next();
			// Packs without files were never shown, so their absence from the rows does not mean
			// the user deleted them.
			if (!isPackExist(mItemWrappers, pack) && FilterStorage.isAllFilesExitsForFilter(pack,this)) {
				deletePack(pack);
			}
		}

		// Starting at -1 makes the first row 0. Deleted rows are counted too, e.g. rows [A,
		// deleted B, Vincent] give a Vincent index of 2.
		int position = -1;
		int vincenPosition = 0;
		for (Iterator<ItemWrapper> i = mItemWrappers.iterator(); i.hasNext();) {
			position = position + 1;
			ItemWrapper wrapper = i.next();
			if (wrapper.id == VINCENT_PACK_ID) {
				vincenPosition = position;
				continue;
			}
			if (wrapper == null)
				continue;
			if (wrapper.object instanceof FilterPack) {
				FilterPack filterPack = (FilterPack) wrapper.object;
				if (wrapper.deleted == false)
					fpacks.add(filterPack);
			}
		}

		InitDI.Companion.injectSettingsApp().setVincentPositionInFiltersList(vincenPosition);
		
		// keep packs whose files are not on the device
		for (Iterator<FilterPack> i = allFilterPacks.iterator(); i.hasNext();) {
			FilterPack pack = i.next();
			// Packs without files go after all shown packs and keep their relative order.
			if (!FilterStorage.isAllFilesExitsForFilter(pack, this))
				fpacks.add(pack);
		}

		// Nothing is written and no broadcast is sent when the ids and the Vincent index are both
		// unchanged.
		if (isPacksEquals(allFilterPacks, fpacks) && (initialVincentPositionInFiltersList == vincenPosition))
			return;
		settingsApp.setFilterPacks(fpacks);
		// The receiver here was already unregistered in onPause, so this broadcast does not
		// rebuild this list.
		sendBroadcast(new Intent("com.torvirex.Camly.ui.edit.PACK_BY"));
	}

	private JBHorizontalSwipe.IJBHorizontalSwipe ijbHorizontalSwipe = new JBHorizontalSwipe.IJBHorizontalSwipe() {

		@Override
		public void onTopViewVisibilityChange(View swipedView, boolean show) {
			// The parent's tag is read as the row's ItemWrapper; show false means the row was
			// swiped away.
			mSwipedViewGroup = (ViewGroup) swipedView.getParent();
			ItemWrapper itemWrapper = (ItemWrapper) mSwipedViewGroup.getTag();
			itemWrapper.deleted = !show;

			mRemovePrevDeleted = false;
			swipedView.setPressed(false);
			mFiltersListView.setPressed(false);

			// A pending row swiped back is no longer pending.
			if (itemWrapper == mPrevDeletedItemWrapper && !itemWrapper.deleted) {
				mPrevDeletedItemWrapper = null;
			}

			// A second row was deleted while another is pending, so the older one is removed once
			// the fade ends.
			if (itemWrapper.deleted && mPrevDeletedItemWrapper != null
					&& itemWrapper != mPrevDeletedItemWrapper) {
				mRemovePrevDeleted = true;

			}

			View bottomView = mSwipedViewGroup.findViewWithTag(TAG_BOTTOM_VIEW);
			ButtonBottomView buttonBottomView = (ButtonBottomView) bottomView.findViewById(R.id.btnUndo);

			mAdapterPerson.onItemSwiped(itemWrapper, buttonBottomView);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// Fades the undo view in over 300 ms when the row is deleted and out when it is
				// restored.
				PropertyValuesHolder uiAlpha = itemWrapper.deleted ? PropertyValuesHolder.ofFloat("alpha", 0, 1) : PropertyValuesHolder.ofFloat("alpha", 1, 0);
				ObjectAnimator bottomViewAlpha = ObjectAnimator.ofPropertyValuesHolder(bottomView, uiAlpha);
				bottomViewAlpha.setInterpolator(new LinearInterpolator());
				bottomViewAlpha.setDuration(300);
				bottomViewAlpha.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						// The older pending row is read before it is replaced below: it is
						// animated out if on screen, or else taken straight out of the adapter.
						if (mRemovePrevDeleted) {
							int prevPosition = mAdapterPerson.getPosition(mPrevDeletedItemWrapper);
							if (prevPosition >= mFiltersListView.getFirstVisiblePosition()
									&& prevPosition <= mFiltersListView.getLastVisiblePosition()) {
								View prevCell = mFiltersListView.getChildAt(prevPosition - mFiltersListView.getFirstVisiblePosition());
								if (prevCell != null)
									mAdapterPerson.animateRemoval(prevCell);
							} else {
								mAdapterPerson.remove(mPrevDeletedItemWrapper);
							}
						}

						// The newly deleted row becomes the pending one only after the older one
						// has been handled.
						if (itemWrapper.deleted) {
							mPrevDeletedItemWrapper = itemWrapper;
						}

					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}
				});

				bottomViewAlpha.start();

			} else {

				// Same steps as at the end of the fade, run at once on versions without property
				// animation.
				if (mRemovePrevDeleted) {
					int prevPosition = mAdapterPerson.getPosition(mPrevDeletedItemWrapper);
					if (prevPosition >= mFiltersListView.getFirstVisiblePosition()
							&& prevPosition <= mFiltersListView.getLastVisiblePosition()) {
						View prevCell = mFiltersListView.getChildAt(prevPosition - mFiltersListView.getFirstVisiblePosition());
						if (prevCell != null)
							mAdapterPerson.animateRemoval(prevCell);
					} else {
						mAdapterPerson.remove(mPrevDeletedItemWrapper);
					}
				}

				if (itemWrapper.deleted) {
					mPrevDeletedItemWrapper = itemWrapper;
				}

			}
		}

		@Override
		public void onReposition(float translationXItemView, boolean visibleItemView, float translationXItemTopView) {
		}
	};

	/**
	 * Forwards touch events to JBHorizontalSwipe so it can run its swipe logic.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (!mFiltersListView.isHoverCellEnable() || ev.getAction() != MotionEvent.ACTION_MOVE) { // Ignore ACTION_MOVE while a hover cell is active.
			if (mJBHorizontalSwipe != null) {
				mJBHorizontalSwipe.onRootDispatchTouchEventListener(ev);
			}
		}

		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filters_manage);

		mContext = this;
		// The swipe helper must exist before onResume, because updateFilterPacks hands it to the
		// adapter.
		mJBHorizontalSwipe = new JBHorizontalSwipe(ijbHorizontalSwipe);

		findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		GoogleAnalyticsUtils.getInstance(this).trackScreen("android.camly.ui.edit.ManagePacks");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		try {
			// Unregistering first keeps the broadcast sent while saving from rebuilding this list;
			// a failure, such as no receiver being registered, is only logged.
			unregisterReceiver(filterUpdate);
		} catch (Throwable th) {
			th.printStackTrace();
		}
		updateFiltersListInSettings();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// The list is rebuilt before the receiver is registered, and any failure in either
			// step is only logged.
			updateFilterPacks();
			registerReceiver(filterUpdate, new IntentFilter("com.torvirex.Camly.ui.edit.PACK_BY"));
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}
}
