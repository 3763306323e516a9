/*
 * Drives the app's local pushes end to end, under a shadow that makes PendingIntent creation fail
 * without a mutability flag as Android 12 and later do. HomeActivity's launch pulls the push
 * config and upgrade banner from the server; the tests then fire ScheduleAlarmReceiver or a
 * scheduled alarm's PendingIntent, read the posted notification, send its content intent and check
 * which activities started, with started draining Robolectric's list in launch order. One test
 * serves a changed config from a second server, another has the store refuse a purchase.
 */
package com.torvirex.Camly.service.managers.scheduler;

import static localserver.LocalServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.storage.FilterStorage;
import com.torvirex.Camly.ui.edit.view.upgrade.UpgradeBannerActivity;
import com.torvirex.Camly.service.managers.SubscriptionManager;
import com.torvirex.Camly.ui.HomeActivity;
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.SubscriptionActivityEdit;
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.SubscriptionActivityOnLaunch;
import com.torvirex.Camly.ui.shop.ShopActivity;
import com.torvirex.Camly.utils.SettingsApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import localserver.LocalServer;
import localserver.LocalServerRule;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;

/** Local pushes: planned from the server's push config, shown by the alarm receiver, opened by a tap. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushJobsTest.DevicePendingIntent.class)
public class PushJobsTest {
    @ClassRule public static final LocalServerRule SERVER = new LocalServerRule();

    /** PendingIntents as Android 12 and later make them for an app targeting those: a mutability flag is required. */
    @Implements(PendingIntent.class)
    public static class DevicePendingIntent extends ShadowPendingIntent {
        @Implementation
        protected static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags) {
            // Both factories check the flags first, so any app call lacking FLAG_IMMUTABLE and
            // FLAG_MUTABLE fails here as on a device.
            return ShadowPendingIntent.getBroadcast(context, requestCode, intent, mutability(context, flags));
        }

        @Implementation
        protected static PendingIntent getActivity(Context context, int requestCode, Intent intent, int flags) {
            return ShadowPendingIntent.getActivity(context, requestCode, intent, mutability(context, flags));
        }

        private static int mutability(Context context, int flags) {
            // With targetSdkVersion 31, FLAG_UPDATE_CURRENT alone throws while FLAG_UPDATE_CURRENT
            // | FLAG_IMMUTABLE passes; below 31 any flags pass.
            if (context.getApplicationInfo().targetSdkVersion >= 31 && (flags & (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_MUTABLE)) == 0) {
                throw new IllegalArgumentException("Targeting S+ requires FLAG_IMMUTABLE or FLAG_MUTABLE");
            }
            return flags;
        }
    }

    @After
    public void noStorePurchases() {
        // Clears the store's test purchases so the next test starts with none.
        BillingClient.setTestPurchases(null);
    }

    private static List<Notification> notifications(Context context) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The activities started since the last call, oldest first. */
    private static String started(Application app) {
        StringBuilder names = new StringBuilder();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            // Each call returns the most recently started intent, so inserting at the front puts
            // the oldest first: after Home then Shop, the pops give Shop, then Home, and the
            // result reads Home Shop.
            names.insert(0, intent.getComponent().getClassName() + " ");
        }
        return names.toString().trim();
    }

    @Test
    public void theConfiguredPushIsShownAndItsTapOpensTheShop() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(HomeActivity.class).setup();
        SettingsApp settings = InitDI.Companion.injectSettingsApp();
        // The launch fetches the configs off the test thread, and both settings are filled only
        // once the server's answers are in.
        await(() -> settings.getPushConfig() != null && settings.getUpgradeBannerModel() != null);
        // The store lists no prices for the upgrade, so the launch plans no alarm and the boot receiver stays off.
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        // DISABLED rather than the default state means the app switched the boot receiver off
        // itself.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, ScheduleBootReceiver.class)));
        // Drains the launch's starts so the later check sees only what the tap opens.
        started(app);

        // An alarm as ScheduleManager plans it: the push config packed into the intent.
        app.sendBroadcast(new Intent(app, ScheduleAlarmReceiver.class)
                .putExtra(ScheduleManager.KEY_PUSH_CONFIG, new Gson().toJson(settings.getPushConfig())));
        shadowOf(Looper.getMainLooper()).idle();
        // The show is counted in the settings as well as posted.
        assertEquals(1, settings.getSchedulePushShowsCount());
        Notification push = notifications(app).get(0);
        assertEquals("New filters in the shop", push.extras.getString(Notification.EXTRA_TEXT));

        push.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The tap starts HomeActivity first and ShopActivity after it.
        assertEquals(HomeActivity.class.getName() + " " + ShopActivity.class.getName(), started(app));
    }

    @Test
    public void subscriptionPushOpensTheSubscriptionScreenUntilSubscribed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Starting an activity the manifest does not declare now throws, so each screen the pushes
        // open must be declared.
        shadowOf(app).checkActivities(true);
        // The server's config here plans a promo push an hour after the app's launch.
        File data = Files.createTempDirectory("promo").toFile();
        // Copies the default config with subscriptionConfig changed to start at app launch and
        // hold one promo whose startTime and duration are 3600 seconds, served by a second server
        // from a temp directory.
        JsonObject config = JsonParser.parseString(new String(Files.readAllBytes(new File("stubs/localserver/data/config.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        config.getAsJsonObject("subscriptionConfig").addProperty("startPoint", "app_launched");
        config.getAsJsonObject("subscriptionConfig").add("promo", JsonParser.parseString("[{\"id\": 7, \"sku\": \"pro_subscription_yearly\", "
                + "\"startTime\": 3600, \"duration\": 3600, \"pushMessage\": \"Try PRO\", \"url\": \"{base}files/subscription.html\"}]"));
        Files.write(new File(data, "config.json").toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
        LocalServer promoServer = LocalServer.start(0, data);
        System.setProperty("camly.server_url", promoServer.getUrl());
        try {
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            // started drains the list on each poll; the wait ends once the launch has opened
            // SubscriptionActivityOnLaunch.
            await(() -> started(app).contains(SubscriptionActivityOnLaunch.class.getName())); // the config is in by then
            List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
            // The promo is the only alarm planned.
            assertEquals(1, alarms.size());
            PendingIntent promo = alarms.get(0).operation;
            // Fired now rather than after the hour of clock time the alarm is set for.
            promo.send();
            shadowOf(Looper.getMainLooper()).idle();
            Notification push = notifications(app).get(0);
            assertEquals("Try PRO", push.extras.getString(Notification.EXTRA_TEXT));
            push.contentIntent.send();
            shadowOf(Looper.getMainLooper()).idle();
            // The promo push's tap opens SubscriptionActivityEdit after HomeActivity.
            assertEquals(HomeActivity.class.getName() + " " + SubscriptionActivityEdit.class.getName(), started(app));

            // Once the store holds the subscription, the promo push is no longer shown.
            String sku = InitDI.Companion.injectSubscriptionManagerHelper().getMainSubscriptionSku();
            // The store now lists one purchase of the main subscription sku; the @After method
            // clears it.
            BillingClient.setTestPurchases(Collections.singletonList(new Purchase("{\"productId\":\"" + sku + "\"}", "")));
            // updatePurchases reads the store's purchases into the settings off the test thread,
            // hence the await.
            new SubscriptionManager(home).updatePurchases(null);
            await(() -> InitDI.Companion.injectSubscriptionManagerHelper().isSubscriptionPurchased());
            ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            // Notifications were cleared just before, so an empty list after this send means the
            // same alarm showed nothing.
            promo.send();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(notifications(app).isEmpty());
        } finally {
            // Restores the class server's url instead of clearing it, as the other tests still
            // expect it.
            System.setProperty("camly.server_url", SERVER.getUrl());
            promoServer.stop();
        }
    }

    @Test
    public void upgradeBannerPushOpensTheBannerWhoseBuyTheStoreRefuses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(HomeActivity.class).setup();
        await(() -> InitDI.Companion.injectSettingsApp().getUpgradeBannerModel() != null);
        started(app);
        // A click with pushType 2 leads to UpgradeBannerActivity among the started screens, as the
        // loop below checks.
        app.sendBroadcast(new Intent(app, SchedulePushClickReceiver.class).putExtra("pushType", 2));
        shadowOf(Looper.getMainLooper()).idle();
        Intent banner = null;
        // Drains every started intent and keeps the one for UpgradeBannerActivity.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (intent.getComponent().getClassName().equals(UpgradeBannerActivity.class.getName())) banner = intent;
        }
        // Built from that intent so the banner sees what the push put in it; not finishing means
        // it accepted it.
        UpgradeBannerActivity screen = Robolectric.buildActivity(UpgradeBannerActivity.class, banner).setup().get();
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.buy_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With the store refusing the buy, the button stays visible, the banner is not marked
        // bought and no pack with id 102 is stored.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.buy_button).getVisibility());
        assertFalse(InitDI.Companion.injectSettingsApp().getUpgradeBannerModel().isBuyed());
        assertNull(FilterStorage.isFilterExist("102", app));
    }
}
