/*
 * Variant of the pro banner whose isShow drops the paid-pro-filters condition: the banner hides
 * only when everything is free, the pro version is unlocked or the model's flags say so, and it
 * shows when no model is stored.
 */
package com.torvirex.Camly.ui.edit.view.filter;

import android.content.Context;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.service.managers.ProUnlockManager;
import com.torvirex.Camly.service.model.UpgradeBannerModel;
import com.torvirex.Camly.utils.SettingsApp;

public class ShopNotifyControllerOnlyProNoHistory extends ShopNotifyControllerOnlyPro {
    @Override
    protected boolean isShow(Context context) {

        SettingsApp app = InitDI.Companion.injectSettingsApp();
        UpgradeBannerModel model = app.getUpgradeBannerModel();
        app.getSharingsCount();
        app.getUpgradeBannerShows();
        app.getProFiltersPaid();
        boolean allFree = app.isAllFree();

        if (allFree) { return false; }
        if (new ProUnlockManager(context).isProVersion()) { return false; }
        // With no stored model the banner shows, as in the parent rule.
        if (model == null) { return true; }
        if (!model.isShow()) { return false; }
        if (model.isByedAll()) { return false; }
        if (model.isBuyed()) { return false; }
        if (model.isDisabled()) { return false; }
        if (model.isInstalledAndFreeAll(context)) { return false; }
        return true;
    }
}
