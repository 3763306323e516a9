/*
 * Puts a com.facebook.ads interstitial, created from the given key, behind IAdsManager. load
 * passes the SDK's onAdLoaded and onError to the listener, ignores the display, dismiss, click and
 * impression events, and then calls PinkiePie.DianePie. show takes its result from
 * PinkiePie.DianePieNull and tracks the transaction under "fb" whatever that result is. onDestroy
 * releases the interstitial.
 */
package com.torvirex.Camly.service.managers.ads;

import android.content.Context;
import android.util.Log;

import com.PinkiePie;
import com.torvirex.Camly.service.invokers.AdsTrackInvoker;
import com.torvirex.Camly.ui.shop.noads.NoAdsActivity;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

public class AdsManagerFacebook implements IAdsManager {
    private InterstitialAd interstitialAd;
    private Context context;

    public AdsManagerFacebook(Context context, String key) {
        this.context = context;
        interstitialAd = new InterstitialAd(context, key);
    }

    @Override
    public String getIdent() {
        return "fb";
    }

    @Override
    public boolean isLoaded() {
        if(interstitialAd == null) {
            return false;
        }
        return interstitialAd.isAdLoaded();
    }

    @Override
    public void load(final Listener listener) {
        if(interstitialAd == null) {
            return;
        }

        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // A null adError gives an empty prefix, so the line still logs the raw error and
                // ad.
                Log.e(AdsManagerFacebook.class.getSimpleName(),
                        "" + (adError != null ? adError.getErrorCode() + " " + adError.getErrorMessage() : "")
                                + "       error=" + adError + " ad=" + ad);
                listener.onFail();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                listener.onLoaded();
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });

        PinkiePie.DianePie();
    }

    @Override
    public void onDestroy() {
        // Errors from destroy are printed and swallowed, so teardown never throws from here.
        try {
            if (interstitialAd != null) {
                interstitialAd.destroy();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean show(String transaction) {
        try {
            if (interstitialAd == null) {
                return false;
            }

            // NoAdsActivity opens only for a loaded ad that has not been invalidated. Otherwise
            // show still goes on to DianePieNull and tracking.
            if (interstitialAd.isAdLoaded() && !interstitialAd.isAdInvalidated()) {
                NoAdsActivity.show(context);
            }

            boolean isShow = PinkiePie.DianePieNull();

            // Runs even when isShow is false, before the result is returned.
            new AdsTrackInvoker(context, null).send(getIdent(), transaction);

            return isShow;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }
}
