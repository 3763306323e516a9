// Stand-in for the Smaato SOMA ads SDK (com.smaato.soma), which no registry serves. No ad is ever had here:
// each load answers "failed to load" on the main thread.
package com.smaato.soma.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.smaato.soma.AdSettings;

public class Interstitial {
    private final AdSettings adSettings = new AdSettings();
    private InterstitialAdListener listener;

    public Interstitial(Activity activity) {
    }

    public AdSettings getAdSettings() {
        return adSettings;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void asyncLoadNewBanner() {
        final InterstitialAdListener current = listener;
        if (current != null) new Handler(Looper.getMainLooper()).post(current::onFailedToLoadAd);
    }
}
