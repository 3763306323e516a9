/*
 * Puts a Smaato interstitial behind IAdsManager, configured with publisher id idP and adspace id
 * idB. load resets the isLoaded flag, installs a listener that sets it on onReadyToShow and clears
 * it on failure, then starts asyncLoadNewBanner. show opens NoAdsActivity, calls
 * PinkiePie.DianePie and tracks the transaction under "smaato", returning true whenever the
 * interstitial exists.
 */
package com.torvirex.Camly.service.managers.ads;

import android.app.Activity;
import android.content.Context;

import com.PinkiePie;
import com.torvirex.Camly.service.invokers.AdsTrackInvoker;
import com.torvirex.Camly.ui.shop.noads.NoAdsActivity;
import com.smaato.soma.debug.Debugger;
import com.smaato.soma.interstitial.Interstitial;
import com.smaato.soma.interstitial.InterstitialAdListener;

public class AdsManagerSOMA implements IAdsManager {
    private Interstitial interstitial;
    private Context context;
    private String key = null;
    private boolean isLoaded = false;

    public AdsManagerSOMA(Context context, int idP, int idB) {
        this.context = context;
        this.key = key;

        // smaato
        Debugger.setDebugMode(3);

        // The context must be an Activity; any other Context makes this cast throw
        // ClassCastException, and construction fails.
        interstitial = new Interstitial((Activity) context);
        interstitial.getAdSettings().setPublisherId(idP);
        interstitial.getAdSettings().setAdspaceId(idB);
    }

    @Override
    public String getIdent() {
        return "smaato";
    }

    @Override
    public boolean isLoaded() {
        if(interstitial == null) {
            return false;
        }
        return isLoaded;
    }

    @Override
    public void load(final Listener listener) {
        if(interstitial == null) {
            return;
        }

        // Reset before each request, so isLoaded stays false until this request's onReadyToShow
        // rather than carrying over from an earlier one.
        isLoaded = false;

        interstitial.setInterstitialAdListener(new InterstitialAdListener() {
            @Override
            public void onReadyToShow() {
                isLoaded = true;
                listener.onLoaded();
            }

            @Override
            public void onWillOpenLandingPage() {
            }

            @Override
            public void onWillShow() {
            }

            @Override
            public void onWillClose() {
            }

            @Override
            public void onFailedToLoadAd() {
                listener.onFail();
                isLoaded = false;
            }
        });

        // Returns at once; the outcome arrives later through the listener set above.
        interstitial.asyncLoadNewBanner();
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public boolean show(String transactionId) {
        if(interstitial == null) {
            return false;
        }

        // show neither checks nor clears isLoaded, so the flag stays true after a show until the
        // next load resets it.
        NoAdsActivity.show(context);

        PinkiePie.DianePie();

        new AdsTrackInvoker(context, null).send(getIdent(), transactionId);

        return true;
    }
}
