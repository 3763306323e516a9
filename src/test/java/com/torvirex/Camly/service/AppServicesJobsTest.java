/*
 * Checks three jobs the real application sets up: an install-referrer broadcast whose campaign
 * must travel, as cmp, with the next order googleItemSend posts; the default uncaught-exception
 * handler, which must raise the crash counter; and the file provider, which must serve a cache
 * file under a content uri. tracked reads back what the class rule's server recorded for one
 * method, and await polls it because the post happens off the test thread.
 */
package com.torvirex.Camly.service;

import static localserver.LocalServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.utils.Utils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import localserver.LocalServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs the app runs beside its screens: the install referrer, the crash counter, the file provider. */
@RunWith(RobolectricTestRunner.class)
public class AppServicesJobsTest {
    @ClassRule public static final LocalServerRule SERVER = new LocalServerRule();

    /** What the server was sent by a track method, as the posted forms. */
    private static List<JsonObject> tracked(String method) throws Exception {
        List<JsonObject> forms = new ArrayList<>();
        // tracks.get answers with a data array of records, each holding in form what one post
        // sent, so an empty list means nothing has reached the server yet.
        try (InputStream in = new URL(SERVER.getUrl() + "tracks.get?method=" + method).openStream()) {
            for (JsonElement record : JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("data")) {
                forms.add(record.getAsJsonObject().getAsJsonObject("form"));
            }
        }
        return forms;
    }

    @Test
    public void installReferrerCampaignGoesWithTheOrders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage keeps the broadcast within the app's own receivers; this referrer has no utm
        // field, and the assertion below holds that it leaves the campaign null.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "no_campaign=1"));
        // Receivers run on the main looper, so it is idled before the settings are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, InitDI.Companion.injectSettingsApp().getPromotionCampaignUri());

        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=ads&utm_campaign=spring"));
        shadowOf(Looper.getMainLooper()).idle();

        // Every purchase is reported through googleItemSend, which posts order.track.
        Utils.googleItemSend(app, "GPA.1", "pro", "pro", "subscription", 4.99, 1L, "USD", "screen");
        // A one-element array so the await lambda can hand the order out.
        final JsonObject[] order = new JsonObject[1];
        await(() -> {
            List<JsonObject> orders = tracked("order.track");
            order[0] = orders.isEmpty() ? null : orders.get(0);
            return order[0] != null;
        });
        assertEquals("GPA.1", order[0].get("oid").getAsString());
        // cmp is a uri whose referrer parameter carries the raw referrer; getQueryParameter
        // decodes it, so it is compared with the unencoded utm_source=ads&utm_campaign=spring.
        assertEquals("utm_source=ads&utm_campaign=spring", Uri.parse(order[0].get("cmp").getAsString()).getQueryParameter("referrer"));
    }

    @Test
    public void crashesAreCountedByTheAppsHandler() {
        // Robolectric gives each test fresh preferences, so the count starts at 0.
        assertEquals(0, InitDI.Companion.injectSettingsApp().getCrashesCount());
        // Called directly rather than by throwing, so the test thread survives; the handler is
        // whatever the application installed at start.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
        assertEquals(1, InitDI.Companion.injectSettingsApp().getCrashesCount());
    }

    @Test
    public void fileProviderHandsOutTheAppsFiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File picture = new File(app.getCacheDir(), "shared.jpg");
        // Three bytes, so the provider must report a SIZE of 3.
        Files.write(picture.toPath(), new byte[]{1, 2, 3});

        Uri uri = GenericFileProvider.getUri("file://" + picture.getAbsolutePath(), app);
        assertEquals("content", uri.getScheme());
        assertEquals("com.torvirex.Camly.file.provider", uri.getAuthority());
        assertEquals("image/jpeg", app.getContentResolver().getType(uri));
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("shared.jpg", cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
    }
}
