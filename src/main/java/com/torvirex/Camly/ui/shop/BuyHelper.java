/*
 * Wraps an IabHelper to run in-app billing for an activity: onCreate creates the helper and starts
 * asynchronous setup, and work requested before setup succeeds is queued in onHelperInitList and
 * run from the setup listener. buyPackage launches a purchase with a payload derived from the SKU,
 * and the host must forward onActivityResult so the helper can finish the flow. The purchase
 * listener then checks the result, the developer payload and the order id, records a passing
 * purchase with PurchaseManager, calls onPurchaseApplay and broadcasts PURCHASE_APPLAY. The
 * protected on* methods are hooks a subclass overrides. onDestroy disposes and nulls mHelper, and
 * every listener treats a null helper as disposed and returns early.
 */
package com.torvirex.Camly.ui.shop;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.service.invokers.GvmTrackInvoker;
import com.torvirex.Camly.service.managers.PurchaseManager;
import com.torvirex.Camly.utils.SettingsApp;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.biling.IabHelper;
import com.torvirex.Camly.utils.biling.IabResult;
import com.torvirex.Camly.utils.biling.Inventory;
import com.torvirex.Camly.utils.biling.Purchase;

import java.util.ArrayList;
import java.util.List;

public class BuyHelper {
    private static final String TAG = "BuyHelper";

    // Enables debug logging of the billing helper
    boolean isDebug = true;

    /**
     * Used for dialogs, string resources, the purchase flow and the success broadcast.
     */
    private AppCompatActivity activity;
    /**
     * Null before onCreate and after onDestroy.
     */
    private IabHelper mHelper;

    /**
     * Broadcast action sent only after a purchase passes every check and is recorded.
     */
    public static final String PURCHASE_APPLAY = "com.torvirex.Camly.ui.shop.BuyHelper.PURCHASE_APPLAY";

    public BuyHelper(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * The payload is a pure function of the SKU, so verifyDeveloperPayload can recompute it from
     * the returned purchase without storing anything between launch and result.
     */
    private String generateDeveloperPayload(String sku) {
        return Utils.md5(sku + "PAYLOAD_SALT_PLACEHOLDER");
    }

    /**
     * Accepts the purchase (returns true) when any input is missing: no activity, no purchase, an
     * empty order id, the GMV check disabled, or an empty token before or after decoding.
     */
    private boolean verifyOrderId(Purchase purchase) {
        if(activity == null)
            return true;

        if(purchase == null)
            return true;

        String gmvOrderId = purchase.getOrderId();

        if(TextUtils.isEmpty(gmvOrderId))
            return true;

        SettingsApp settingsApp = InitDI.Companion.injectSettingsApp();

        String gmvToken = settingsApp.getGmvToken();

        if (settingsApp.getGmvDisabled())
            return true;

        if (TextUtils.isEmpty(gmvToken))
            return true;

        gmvToken = Utils.base64Decode(gmvToken);

        // Checked again because the decoded value can itself be empty, which also accepts.
        if(TextUtils.isEmpty(gmvToken))
            return true;

        // The order id must start with the decoded token followed by a dot: with a token of ABC,
        // ABC.123 passes while ABCD.1 and XYZ.1 fail.
        if(gmvOrderId.startsWith(gmvToken+"."))
            return true;

        return false;
    }

    /**
     * Shows a dialog with a single OK button; any Throwable from building or showing it is printed
     * instead of reaching the caller.
     */
    void alert(String message) {
        try {
            AlertDialog.Builder bld = new AlertDialog.Builder(activity);
            bld.setMessage(message);
            bld.setNeutralButton("OK", null);
            Log.d(TAG, "Showing alert dialog: " + message);
            bld.create().show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // ------------------------------------------------------------------------------------------------
    // HELPER INIT

    IabHelper.OnIabSetupFinishedListener onIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
        // On failure isHelperInit stays false, so queued requests never run.
        public void onIabSetupFinished(IabResult result) {
            Log.d(TAG, "Setup finished.");

            if (!result.isSuccess()) {
                Log.d(TAG, "Problem setting up in-app billing: " + result);
                onFailedToCreateIabHelper(result);
                return;
            }

            // Set before the queue runs so calls from now on query directly instead of queueing.
            isHelperInit = true;

            // Run the requests queued before setup completed
            for(Runnable runnable : onHelperInitList)
                runnable.run();
        }
    };

    private boolean isHelperInit;
    /**
     * Requests waiting for setup; run in insertion order by the setup listener.
     */
    private List<Runnable> onHelperInitList = new ArrayList<>();

    /**
     * Must run before buyPackage, which uses mHelper without a null check; getInventory simply
     * does nothing while mHelper is null.
     */
    public void onCreate() {
        Log.d(TAG, "Creating IAB helper.");
        {
            String googlePublicKey = "GOOGLE_PLAY_LICENSE_KEY_PLACEHOLDER";
            mHelper = new IabHelper(this.activity, googlePublicKey);

            mHelper.enableDebugLogging(isDebug);
        }


        Log.d(TAG, "Starting setup.");
        // Setup completes asynchronously and reports through onIabSetupFinishedListener.
        mHelper.startSetup(onIabSetupFinishedListener);
    }

    /**
     * Nulling mHelper makes getInventory and onActivityResult no-ops and makes pending listeners
     * return early.
     */
    public void onDestroy() {
        Log.d(TAG, "Destroying helper.");
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

    protected void onFailedToCreateIabHelper(IabResult result) {
        SettingsApp settingsApp = InitDI.Companion.injectSettingsApp();

        // The stored flag limits this alert to once; it is set even when isAllFree suppresses the
        // alert, so the alert is not shown later either.
        if (!settingsApp.getIsGoogleUnAvailablewShowed()) {
            settingsApp.setIsGoogleUnAvailablewShowed(true);
            if (!settingsApp.isAllFree())
                alert(activity.getString(R.string.shop_buy_error_dialog_market_not_exist));
        }
    }



    // ------------------------------------------------------------------------------------------------
    // PURCHASE PACKAGE

    public void buyPackage(String sku) {
        // The result returns through onActivityResult to handleActivityResult and then to
        // mPurchaseFinishedListener.
        Log.d(TAG, "Launching purchase flowPercent for gas.");

        String payload = generateDeveloperPayload(sku);
        mHelper.launchPurchaseFlow(activity, sku, RC_REQUEST,
                mPurchaseFinishedListener, payload);
    }

    /**
     * Empty hooks by default; a subclass overrides the ones it needs.
     */
    protected void onPurchaseFailed(Purchase purchase) {
    }

    protected void onPurchaseVerifyFailed(Purchase purchase) {
        alert(activity.getString(R.string.shop_buy_error_dialog_verify_error));
    }

    /**
     * Reports the order id through GvmTrackInvoker when a purchase exists, printing any error,
     * then offers a dialog to cancel or email support.
     */
    protected void onPurchaseVerifyOrderIdFailed(Purchase purchase) {
        if (purchase != null) {
            try  {
                new GvmTrackInvoker(activity, null).sendOrderId(purchase.getOrderId());
            } catch (Throwable e) {
                try  {
                    e.printStackTrace();
                } catch (Throwable e2) {
                    e2.printStackTrace();
                    return;
                }
            }
        }

        try {
            AlertDialog.Builder bld = new AlertDialog.Builder(activity);
            bld.setMessage(R.string.shop_buy_error_dialog_verify_order_id_error);
            bld.setNeutralButton(R.string.shop_buy_error_dialog_verify_order_id_button_cancel, null);
            bld.setPositiveButton(R.string.shop_buy_error_dialog_verify_order_id_button_send_email, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String lng = Utils.getLocale();
                    String appName = activity.getResources().getString(R.string.app_name_for_useragent);
                    String osVersion = Build.VERSION.RELEASE;
                    String appVersion = Utils.getApplicationVersion(activity);

                    // The subject lists locale, OS release, app version and app name in that
                    // order; the body carries the order id, empty when purchase is null, and the
                    // device id.
                    String subject = String.format("Payment Issue [Android, %s, %s, %s, %s]", lng, osVersion, appVersion, appName);
                    String body = String.format("\n\n------ This information required for support ------\nTransaction ID: %s\nUID: %s\n", (purchase != null ? purchase.getOrderId() : ""), InitDI.Companion.injectSettingsApp().getDeviceId());
                    Utils.sendEmail(activity.getString(R.string.about_mail_recipient), subject, body, activity);
                    dialog.dismiss();
                }
            });
            bld.create().show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Called after PurchaseManager has recorded the purchase and before the PURCHASE_APPLAY
     * broadcast.
     */
    protected void onPurchaseApplay(Purchase purchase) {
    }

    /**
     * Called from mConsumeFinishedListener on success; onPurchaseConsumeFiled is called on
     * failure.
     */
    protected void onPurchaseConsume(Purchase purchase) {

    }

    protected void onPurchaseConsumeFiled(Purchase purchase, IabResult result) {
    }

    /**
     * Checks run in order (result, payload, order id); the first failure calls its hook and stops,
     * so only a purchase passing all three is recorded and broadcast.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (mHelper == null)
                return;

            if (result.isFailure()) {
                Log.e(TAG, "Error purchasing: " + result);
                onPurchaseFailed(purchase);
                return;
            }

            if (!verifyDeveloperPayload(purchase)){
                Log.e(TAG, "Error purchasing. Authenticity verification failed.");
                onPurchaseVerifyFailed(purchase);
                return;
            }

            if (!verifyOrderId(purchase)){
                Log.e(TAG, "Error purchasing: " + result);
                onPurchaseVerifyOrderIdFailed(purchase);
                return;
            }

            Log.d(TAG, "Purchase successful.");
            // Recorded first so the hook and broadcast receivers run after PurchaseManager has
            // stored it.
            new PurchaseManager(activity).updatePurchase(purchase);

            onPurchaseApplay(purchase);

            activity.sendBroadcast(new Intent(PURCHASE_APPLAY));
        }
    };





    // ------------------------------------------------------------------------------------------------
    // UITILS


    /** Verifies the developer payload of a purchase. */
    public boolean verifyDeveloperPayload(Purchase p) {
        // A null purchase is rejected here, unlike verifyOrderId, which accepts it.
        if(p == null)
            return false;

        String payload = p.getDeveloperPayload();

        String check = generateDeveloperPayload(p.getSku());

        // Compared case-insensitively against the value recomputed from the purchase's own SKU.
        if(check.equalsIgnoreCase(payload))
            return true;

        return false;
    }




    // ------------------------------------------------------------------------------------------------
    // INVENTORY (доступные покупки)

    protected void onFailedToQueryInventory(IabResult result) {
        alert(activity.getString(R.string.shop_buy_error_dialog_items_lint_not_recived));
    }

    /**
     * Default only logs each owned purchase.
     */
    protected void onInventoryGet(Inventory inventory) {
        for(Purchase purchase : inventory.getAllPurchases())
            Log.d(TAG, purchase.toString());
    }

    /**
     * On success PurchaseManager is updated from the inventory before onInventoryGet runs; a
     * failure only calls onFailedToQueryInventory.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null)
                return;

            // Is it a failure?
            if (result.isFailure()) {
                Log.d(TAG, "Failed to query inventory: " + result);
                onFailedToQueryInventory(result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");


            new PurchaseManager(activity).updatePurchases(inventory);


            onInventoryGet(inventory);


            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };

    /**
     * Request code buyPackage passes to launchPurchaseFlow.
     */
    static final int RC_REQUEST = 10001;

    /**
     * Queries at once after setup, otherwise queues the query; if setup fails the queued query
     * never runs. The queued runnable reads mHelper when it runs.
     */
    public void getInventory(final boolean querySkuDetails, final List<String> moreSkus) {
        if(mHelper == null)
            return;

        if(isHelperInit) {
            Log.d(TAG, "Setup successful. Querying inventory.");
            mHelper.queryInventoryAsync(querySkuDetails, moreSkus, mGotInventoryListener);
        } else {
            onHelperInitList.add(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Setup successful. Querying inventory.");
                    mHelper.queryInventoryAsync(querySkuDetails, moreSkus, mGotInventoryListener);
                }
            });
        }
    }

    /**
     * Returns the current helper, or null before onCreate or after onDestroy.
     */
    public IabHelper getHeler() {
        return mHelper;
    }

    /**
     * The host activity must forward results here; returns true only when the billing helper
     * handled the result, and false when disposed or not handled.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        if (mHelper == null)
            return false;

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the billing helper
            return false;
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
            return true;
        }
    }

    /**
     * Returns early if disposed; otherwise dispatches to onPurchaseConsume on success or
     * onPurchaseConsumeFiled on failure.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isSuccess()) {
                Log.d(TAG, "Consumption successful. Provisioning.");

                onPurchaseConsume(purchase);
            }
            else
            {
                onPurchaseConsumeFiled(purchase, result);

                Log.d(TAG, "Error while consuming: " + result);
            }

            Log.d(TAG, "End consumption flowPercent.");
        }
    };

}
