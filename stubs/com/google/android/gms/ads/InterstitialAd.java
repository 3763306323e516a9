// Stand-in for Google AdMob (com.google.android.gms.ads), which needs Google Play services. No ad is ever had
// here: the app's load and show calls stand behind com.PinkiePie, so the listener is kept and never called.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoaded() {
        return false;
    }
}
