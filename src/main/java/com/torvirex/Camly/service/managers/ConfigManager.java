/*
 * Downloads the remote Config and spreads its parts into SettingsApp: subscription notifications,
 * stored shop updates, logging and ad flags, push schedules, the pro banner and signed unlock
 * settings, followed by two UI broadcasts. updateConfig drives this through ConfigGetInvoker and
 * reports to an optional UpdateConfigListener. getNotViewedCount and setViewed read and shrink the
 * product list of the stored config's shop updates, which updateConfig replaces only when the new
 * one is newer.
 */
package com.torvirex.Camly.service.managers;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torvirex.Camly.BaseApplication;
import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.service.invokers.ApiListener;
import com.torvirex.Camly.service.invokers.ConfigGetInvoker;
import com.torvirex.Camly.service.managers.scheduler.ScheduleManager;
import com.torvirex.Camly.service.model.Config;
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.PromoSubscriptionConfig;
import com.torvirex.Camly.ui.pro_baner.ProBanerActivity;
import com.torvirex.Camly.ui.pro_baner.ProBannerData;
import com.torvirex.Camly.utils.SettingsApp;

import java.util.List;

public class ConfigManager {
    private Context context;
    private SettingsApp settings;

    public ConfigManager(Context context) {
        this.context = context;

        this.settings = InitDI.Companion.injectSettingsApp();
    }

    /**
     * Returns the number of product ids still in the stored shop-update list; a missing config,
     * shopUpdates or product list counts as 0.
     */
    public int getNotViewedCount() {
        Config config = settings.getConfig();
        if (config == null)
            return 0;
        if (config.getShopUpdates() == null)
            return 0;
        if (config.getShopUpdates().getProducts() == null)
            return 0;

        return config.getShopUpdates().getProducts().size();
    }

    /**
     * Marks a product viewed by deleting its id from the stored list and saving the config; an
     * unknown id causes no write, and List.remove(Object) drops only the first matching entry.
     */
    public void setViewed(String productId) {
        Config config = settings.getConfig();
        if (config == null)
            return;
        if (config.getShopUpdates() == null)
            return;
        if (config.getShopUpdates().getProducts() == null)
            return;
        if (config.getShopUpdates().getProducts().size() <= 0)
            return;

        List<String> products = config.getShopUpdates().getProducts();
        if (products.contains(productId)) {
            products.remove(productId);
            settings.setConfig(config);
        }
    }

    public void updateConfig() {
        updateConfig(null);
    }

    /**
     * onStart fires before the request; afterwards onError or onSuccess is called, followed by a
     * single onFinish, whether the request failed, applying the data threw, or everything
     * succeeded.
     */
    public void updateConfig(final UpdateConfigListener updateConfigListener) {
        if (updateConfigListener != null)
            updateConfigListener.onStart();

        new ConfigGetInvoker(context, new ApiListener<Config>() {
            @Override public void onDataLoad(Config data, Throwable error) {

                try {
                    if (error != null) {
                        if (updateConfigListener != null)
                            updateConfigListener.onError(error);

                        if (updateConfigListener != null)
                            updateConfigListener.onFinish();
                        return;
                    }
                    BaseApplication.getInstance().getOnLaunchActions().getLogConfigRequested().run();

                    SubscriptionConfig subscriptionConfig = data.getSubscriptionConfig();

                    // The old schedule is cancelled from the stored subscription config before
                    // that config is overwritten, so notifications of the previous config are not
                    // left pending; an invalid or absent config leaves the stored one and its
                    // schedule untouched.
                    if (subscriptionConfig != null && subscriptionConfig.isValid()) {
                        new PromoSubscriptionConfig(context).cancelScheduledNotifications(settings.getSubscriptionConfig());
                        settings.setSubscriptionConfig(subscriptionConfig);
                        new PromoSubscriptionConfig(context).scheduleNotifications(subscriptionConfig);
                    } else
                        Log.e("config.get", "SubscriptionConfig is invalid");

                    final ScheduleManager scheduleManager = new ScheduleManager(context);

                    Config oldConfig = settings.getConfig();
                    // The stored config is replaced only if none exists, it has no shop updates,
                    // or the new shop-update date is later; for example stored date 100 and new
                    // date 100 keep the old copy, so products already removed by setViewed stay
                    // viewed.
                    if (oldConfig == null || oldConfig.getShopUpdates() == null || (data.getShopUpdates() != null && oldConfig.getShopUpdates().getDate() < data.getShopUpdates().getDate()))
                        settings.setConfig(data);

                    // These flags are taken from every successful response, whether or not the
                    // stored config was replaced above.
                    settings.setRsExceptionsLog(data.isRsExceptionsLog());
                    settings.setImageNotOpenExceptionLog(data.isImageNotOpenExceptionLog());

                    settings.setGmvToken(data.getGmvToken());
                    settings.setGmvDisabled(data.isGmvDisabled());
                    settings.setAdPlacements(data.getAdPlacements());
                    settings.setNewProBannerVisible(data.isNewProBanner());
                    settings.setOnlyPro(data.isOnlyPro());

                    Config.PushConfig oldPushConfig = settings.getPushConfig();
                    Config.PushConfig newPushConfig = data.getPushConfig();
                    // The push show counter restarts only when both configs exist and the id
                    // grows, e.g. from 3 to 4; with no stored push config nothing is reset.
                    if (newPushConfig != null && oldPushConfig != null && newPushConfig.getIdValue() > oldPushConfig.getIdValue())
                        settings.setSchedulePushShowsCount(0);

                    ProBannerData layApp = data.getLayapp();
                    if  (layApp != null) {
                        settings.setLayapp(layApp);

                        if (layApp != null && layApp.getImages() != null) {
                            BaseApplication.getInstance().getProImagesCacher().cacheImages(layApp.getImages());
                        }

                        ProBanerActivity.notifyUpdate(context);
                    }

                    // Free-feature and unlock configs are applied only when they are signed and
                    // the build is not the pro version.
                    boolean isProVersion = context.getResources().getBoolean(R.bool.isProVersion);

                    if (data != null && data.getFrConfig() != null && data.getFrConfig().isSigned(context) && !isProVersion) {
                        settings.setFrConfig(data.getFrConfig());
                    }

                    if (data != null && data.getUnConfig() != null && data.getUnConfig().isSigned(context) && !isProVersion) {
                        settings.setUnConfig(data.getUnConfig());
                        // Status 0 clears both flags, 1 makes products free, 2 removes ads, 3 does
                        // both; any other value leaves both flags as they were.
                        switch (data.getUnConfig().getStatus()) {
                            case 0:
                                settings.setProductsFree(false);
                                settings.setNoAds(false);
                                break;
                            case 1:
                                settings.setProductsFree(true);
                                settings.setNoAds(false);
                                break;
                            case 2:
                                settings.setProductsFree(false);
                                settings.setNoAds(true);
                                break;
                            case 3:
                                settings.setProductsFree(true);
                                settings.setNoAds(true);
                                break;
                        }
                    }

                    // Existing schedules are cancelled before the new push config is saved and
                    // schedules are rebuilt; the thread is not joined, so onSuccess may fire
                    // before this work finishes.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            scheduleManager.cancelSchedules();
                            settings.setPushConfig(data.getPushConfig());
                            scheduleManager.updateSchedules();
                        }
                    }).start();

                    context.sendBroadcast(new Intent("com.torvirex.Camly.ui.edit.EVENT_UPDATE_PRO_BUTTON"));
                    context.sendBroadcast(new Intent("com.torvirex.Camly.ui.edit.PACK_BY"));

                    if (updateConfigListener != null)
                        updateConfigListener.onSuccess(data);
                } catch (Throwable e) {
                    // Any throwable raised while applying the data becomes onError, and execution
                    // then falls through to the onFinish below.
                    e.printStackTrace();
                    if (updateConfigListener != null)
                        updateConfigListener.onError(e);
                }
                if (updateConfigListener != null)
                    updateConfigListener.onFinish();
            }
        }).getConfig();
    }

    public interface UpdateConfigListener {
        void onStart();
        void onError(Throwable e);
        void onSuccess(Config config);
        void onFinish();
    }
}
