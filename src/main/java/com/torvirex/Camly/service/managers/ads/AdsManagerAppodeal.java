/*
 * Runs Appodeal interstitials behind IAdsManager for an Activity and placement id. The constructor
 * disables the facebook network, and vungle below Lollipop, sets verbose logging and skips the
 * location permission check. load gives the listener an answer at once when the SDK is initialized
 * or an ad is already loaded. Otherwise it installs callbacks, initializes the SDK and arms a 5
 * second failure timer. A per-call flag is set by whichever answer comes first, and later answers
 * check it and stay silent. Once a load event arrives, the callbacks are swapped for logging-only
 * ones.
 */
package com.torvirex.Camly.service.managers.ads;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.PinkiePie;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.InterstitialCallbacks;
import com.appodeal.ads.utils.Log;
import com.torvirex.Camly.service.invokers.AdsTrackInvoker;
import com.torvirex.Camly.ui.shop.noads.NoAdsActivity;

import java.util.concurrent.atomic.AtomicBoolean;

public class AdsManagerAppodeal implements IAdsManager {
    private Activity context;
    private String placementId;

    /**
     * Passed to Appodeal.initialize in load, and used only there.
     */
    String appKey = "YOUR_APPODEAL_APP_KEY";

    public AdsManagerAppodeal(Activity context, String placementId) {
        this.context = context;
        this.placementId = placementId;

        Appodeal.disableNetwork(context,"facebook");

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Appodeal.disableNetwork(context, "vungle"); //vungle требует Android 5.0 или выше
        }

        Appodeal.setLogLevel(Log.LogLevel.verbose);
        Appodeal.disableLocationPermissionCheck();
    }

    @Override
    public String getIdent() {
        return "appodeal";
    }

    @Override
    public boolean isLoaded() {
        // Readiness comes from Appodeal.canShow for this placement and not from any load outcome,
        // so it can be true without a load call.
        return Appodeal.canShow(Appodeal.INTERSTITIAL, placementId);
    }

    @Override
    public void load(final Listener listener) {
        // Created fresh on each call and shared by that call's SDK callbacks and timer, so each
        // load call answers its listener no more than once.
        final AtomicBoolean isActionSended = new AtomicBoolean(false);

        // With a null listener load does nothing, not even initialize.
        if(listener != null) {
            // An initialized SDK is answered right away: a loaded interstitial gives onLoaded,
            // otherwise onFail, and no new load is started.
            if(Appodeal.isInitialized(Appodeal.INTERSTITIAL)) {
                if(Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
                    if(!isActionSended.get()) {
                        isActionSended.set(true);
                        listener.onLoaded();
                    }
                } else {
                    if(!isActionSended.get()) {
                        isActionSended.set(true);
                        listener.onFail();
                    }
                }
            } else {
                // Not initialized but already holding an interstitial, so it answers onLoaded
                // without calling initialize.
                if(Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
                    if(!isActionSended.get()) {
                        isActionSended.set(true);
                        listener.onLoaded();
                    }
                } else {
                    // Installed before initialize so that the first load event from the SDK
                    // reaches this listener.
                    Appodeal.setInterstitialCallbacks(new InterstitialCallbacks() {
                        @Override
                        public void onInterstitialLoaded(boolean isPrecache) {
                            if(!isActionSended.get()) {
                                isActionSended.set(true);
                                listener.onLoaded();
                            }

                            // Swapping in logging-only callbacks detaches this listener, so later
                            // load events cannot call it again.
                            removeInterstitialCallbacks();
                            android.util.Log.d("Appodeal", "onInterstitialLoaded" + " isPrecache=" + isPrecache);
                        }

                        @Override
                        public void onInterstitialFailedToLoad() {
                            if(!isActionSended.get()) {
                                isActionSended.set(true);
                                listener.onFail();
                            }

                            removeInterstitialCallbacks();
                            android.util.Log.d("Appodeal", "onInterstitialFailedToLoad");
                        }

                        @Override
                        public void onInterstitialShown() {
                            android.util.Log.d("Appodeal", "onInterstitialShown");
                        }
                        @Override
                        public void onInterstitialClicked() {
                            android.util.Log.d("Appodeal", "onInterstitialClicked");
                        }
                        @Override
                        public void onInterstitialClosed() {
                            android.util.Log.d("Appodeal", "onInterstitialClosed");
                        }
                    });

                    Appodeal.initialize(context, appKey, Appodeal.INTERSTITIAL);

                    // Report a failure if nothing has answered within 5 seconds
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if(!isActionSended.get()) {
                                    isActionSended.set(true);
                                    listener.onFail();
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }, 5000);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public boolean show(String transaction) {
        // NoAdsActivity opens before anything is checked. Tracking happens only when
        // PinkiePie.DianePieNull returns true, and show returns that same value.
        NoAdsActivity.show(context);

        boolean isShow = PinkiePie.DianePieNull();
        if(isShow) {
            new AdsTrackInvoker(context, null).send(getIdent(), transaction);
        }

        return isShow;
    }

    /**
     * Replaces the active callbacks with ones that only log, so no load listener is kept by the
     * SDK.
     */
    private void removeInterstitialCallbacks() {
        Appodeal.setInterstitialCallbacks(new InterstitialCallbacks() {
            @Override
            public void onInterstitialLoaded(boolean isPrecache) {
                android.util.Log.d("Appodeal", "empty listener - "
                        + "onInterstitialLoaded" + "  isPrecache=" + isPrecache);
            }

            @Override
            public void onInterstitialFailedToLoad() {
                android.util.Log.d("Appodeal", "empty listener -onInterstitialFailedToLoad");
            }

            @Override
            public void onInterstitialShown() {
                android.util.Log.d("Appodeal", "empty listener -onInterstitialShown");
            }
            @Override
            public void onInterstitialClicked() {
                android.util.Log.d("Appodeal", "empty listener -onInterstitialClicked");
            }
            @Override
            public void onInterstitialClosed() {
                android.util.Log.d("Appodeal", "empty listener -onInterstitialClosed");
            }
        });
    }
}
