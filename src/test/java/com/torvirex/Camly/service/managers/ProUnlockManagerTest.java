/*
 * Checks two gates on paid features: ProUnlockManager unlocks pro, free products and no ads only
 * when the settings hold a free config whose sig matches this device's id, and
 * SubscriptionManagerHelper reports a subscription only for a stored purchase of its main
 * subscription sku. Both tests read and write the same SettingsApp the injected dependencies use.
 */
package com.torvirex.Camly.service.managers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.android.billingclient.api.Purchase;
import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.service.model.Config;
import com.torvirex.Camly.utils.SettingsApp;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class)
public class ProUnlockManagerTest {
    private Application app;
    private SettingsApp settings;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        new InitDI().init(app);
        settings = InitDI.Companion.injectSettingsApp();
    }

    private static Config.FreeConfig freeConfig(String sig) {
        Config.FreeConfig config = new Config.FreeConfig();
        config.setStatus(true);
        config.setSig(sig);
        return config;
    }

    private static Purchase purchase(String sku) throws Exception {
        // Only productId is set in the purchase JSON; the signature is empty.
        return new Purchase("{\"productId\":\"" + sku + "\"}", "");
    }

    @Test
    public void unlocksOnlyWithAFreeConfigSignedForThisDevice() throws Exception {
        ProUnlockManager manager = new ProUnlockManager(app);
        manager.unlockIfNeeded();
        assertFalse(manager.isProVersion());

        // A well-formed 32-digit hex sig that is not this device's, so nothing unlocks.
        settings.setFrConfig(freeConfig("0123456789abcdef0123456789abcdef"));
        manager.unlockIfNeeded();
        assertFalse(manager.isProVersion());
        assertFalse(settings.isProductsFree());
        assertFalse(settings.isNoAds());

        // The accepted sig is the MD5 of paidToken, the device id and 1, as 32 lowercase hex
        // digits; %032x restores the leading zeros BigInteger drops, so a digest starting with
        // byte 0x0a still gives 32 characters.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(("paidToken" + settings.getDeviceId() + "1").getBytes());
        settings.setFrConfig(freeConfig(String.format("%032x", new BigInteger(1, md5))));
        manager.unlockIfNeeded();
        assertTrue(manager.isProVersion());
        assertTrue(settings.isProductsFree());
        assertTrue(settings.isNoAds());
    }

    @Test
    public void subscriptionCountsOnlyWithAPurchaseOfASubscriptionSold() throws Exception {
        SubscriptionManagerHelper helper = InitDI.Companion.injectSubscriptionManagerHelper();
        assertFalse(helper.isSubscriptionPurchased());

        settings.setPurchasedSubscriptions(Arrays.asList(purchase("some_filter_pack")));
        assertFalse(helper.isSubscriptionPurchased());

        settings.setPurchasedSubscriptions(Arrays.asList(purchase(helper.getMainSubscriptionSku())));
        // A helper over a new SettingsApp sees the purchase too, so it is read from the stored
        // preferences.
        assertTrue(new SubscriptionManagerHelper(new SettingsApp(app)).isSubscriptionPurchased());
    }
}
