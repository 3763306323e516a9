/*
 * A shop notification panel for backgrounds and frames, built on the shared ShopNotifyController.
 * After a purchase or an Instagram share it sends analytics, broadcasts
 * `EVENT_BACKGROUNDS_UPDATED`, and asks the attached fragment to refresh its purchases. `setPanel`
 * must be called before those callbacks, because the fragment is used without a null check. `show`
 * hides the panel while a subscription is active, and `hide` also unregisters the receiver.
 */
package com.torvirex.Camly.ui.edit.view.design.instasize;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.ui.edit.view.design.instasize.model.BackgroundFactory;
import com.torvirex.Camly.ui.edit.view.design.instasize.model.BackgroundItem;
import com.torvirex.Camly.ui.edit.view.design.instasize.model.FrameItem;
import com.torvirex.Camly.ui.edit.view.filter.ShopNotifyController;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.biling.Purchase;

public class ShopNotifyControllerBackgrounds extends ShopNotifyController {

    private BackgroundFactory backgroundFactory;
    private SizeViewFragment fragment;

    /**
     * Broadcast action sent after a background or frame is purchased, or a background is shared.
     */
    public static final String EVENT_BACKGROUNDS_UPDATED = "com.torvirex.Camly.ui.edit.view.size.EVENT_BACKGROUNDS_UPDATED";

    @Override
    protected void bindViews(ViewGroup baseLayout) {
        backgroundFactory = new BackgroundFactory();
        super.bindViews(baseLayout);
    }

    /**
     * Calls the parent's hide, which bypasses this class's override of hide.
     */
    public void remove() {
        super.hide();
    }

    @Override
    public void hide() {
        baseLayout.setVisibility(View.GONE);
        unregisterReceiver();
    }

    /**
     * Both branches report the SKU as item id and name, quantity 1, and the price value and
     * currency read from the item. A BackgroundItem and a FrameItem each trigger their own branch.
     */
    @Override
    protected void onPurchased(Object item, Purchase purchase) {
        if (item instanceof BackgroundItem) {
            Utils.googleActionSend("stickers", "bg", "", context);

            Utils.googleItemSend(
                    context,
                    purchase.getOrderId(),
                    purchase.getSku(),
                    purchase.getSku(),
                    "bg",
                    ((BackgroundItem) item).getPriceValue(),
                    1L,
                    ((BackgroundItem) item).getPriceCurrencyCode(),
                    GoogleAnalyticsUtils.getInstance(context).getScreen());

            context.sendBroadcast(new Intent(EVENT_BACKGROUNDS_UPDATED));
            fragment.updatePurchases();
        }


        if (item instanceof FrameItem) {
            Utils.googleActionSend("stickers", "frame", "", context);

            Utils.googleItemSend(
                    context,
                    purchase.getOrderId(),
                    purchase.getSku(),
                    purchase.getSku(),
                    "frame",
                    ((BackgroundItem) item).getPriceValue(),
                    1L,
                    ((BackgroundItem) item).getPriceCurrencyCode(),
                    GoogleAnalyticsUtils.getInstance(context).getScreen());
            FrameItem frameItem = (FrameItem) item;

            context.sendBroadcast(new Intent(EVENT_BACKGROUNDS_UPDATED));
            fragment.updatePurchases();

        }

    }

    /**
     * Only a shared BackgroundItem causes the broadcast and the purchase refresh; other item types
     * are ignored.
     */
    @Override
    protected void onInstagramShared(Object item) {
        if (item instanceof BackgroundItem) {
            BackgroundItem backgroundItem = (BackgroundItem) item;
            context.sendBroadcast(new Intent(EVENT_BACKGROUNDS_UPDATED));
            fragment.updatePurchases();
        }


    }

    /**
     * With a subscription, hide() unregisters the receiver and registerReceiver then registers it
     * again, so the receiver ends up registered in both branches.
     */
    public void show() {
        if (InitDI.Companion.injectSubscriptionManagerHelper().isSubscriptionPurchased()) {
            hide();
        } else {
            baseLayout.setVisibility(View.VISIBLE);
        }
        registerReceiver();
    }

    public void setPanel(SizeViewFragment panel) {
        this.fragment = panel;
    }

}
