/*
 * Handles a tap on a push notification by branching on the integer pushType extra, which defaults
 * to 0. Most types bring HomeActivity to the front and then open a follow-up screen: the upgrade
 * banner, the shop, the subscription screen or a news check. Type -1 cancels the scheduled
 * reminder alarms and opens nothing. Type -1000 shows a subscription promo notification again.
 * Unknown types do nothing. When StateRestoreManager reports that saved data must be restored, the
 * follow-up screen is posted to the main thread after STATE_DELAY_MS instead of being opened at
 * once.
 */
package com.torvirex.Camly.service.managers.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.torvirex.Camly.BaseApplication;
import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.service.gcm.PushHandler;
import com.torvirex.Camly.service.managers.NewsManager;
import com.torvirex.Camly.service.managers.StateRestoreManager;
import com.torvirex.Camly.service.model.UpgradeBannerModel;
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.PromoSubscriptionConfig;
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.SubscriptionActivity;
import com.torvirex.Camly.ui.edit.view.upgrade.UpgradeBannerActivity;
import com.torvirex.Camly.ui.HomeActivity;
import com.torvirex.Camly.ui.shop.ShopActivity;
import com.torvirex.Camly.utils.SettingsApp;

public class SchedulePushClickReceiver extends BroadcastReceiver {
    private static final String TAG = "SchedulePushClickRec";

    /**
     * Opens the subscription screen in push start mode. If the restore check or the show throws,
     * the error is printed and the screen is opened again immediately, inside its own catch.
     */
    private void showSubsctiptionWithRestore(final Context context, final boolean isRestorePayments){
        try{
            StateRestoreManager manager = new StateRestoreManager(context);
            if (manager.isRestoreDataNeed(null)) {
                Handler handler = new Handler(Looper.getMainLooper());
                // The runnable has its own catch because it runs later on the main thread, outside
                // the surrounding try.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            SubscriptionActivity.Companion.show(BaseApplication.getInstance(), "push", SubscriptionActivity.Companion.getSTART_MODE_PUSH());
                        }catch (Throwable th){
                            th.printStackTrace();
                        }
                    }
                }, STATE_DELAY_MS);
            } else {
                SubscriptionActivity.Companion.show(BaseApplication.getInstance(), "push", SubscriptionActivity.Companion.getSTART_MODE_PUSH());
            }
        }catch (Throwable th){
            th.printStackTrace();
            try{
                SubscriptionActivity.Companion.show(BaseApplication.getInstance(), "push", SubscriptionActivity.Companion.getSTART_MODE_PUSH());
            }catch (Throwable th2){
                th2.printStackTrace();
            }
        }

    }

    /**
     * The delay in milliseconds before a follow-up screen is shown when state restore is needed.
     */
    private static final long STATE_DELAY_MS = 1000;

    /**
     * Uses the same delay-or-immediate choice as the subscription variant. Here, exceptions from
     * the delayed show or from the fallback show are not caught.
     */
    private void showUpgradeBannerWithRestore(final Context context){
        try{
            StateRestoreManager manager = new StateRestoreManager(context);
            if (manager.isRestoreDataNeed(null)) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UpgradeBannerActivity.showFromPush(BaseApplication.getInstance());
                    }
                }, STATE_DELAY_MS);
            } else {
                UpgradeBannerActivity.showFromPush(BaseApplication.getInstance());
            }
        }catch (Throwable th){
            th.printStackTrace();
            UpgradeBannerActivity.showFromPush(BaseApplication.getInstance());
        }
    }

    /**
     * Starts the sale now. It sets the banner show count one past the shows-before-sale threshold,
     * records the current time as the sale start, and saves the model. For example, a threshold of
     * 3 stores a show count of 4. Nothing happens when no model is stored.
     */
    private void startSaleImmediate(Context context) {
        SettingsApp settings = InitDI.Companion.injectSettingsApp();
        UpgradeBannerModel upgradeBannerModel = settings.getUpgradeBannerModel();
        if (upgradeBannerModel!=null){
            settings.setUpgradeBannerShows(upgradeBannerModel.getShowsBeforeSaleValue()+1);
            upgradeBannerModel.setSaleStartTime(System.currentTimeMillis());
            settings.setUpgradeBannerModel(upgradeBannerModel);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int pushType = 0;

        // A missing intent or missing extras leave pushType at 0, which only opens the home
        // screen.
        if (intent != null && intent.getExtras()!=null)
            pushType = intent.getExtras().getInt("pushType", 0);
        Log.i(TAG, "onReceive pushType="+pushType);

        Intent i = new Intent(BaseApplication.getInstance(), HomeActivity.class);
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        // NEW_TASK is required to start an activity from the application context. REORDER_TO_FRONT
        // brings an existing HomeActivity forward instead of adding another one.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        i.putExtra("pushType", pushType);

        // Only the alarms are cancelled; no activity is started.
        if (pushType==-1) {
            ScheduleManager scheduleManager = new ScheduleManager(context);
            scheduleManager.cancelSchedules();
        }else if (pushType==0) {
            BaseApplication.getInstance().startActivity(i);
        }else if (pushType==2) {  // aways show upgradeBanner
            BaseApplication.getInstance().startActivity(i);
            showUpgradeBannerWithRestore(context);
        }else if (pushType==1) { // start sale immediate
            // The sale state is written before the banner is shown. The broadcast afterward asks
            // listeners to refresh the pro button.
            startSaleImmediate(context);
            BaseApplication.getInstance().startActivity(i);
            showUpgradeBannerWithRestore(context);
            context.sendBroadcast(new Intent("com.torvirex.Camly.ui.edit.EVENT_UPDATE_PRO_BUTTON"));
        }else if (pushType==3) {
            BaseApplication.getInstance().startActivity(i);
            ShopActivity.showFromPush(BaseApplication.getInstance());
        }else if (pushType==4) {
            // Read before startActivity, so the value reflects the counter before this tap. News
            // is checked only when it was above zero.
            final boolean checkNews = BaseApplication.getInstance().getActivityResumeAdListener().getStarted()>0; // check only then mainActivity will created
            BaseApplication.getInstance().startActivity(i);
            if (checkNews){
                NewsManager newsManager = new NewsManager();
                newsManager.checkNews(context, true);
            }
        } else if (pushType==5) {
            BaseApplication.getInstance().startActivity(i);
            showSubsctiptionWithRestore(context, false);
        } else if (pushType==-1000) {
            // Logs the whole intent, then passes it unchanged to PushHandler to display the promo
            // notification.
            PromoSubscriptionConfig.Companion.log("SchedulePushClickReceiver "+intent);
            PushHandler.showSubscriptionPromoNotification(context, intent);
        }
    }

}
