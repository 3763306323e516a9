// Stand-in for the Appodeal ads SDK (com.appodeal.ads), which no registry serves. No ad is ever had here:
// initialize answers the interstitial callbacks with "failed to load", and nothing can be shown.
package com.appodeal.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.appodeal.ads.utils.Log;

public class Appodeal {
    public static final int INTERSTITIAL = 3;

    private static InterstitialCallbacks interstitialCallbacks;
    private static boolean initialized;

    public static void disableNetwork(Context context, String network) {
    }

    public static void setLogLevel(Log.LogLevel level) {
    }

    public static void disableLocationPermissionCheck() {
    }

    public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
        interstitialCallbacks = callbacks;
    }

    public static void initialize(Activity activity, String appKey, int adTypes) {
        initialized = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (interstitialCallbacks != null) interstitialCallbacks.onInterstitialFailedToLoad();
        });
    }

    public static boolean isInitialized(int adType) {
        return initialized;
    }

    public static boolean isLoaded(int adType) {
        return false;
    }

    public static boolean canShow(int adType, String placement) {
        return false;
    }
}
