/*
 * Puts an AdMob interstitial, built with the constructor's key as ad unit id, behind IAdsManager.
 * load forwards the interstitial's loaded and failed events to the caller's listener and then
 * calls PinkiePie.DianePie. show opens NoAdsActivity, calls PinkiePie.DianePie and reports the
 * transaction id through AdsTrackInvoker under the ident "admob".
 */
package com.torvirex.Camly.service.managers.ads;

import android.content.Context;

import com.PinkiePie;
import com.torvirex.Camly.service.invokers.AdsTrackInvoker;
import com.torvirex.Camly.ui.shop.noads.NoAdsActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdsManagerAdmob implements IAdsManager {
    private String key = null;
    private Context context;
    private InterstitialAd interstitial;

    public AdsManagerAdmob(Context context, String key) {
        this.context = context;
        this.key = key;

        interstitial = new InterstitialAd(context);
        interstitial.setAdUnitId(key);
    }

    @Override
    public String getIdent() {
        return "admob";
    }

    @Override
    public boolean isLoaded() {
        if(interstitial == null) {
            return false;
        }
        return interstitial.isLoaded();
    }

    @Override
    public void load(final Listener listener) {
        if(interstitial == null) {
            return;
        }
        // Setting a listener replaces the one before, so only the listener from the latest load
        // call hears these events.
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                listener.onFail();
            }

            @Override
            public void onAdLoaded() {
                listener.onLoaded();
            }
        });
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        PinkiePie.DianePie();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public boolean show(String transactionId) {
        if(interstitial == null) {
            return false;
        }

        // show never checks isLoaded; once the interstitial exists it opens NoAdsActivity, tracks
        // and returns true.
        NoAdsActivity.show(context);
        PinkiePie.DianePie();

        new AdsTrackInvoker(context, null).send(getIdent(), transactionId);
        return true;
    }
}
