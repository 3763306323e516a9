/*
 * Stands in for an ad source by showing the subscription screen. Loading finishes at once and the
 * source always reports that it is loaded. Each show opens the subscription activity and sends a
 * tracking event tagged "camly" with the caller's place.
 */
package com.torvirex.Camly.service.managers.ads;

import android.content.Context;

import com.torvirex.Camly.service.invokers.AdsTrackInvoker;
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.SubscriptionActivity;

public class AdsManagerSubscription implements IAdsManager {
    private String key;
    private Context context;

    public AdsManagerSubscription(Context context, String key) {
        this.context = context;
        this.key = key;
    }

    @Override
    public String getIdent() {
        return "camly";
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void load(final Listener listener) {
        // The listener is called back on the same thread before load returns, so callers go on at
        // once and onFail is never reached here.
        listener.onLoaded();
    }

    @Override
    public boolean isLoaded() {
        return true;
    }

    @Override
    public boolean show(String place) {
        SubscriptionActivity.Companion.show(context);
        new AdsTrackInvoker(context, null).send(getIdent(), place);
        return true;
    }


}
