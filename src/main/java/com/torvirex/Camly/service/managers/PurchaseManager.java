/*
 * Records in-app purchases from the billing inventory into app settings as a purchased flag and a
 * purchase date per product code. updatePurchases passes each purchase to updatePurchase, which
 * drops invalid entries, divides the time by 1000 and calls setPurchased. setPurchased never lets
 * a stored date move backward.
 */
package com.torvirex.Camly.service.managers;

import android.content.Context;
import android.text.TextUtils;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.utils.SettingsApp;
import com.torvirex.Camly.utils.biling.Inventory;
import com.torvirex.Camly.utils.biling.Purchase;

public class PurchaseManager {

    private Context context;
    private SettingsApp settings;

    public PurchaseManager(Context context) {
        this.context = context;
        settings = InitDI.Companion.injectSettingsApp();
    }

    private boolean isPurchaseCorrect(Purchase purchase) {
        if (purchase == null) return false;
        String productCode = purchase.getSku();
        long purchaseTime = purchase.getPurchaseTime();

        if (TextUtils.isEmpty(productCode)) return false;
        // Written as a negation so that zero and negative times are both rejected.
        if (!(purchaseTime > 0)) return false;

        return true;
    }

    public long getPurchaseDate(String productCode) {
        return settings.getPurchaseDate(productCode);
    }

    public boolean isPurchased(String productCode) {
        return settings.isPurchased(productCode);
    }

    public void setPurchased(String productCode, long purchaseTime) {
        if (TextUtils.isEmpty(productCode)) return;
        // Keeps the later of the incoming and stored dates, e.g. stored 500 and incoming 300
        // leaves 500.
        purchaseTime = Math.max(purchaseTime, getPurchaseDate(productCode));
        settings.setPurchased(productCode, true);
        settings.setPurchaseDate(productCode, purchaseTime);
    }

    public void updatePurchase(Purchase purchase) {
        if (!isPurchaseCorrect(purchase)) return;
        String productCode = purchase.getSku();
        long purchaseTime = purchase.getPurchaseTime();
        // Integer division drops the remainder, so a purchase time of 2500 is stored as 2.
        setPurchased(productCode, purchaseTime / 1000);
    }

    public void updatePurchases(Inventory inventory) {
        if (inventory == null) return;
        if (inventory.getAllPurchases() == null) return;
        // An empty list returns early, as a null one does, and nothing in settings changes.
        if (inventory.getAllPurchases().size() == 0) return;

        for (Purchase purchase : inventory.getAllPurchases()) {
            updatePurchase(purchase);
        }
    }
}
