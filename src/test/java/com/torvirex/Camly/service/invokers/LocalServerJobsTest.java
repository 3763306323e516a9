/*
 * Runs three app jobs against the class rule's local server: ConfigManager fetching the config
 * into the settings, ShopInvoker listing the shop with its first free bundle then installed by
 * FilterStorage, and GoogleAnalyticsUtils posting a logged event as actions.track. Each job
 * answers on another thread, so every test collects its result into an array and waits with await
 * before asserting.
 */
package com.torvirex.Camly.service.invokers;

import static localserver.LocalServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.service.managers.ConfigManager;
import com.torvirex.Camly.service.model.Config;
import com.torvirex.Camly.service.model.FilterPacks;
import com.torvirex.Camly.storage.FilterStorage;
import com.torvirex.Camly.storage.model.FilterPack;
import com.torvirex.Camly.ui.shop.ShopItemModel;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import kotlin.Pair;
import localserver.LocalServerRule;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's invokers, ConfigManager and FilterStorage against the stand-in server on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class LocalServerJobsTest {
    @ClassRule public static final LocalServerRule SERVER = new LocalServerRule();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void configManagerLoadsTheConfig() throws Exception {
        // result[0] takes the config and result[1] the error; onFinish without either records the
        // marker finished, so await ends and assertNull fails with it.
        final Object[] result = new Object[2];
        new ConfigManager(context).updateConfig(new ConfigManager.UpdateConfigListener() {
            @Override public void onStart() {}
            @Override public void onError(Throwable e) { result[1] = e; }
            @Override public void onSuccess(Config config) { result[0] = config; }
            @Override public void onFinish() { if (result[0] == null && result[1] == null) result[1] = "finished"; }
        });
        await(() -> result[0] != null || result[1] != null);
        assertNull(result[1]);
        Config saved = InitDI.Companion.injectSettingsApp().getConfig();
        assertNotNull(saved);
        // A date above zero shows the saved config holds the shop-updates section the server sent.
        assertTrue(saved.getShopUpdates().getDate() > 0);
    }

    @Test
    public void shopListsItsPacksAndAFreePackInstalls() throws Exception {
        final Object[] result = new Object[2];
        // A null error is recorded as an empty string, so a non-null result[1] marks that the
        // callback ran.
        new ShopInvoker(context, (data, error) -> { result[0] = data; result[1] = error == null ? "" : error; }).getList();
        await(() -> result[1] != null);
        assertEquals("", result[1]);
        // The first bundle of the list is expected to be free, so it can be stored without a
        // purchase.
        FilterPacks.Bundle free = ((FilterPacks) result[0]).getList().get(0);
        assertTrue(free.isFree());
        String id = free.getPacks().get(0).getId();

        // Stores the bundle's packs and their filter files, after which isFilterExist finds the
        // first pack by its id.
        new FilterStorage().saveBundle(new ShopItemModel(free), context, false, false, null, false);
        FilterPack stored = FilterStorage.isFilterExist(id, context);
        assertNotNull(stored);
        assertTrue(stored.isFree());
        // The stored pack must hold as many filters as the shop listed for it, and every one of
        // their files must be on disk.
        assertEquals((int) free.getPacks().get(0).getCountFilters(), stored.getFilters().size());
        assertTrue(FilterStorage.isAllFilesExitsForFilter(stored, context));
    }

    @Test
    public void aTrackedActionReachesTheServer() throws Exception {
        GoogleAnalyticsUtils.getInstance(context).logEvent("screenshot", new Pair<>("a", "1"));
        final JsonObject[] form = new JsonObject[1];
        await(() -> {
            // Each poll rereads every actions.track post and keeps only the one named screenshot.
            try (InputStream in = new URL(SERVER.getUrl() + "tracks.get?method=actions.track").openStream()) {
                for (JsonElement record : JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                        .getAsJsonObject().getAsJsonArray("data")) {
                    JsonObject sent = record.getAsJsonObject().getAsJsonObject("form");
                    if ("screenshot".equals(sent.get("name").getAsString())) form[0] = sent;
                }
            }
            return form[0] != null;
        });
        // The event's params arrive as one JSON string, so the pair (a, 1) is posted as {"a":"1"}.
        assertEquals("{\"a\":\"1\"}", form[0].get("params").getAsString());
    }
}
