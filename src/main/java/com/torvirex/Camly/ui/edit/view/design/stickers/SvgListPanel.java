/*
 * Shows one sticker group as a grid, with a notice bar above it that offers sharing or buying.
 * updateSvgGroup stores the group, sets the grid columns, sets the notice bar and reloads the
 * adapter. Item clicks and notice-bar clicks both read that stored group, so updateSvgGroup must
 * run before either. A tap reaches the adapter only when the group is free or a subscription is
 * purchased; otherwise a denial is shown instead. updateViews clears cached SvgHash entries for
 * tinted groups and redraws the grid.
 */
package com.torvirex.Camly.ui.edit.view.design.stickers;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.view.filter.ShopNotifyController;
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.SubscriptionActivity;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;

public class SvgListPanel extends LinearLayout implements
		ShopNotifyController.OnShopNotifyClickListener {

	private SvgGroup group;
	private SvgItemAdapter adapter;
	private GridView gridView;
	private LinearLayout notifyLayout;
	private ShopNotifyControllerStickers shopNotifyControllerStickers;
	
	public SvgListPanel(Context ctx) {
		super(ctx);
		init();
	}

	public SvgListPanel(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		init();
	}

	public SvgListPanel(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
		init();
	}

	/**
	 * Shared by all three constructors. The layout must be inflated into this panel before any
	 * findViewById call, because the notice bar and the grid come from it.
	 */
	private void init() {
		setOrientation(VERTICAL);
		
		LayoutInflater.from(getContext()).inflate(
				R.layout.view_edit_stickers_group_panle, this);
		
		notifyLayout = (LinearLayout) findViewById(R.id.shop_notify_layout);
		shopNotifyControllerStickers = new ShopNotifyControllerStickers();
		shopNotifyControllerStickers.bindViews(notifyLayout);
		shopNotifyControllerStickers.setOnShopNotifyClickListener(this);
		shopNotifyControllerStickers.setPanel(this);
		
		gridView = (GridView) findViewById(R.id.gridView);
        // A fully transparent ColorDrawable replaces the grid's default selector, so tapped cells
        // get no visible highlight.
        gridView.setSelector(new ColorDrawable(0));

		adapter = new SvgItemAdapter(getContext());
		gridView.setAdapter(adapter);
		gridView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
					public void onItemClick(AdapterView<?> adapterView, View view,
							int position, long l) {
						if (gridView.getAdapter() instanceof SvgItemAdapter) {
							SvgItemAdapter adapter = (SvgItemAdapter) gridView.getAdapter();
							
							boolean isSubscribePurchased = InitDI.Companion.injectSubscriptionManagerHelper().isSubscriptionPurchased();
							
							
							// group is only set by updateSvgGroup, so this check relies on that
							// call having run first.
							if (group.isFree() || isSubscribePurchased){
								adapter.onItemClick(position);
							}else {
								shopNotifyControllerStickers.showDenay();
								// The subscription screen opens in short mode only when the
								// getOnlyPro setting is on; otherwise the user sees only the
								// denial.
								if (InitDI.Companion.injectSettingsApp().getOnlyPro()) {
									SubscriptionActivity.Companion.show(getContext(), GoogleAnalyticsUtils.getInstance().getScreen(), SubscriptionActivity.Companion.getSTART_MODE_SHORT());
								}
							}
							
							
						}
					}
				});
	}
	
	public ShopNotifyControllerStickers getShopNotifyControllerStickers(){
		return shopNotifyControllerStickers;
	}

	@Override
	public void onShopNotifyClick() {
		// Sharing takes precedence over buying. A free group that is not for sharing makes this
		// click do nothing.
		if (group.isForShare()){
			//if click on share instagram
			shopNotifyControllerStickers.shareInstagram(group);
		}else
		if (!group.isFree()){
			//if click on buy
			shopNotifyControllerStickers.buyPack(group, group.getSystemName(), null);
		}
	}
	
	/**
	 * Reapplies the stored group, for example to swap the price waiter for the formatted price
	 * once getPrice returns text.
	 */
	public void updateSvgGroup(){
		updateSvgGroup(group);
	}

	public void updateSvgGroup(SvgGroup group) {
		this.group = group;
		gridView.setNumColumns(group.getColumnsCount(getContext()));
		
		if (group.isForShare()){
			shopNotifyControllerStickers.show();
			shopNotifyControllerStickers.setPromptText(getContext().getString(R.string.edit_stickers_share_instagram_prompt));
			shopNotifyControllerStickers.setButtonText(getContext().getString(R.string.edit_stickers_share_instagram_button));
		}else if (!group.isFree()){
			shopNotifyControllerStickers.show();		
			shopNotifyControllerStickers.setPromptText(getContext().getString(R.string.edit_stickers_buy_prompt));
			// A null or empty price shows the waiter instead of a button label, until a later
			// updateSvgGroup call finds a price to format into the button text.
			if (TextUtils.isEmpty(group.getPrice())){
				shopNotifyControllerStickers.showWaiter();
			}else{
				String text = String.format(getContext().getString(R.string.edit_stickers_buy_button), group.getPrice());
				shopNotifyControllerStickers.setButtonText(text);
			}
		}else {
			shopNotifyControllerStickers.hide();
		}
	
		// The old items are cleared and the grid is sent back to the first row before the new
		// group loads. If the smooth scroll throws, the error is only logged and loading goes on.
		adapter.clear();
		gridView.setSelection(0);
		try{
			gridView.smoothScrollToPositionFromTop(0,0);
		}catch (Throwable e) {
			e.printStackTrace();
		}
		adapter.setItems(group);
		adapter.notifyDataSetChanged();
	}

	public void updateViews() {
		// A color of -1 skips this. Otherwise each item URL is removed as a key from the shared
		// SvgHash map before the grid redraws.
		if (this.group.getColor() != -1) {
			for (String url : this.group.getItems())
				SvgHash.getInstance().getMap().remove(url);

			adapter.notifyDataSetChanged();
		}
	}
}
