/*
 * Handles the reply from PurchaseTrackInvoker. An error, a null response, or a status that is null
 * or false clears the old-purchases-sent-to-server flag in SettingsApp. A reply whose status is
 * true leaves that flag unchanged.
 */
package com.torvirex.Camly.utils;

import android.content.Context;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.service.invokers.ApiListener;
import com.torvirex.Camly.service.invokers.PurchaseTrackInvoker;

public class PurchaseTrackListenr implements ApiListener<PurchaseTrackInvoker.Response> {

    private Context context;

    public PurchaseTrackListenr(Context context) {
        this.context = context;
    }

    @Override
    public void onDataLoad(PurchaseTrackInvoker.Response response, Throwable throwable) {
        if (throwable != null || response == null || response.status == null || !response.status) {
            InitDI.Companion.injectSettingsApp().setOldPurchasesSendToServer(false);
        }
    }
}
