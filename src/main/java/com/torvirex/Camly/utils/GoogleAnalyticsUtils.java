/*
 * Sends app analytics events to Firebase Analytics, the Facebook app-events logger and an
 * ActionsTrackHelper through one process-wide instance created by init. Each event bundle starts
 * with the stored campaign parameters from PromotionCampaignStorage, and each call to
 * getFirebaseAnalytics also copies those parameters into Firebase user properties. Every call to a
 * backend has its own try/catch that only prints the stack trace, so one failing backend does not
 * stop the others and no exception reaches the caller. getInstance() needs init or
 * getInstance(Context) to have run first.
 */
package com.torvirex.Camly.utils;

import android.content.Context;
import android.os.Bundle;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.service.invokers.ActionsTrackHelper;
import com.torvirex.Camly.service.invokers.PurchaseTrackInvoker;
import com.torvirex.Camly.service.managers.PromotionCampaignStorage;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GoogleAnalyticsUtils {

    /**
     * Null until the first init; after that it is never replaced, only its context is updated.
     */
    private static GoogleAnalyticsUtils instance;
    /**
     * Any of these three stays null if its constructor step threw; calls on it then throw inside
     * their try blocks, and those calls are printed and skipped.
     */
    private FirebaseAnalytics firebaseAnalytics;
    private AppEventsLogger faceBookLogger;
    private ActionsTrackHelper actionsTrackHelper;
    /**
     * Last name passed to setScreen or trackScreen, returned by getScreen; empty until one of them
     * runs.
     */
    private String currentScreen = "";
    /**
     * Overwritten by each later init, so storage reads, Utils.getActivity and PurchaseTrackInvoker
     * use the most recent caller's context.
     */
    private Context context;

    /**
     * Each backend is built in its own try block, so a failure in one still leaves the others
     * usable. The device id from SettingsApp is set both as the Firebase user id and as the
     * "DeviceId" user property.
     */
    private GoogleAnalyticsUtils(Context context) {
        this.context = context;
        try {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            firebaseAnalytics.setAnalyticsCollectionEnabled(true);
            firebaseAnalytics.setUserId(InitDI.Companion.injectSettingsApp().getDeviceId());
            firebaseAnalytics.setUserProperty("DeviceId", InitDI.Companion.injectSettingsApp().getDeviceId());
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            faceBookLogger = AppEventsLogger.newLogger(context);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            actionsTrackHelper = new ActionsTrackHelper(context);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private ActionsTrackHelper getActionsTrackHelper() {
        return actionsTrackHelper;
    }

    /**
     * Returns a new bundle on each call, read fresh from storage, so later campaign changes reach
     * the next event. A null or empty map gives an empty bundle, and entries with a null key are
     * skipped.
     */
    private Bundle getBundleForFirebaseAnalytics() {
        Bundle bundle;
        bundle = new Bundle();


        Map<String, String> params = new PromotionCampaignStorage(context).getUtmParams();
        if (params != null && params.size() > 0) {
            Iterator<Map.Entry<String, String>> i = params.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<String, String> pair = i.next();
                if (pair.getKey() != null) {
                    bundle.putString(pair.getKey(), pair.getValue());

                    // utm_ keys are also added without the prefix
                    if (pair.getKey().startsWith("utm_")) {
                        // For example, the entry utm_source=ads is stored both as "utm_source" and
                        // as "source" with the value "ads".
                        bundle.putString(pair.getKey().replace("utm_", ""), pair.getValue());
                    }
                }
            }

        }
        return bundle;
    }

    private AppEventsLogger getFaceBookLogger() {
        return faceBookLogger;
    }

    /**
     * Before returning, it writes every stored campaign parameter as a Firebase user property on
     * each call. If that fails, the error is printed and the instance is still returned.
     */
    private FirebaseAnalytics getFirebaseAnalytics() {
        try {

            Map<String, String> params = new PromotionCampaignStorage(context).getUtmParams();
            if (params != null && params.size() > 0) {
                Iterator<Map.Entry<String, String>> i = params.entrySet().iterator();
                while (i.hasNext()) {
                    Map.Entry<String, String> pair = i.next();
                    firebaseAnalytics.setUserProperty(pair.getKey(), pair.getValue());
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return firebaseAnalytics;
    }

    public static GoogleAnalyticsUtils getInstance() {
        if (instance == null) {
            throw new NullPointerException("Instance is null. " +
                    "Call init() before.");
        }
        return instance;
    }

    /**
     * Runs init first, so after the first call this only swaps the stored context before returning
     * the existing instance.
     */
    public static GoogleAnalyticsUtils getInstance(Context context) {
        init(context);
        return getInstance();
    }

    /**
     * Only the first call builds the backends; they keep the context given then, while later calls
     * change only the context field.
     */
    public static void init(Context context) {
        if (instance != null) {
            instance.context = context;
            return;
        }
        instance = new GoogleAnalyticsUtils(context);
    }

    /**
     * Price is cast to float and used for both PRICE and VALUE, e.g. 4.99 with quantity 1 gives
     * PRICE 4.99 and VALUE 4.99.
     */
    private void trackPurchaseToFirebase(String transactionId, String name, String categoryId, String categoryName, double price, long quantity, String currency) {
        try {
            Bundle bundle = getBundleForFirebaseAnalytics();
            bundle.putString(FirebaseAnalytics.Param.TRANSACTION_ID, transactionId);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, categoryId);
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, categoryName);
            bundle.putFloat(FirebaseAnalytics.Param.PRICE, (float) price);
            bundle.putLong(FirebaseAnalytics.Param.QUANTITY, quantity);
            bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency);
            bundle.putFloat(FirebaseAnalytics.Param.VALUE, (float) price);

            getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, bundle);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public String getScreen() {
        return currentScreen;
    }

    public void logEvent(String eventName, List<kotlin.Pair<String, String>> values) {
        // Stays null if building the bundle throws; Firebase and Facebook then receive a null
        // bundle.
        Bundle bundle = null;
        try {
            bundle = getBundleForFirebaseAnalytics();

            if (values != null) {
                for (kotlin.Pair<String, String> p : values) {
                    // These keys are written after the campaign entries, so a pair whose key
                    // matches a campaign key replaces that value.
                    bundle.putString(p.getFirst(), p.getSecond());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            getFirebaseAnalytics().logEvent(eventName, bundle);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            getFaceBookLogger().logEvent(eventName, bundle);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            // The helper gets the raw pair list, without the campaign parameters that were added
            // to the bundle.
            getActionsTrackHelper().track(eventName, values);
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Null pairs and a null array are dropped, so logEvent("x", null, pairA) sends a list holding
     * only pairA.
     */
    public void logEvent(String eventName, kotlin.Pair<String, String>... values) {
        List<kotlin.Pair<String, String>> listValues = new ArrayList<>();

        if (values != null) {
            for (kotlin.Pair<String, String> p : values) {
                if (p != null) listValues.add(p);
            }
        }
        logEvent(eventName, listValues);
    }

    public void setScreen(String currentScreen) {
        try {
            // currentScreen is set before the Firebase call, so getScreen reflects the new name
            // even if Firebase fails.
            this.currentScreen = currentScreen;
            getFirebaseAnalytics().setCurrentScreen(Utils.getActivity(context), currentScreen, currentScreen);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            Bundle bundle = new Bundle();
            // The "" + prefix turns a null screen name into the text "null".
            bundle.putString("title", "" + currentScreen);
            getFaceBookLogger().logEvent("view_screen", bundle);
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Maps category, event and label onto Firebase item fields of a "view_item" event. This goes
     * to Firebase only, not to Facebook or the helper.
     */
    public void trackEvent(String category, String event, String label) {
        try {
            Bundle bundle = getBundleForFirebaseAnalytics();
            bundle.putString("item_category", category);
            bundle.putString("item_name", event);
            bundle.putString("item_id", label);

            getFirebaseAnalytics().logEvent("view_item", bundle);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void trackPurchase(String transactionId, String description, String itemId, String category, double price, long quantity, String currency, String screenName) {

        try {
            // Goes through logEvent, so the purchase reaches all three backends with the campaign
            // parameters. Each value is turned into text: price 2.99 becomes "2.99", and a null id
            // becomes "null". itemId fills both ITEM_NAME and ITEM_ID.
            logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE
                    , new kotlin.Pair<>(FirebaseAnalytics.Param.ITEM_NAME, "" + itemId)
                    , new kotlin.Pair<>("screen_name", "" + screenName)
                    , new kotlin.Pair<>(FirebaseAnalytics.Param.ITEM_CATEGORY, "" + category)
                    , new kotlin.Pair<>(FirebaseAnalytics.Param.PRICE, "" + price)
                    , new kotlin.Pair<>(FirebaseAnalytics.Param.VALUE, "" + price)
                    , new kotlin.Pair<>(FirebaseAnalytics.Param.CURRENCY, "" + currency)
                    , new kotlin.Pair<>(FirebaseAnalytics.Param.ITEM_ID, "" + itemId)
                    , new kotlin.Pair<>(FirebaseAnalytics.Param.QUANTITY, "" + quantity)
                    , new kotlin.Pair<>(FirebaseAnalytics.Param.TRANSACTION_ID, "" + transactionId)
            );
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            // Also reports the purchase to the server; PurchaseTrackListenr handles a failed
            // reply.
            new PurchaseTrackInvoker(context, new PurchaseTrackListenr(context)).send(transactionId, itemId, screenName);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Does the same work as setScreen: it updates currentScreen, sets the Firebase screen and logs
     * "view_screen" to Facebook.
     */
    public void trackScreen(String currentScreen) {
        try {
            this.currentScreen = currentScreen;
            getFirebaseAnalytics().setCurrentScreen(Utils.getActivity(context), currentScreen, currentScreen);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            Bundle bundle = new Bundle();
            bundle.putString("title", "" + currentScreen);
            getFaceBookLogger().logEvent("view_screen", bundle);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
