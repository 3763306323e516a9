package com.torvirex.Camly.service.managers;

import android.content.Context;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.service.model.UpgradeBannerModel;
import com.torvirex.Camly.utils.SettingsApp;

/**
 * The PRO unlock: a PRO build (R.bool.isProVersion), or a free config the server signed for this
 * device (SettingsApp.isAllFree checks the signature on each read). Nothing else unlocks.
 */
public class ProUnlockManager {
    private final Context context;

    public ProUnlockManager(Context context) {
        this.context = context;
    }

    public boolean isProVersion() {
        return context.getResources().getBoolean(R.bool.isProVersion) || InitDI.Companion.injectSettingsApp().isAllFree();
    }

    /** Makes the products free and removes the ads, only for PRO. */
    public void unlockIfNeeded() {
        if (!isProVersion())
            return;
        SettingsApp settings = InitDI.Companion.injectSettingsApp();
        settings.setProductsFree(true);
        settings.setNoAds(true);
    }

    /** For PRO, marks the banner's bundle and each of its products as bought. */
    public void addBoughtProductsIfNeeded(UpgradeBannerModel model) {
        if (model == null || !isProVersion())
            return;
        model.addByed(model.getProduct_id());
        if (model.getProducts() != null)
            for (UpgradeBannerModel.Product product : model.getProducts())
                if (product != null)
                    model.addByed(product.getSystem_name());
    }
}
