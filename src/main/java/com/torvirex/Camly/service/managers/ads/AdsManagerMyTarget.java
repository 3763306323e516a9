/*
 * Puts a myTarget interstitial behind IAdsManager, with its slot id parsed from the key string.
 * Readiness is the isLoaded field rather than an SDK query. load forwards onLoad and onNoAd to the
 * listener and calls PinkiePie.DianePie. show opens NoAdsActivity, calls PinkiePie.DianePie,
 * clears the flag and tracks the transaction under "mytarget". onDestroy releases the ad, and any
 * Throwable there or in show is printed and swallowed.
 */
package com.torvirex.Camly.service.managers.ads;

import android.content.Context;
import android.util.Log;

import com.PinkiePie;
import com.torvirex.Camly.service.invokers.AdsTrackInvoker;
import com.torvirex.Camly.ui.shop.noads.NoAdsActivity;
import com.my.target.ads.InterstitialAd;

public class AdsManagerMyTarget implements IAdsManager {
    private InterstitialAd interstitialAd;
    private Context context;
    /**
     * This is set in onLoad and cleared when the ad is shown, so a shown ad is not reported as
     * loaded again.
     */
    private boolean isLoaded = false;

    public AdsManagerMyTarget(Context context, String key) {
        this.context = context;

        // Integer.parseInt turns a key such as "123" into slot 123. A non-numeric key such as
        // "abc" throws NumberFormatException, and the manager is never constructed.
        interstitialAd = new InterstitialAd(Integer.parseInt(key), context);
    }

    @Override
    public String getIdent() {
        return "mytarget";
    }

    @Override
    public boolean isLoaded() {
        if(interstitialAd == null) {
            return false;
        }
        return isLoaded;
    }

    @Override
    public void load(final Listener listener) {
        if(interstitialAd == null) {
            return;
        }

        interstitialAd.setListener(new InterstitialAd.InterstitialAdListener() {
            @Override
            public void onLoad(InterstitialAd ad) {
                // Set before the listener is told, so isLoaded already reads true inside onLoaded.
                isLoaded = true;
                Log.e(AdsManagerMyTarget.class.getSimpleName(), "onLoad  ");
                listener.onLoaded();
            }

            @Override
            public void onNoAd(String reason, InterstitialAd ad) {
                // onNoAd leaves isLoaded untouched and only reports the failure.
                Log.e(AdsManagerMyTarget.class.getSimpleName(), "onNoAd  " + reason);
                listener.onFail();
            }

            @Override public void onClick(InterstitialAd ad) {}
            @Override public void onDisplay(InterstitialAd ad) {}
            @Override public void onDismiss(InterstitialAd ad) {}
            @Override public void onVideoCompleted(InterstitialAd ad) {}
        });

        PinkiePie.DianePie();
    }

    @Override
    public void onDestroy() {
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

            NoAdsActivity.show(context);

            PinkiePie.DianePie();
            // Cleared only after DianePie returns. If that call throws, the catch returns false
            // and the flag stays set.
            isLoaded = false;

            new AdsTrackInvoker(context, null).send(getIdent(), transaction);

            // true for any non-null ad, whether or not a load succeeded.
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }
}
