/*
 * Sticker version of the shop notification controller. bindViews keeps the container and creates
 * the StickersFactory. When a SvgGroup is shared or bought, the factory records it,
 * EVENT_STICKERS_UPDATED is broadcast and the panel's views are refreshed. setPanel must be called
 * before either callback fires, or updateViews runs on null.
 */
package com.torvirex.Camly.ui.edit.view.design.stickers;

import android.content.Intent;
import android.view.ViewGroup;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.ui.BaseActivity;
import com.torvirex.Camly.ui.edit.view.design.stickers.model.StickersFactory;
import com.torvirex.Camly.ui.edit.view.filter.ShopNotifyController;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.biling.Purchase;

public class ShopNotifyControllerStickers extends ShopNotifyController {
    public static final String EVENT_STICKERS_UPDATED = "com.torvirex.Camly.ui.edit.view.design.stickers.EVENT_STICKERS_UPDATED";
    private ViewGroup layout;
    private StickersFactory stickersFactory;
    private SvgListPanel svgListPanel;

    @Override
    public void hide() {
        // 8 is View.GONE.
        this.layout.setVisibility(8);
        unregisterReceiver();
    }

    @Override
    protected void bindViews(ViewGroup viewGroup) {
        this.layout = viewGroup;
        this.stickersFactory = new StickersFactory(viewGroup.getContext());
        super.bindViews(viewGroup);
    }

    @Override
    protected void onInstagramShared(Object obj) {
        // Objects that are not a SvgGroup are ignored.
        if (obj instanceof SvgGroup) {
            this.stickersFactory.onStickerShared((SvgGroup) obj);
            this.context.sendBroadcast(new Intent(EVENT_STICKERS_UPDATED));
            this.svgListPanel.updateViews();
        }
    }

    @Override
    protected void onPurchased(Object obj, Purchase purchase) {
        if (obj instanceof SvgGroup) {
            Utils.googleActionSend("stickers", "buy", "", this.context);
            BaseActivity baseActivity = this.context;
            String orderId = purchase.getOrderId();
            String sku = purchase.getSku();
            String sku2 = purchase.getSku();
            SvgGroup svgGroup = (SvgGroup) obj;
            // Sends the purchase with the SKU passed twice, the group's price and currency, and a
            // quantity of 1.
            Utils.googleItemSend(baseActivity, orderId, sku, sku2, "sticker", svgGroup.getPriceValue(), 1L, svgGroup.getPriceCurrencyCode(), GoogleAnalyticsUtils.getInstance(this.context).getScreen());
            this.stickersFactory.onStickerByed(svgGroup);
            this.context.sendBroadcast(new Intent(EVENT_STICKERS_UPDATED));
            this.svgListPanel.updateViews();
        }
    }

    public void show() {
        // On the subscribed path hide() unregisters the receiver, but the registerReceiver call
        // below registers it again, so it ends up registered in both cases.
        if (InitDI.Companion.injectSubscriptionManagerHelper().isSubscriptionPurchased()) {
            hide();
        } else {
            // 0 is View.VISIBLE.
            this.layout.setVisibility(0);
        }
        registerReceiver();
    }

    public void setPanel(SvgListPanel svgListPanel) {
        this.svgListPanel = svgListPanel;
    }
}
