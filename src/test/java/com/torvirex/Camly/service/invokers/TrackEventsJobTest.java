/*
 * Checks that a logged event stays in the TrackEvents table until it has been posted as
 * actions.track. An event logged while camly.server_url points at a closed port must stay stored;
 * once the url points at the local server, a second event must bring both to the server and leave
 * the table empty. reachedServer reads the server's record and stored reads the table's names.
 */
package com.torvirex.Camly.service.invokers;

import static localserver.LocalServerRule.await;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import localserver.LocalServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The track-events table: logged events wait in it until the server confirms them. Alone in its class, as
 * GoogleAnalyticsUtils keeps the tracker of the first application it is given for the whole JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackEventsJobTest {
    @ClassRule public static final LocalServerRule SERVER = new LocalServerRule();

    private boolean reachedServer(String name) throws Exception {
        try (InputStream in = new URL(SERVER.getUrl() + "tracks.get?method=actions.track").openStream()) {
            for (JsonElement record : JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("data")) {
                if (name.equals(record.getAsJsonObject().getAsJsonObject("form").get("name").getAsString())) return true;
            }
        }
        return false;
    }

    private static List<String> stored(Application app) {
        List<String> names = new ArrayList<>();
        try (Cursor cursor = new TrackEventsDBHelper(app).getReadableDatabase()
                .query("TrackEvents", new String[]{"name"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) names.add(cursor.getString(0));
        }
        return names;
    }

    @Test
    public void eventsWaitInTheTableUntilTheServerTakesThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int closedPort;
        // Binding port 0 and closing the socket at once gives a port nothing listens on, so posts
        // to it fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("camly.server_url", "http://127.0.0.1:" + closedPort + "/api/");
        GoogleAnalyticsUtils.getInstance(app).logEvent("offline_event", new Pair<>("a", "1"));
        // Waits for the row to be written, then half a second more so a failed post has had its
        // chance to remove it.
        await(() -> stored(app).contains("offline_event"));
        Thread.sleep(500);
        assertTrue(stored(app).contains("offline_event"));

        // The url is switched without restarting anything; the next event's send is expected to
        // carry the waiting one too.
        System.setProperty("camly.server_url", SERVER.getUrl());
        GoogleAnalyticsUtils.getInstance(app).logEvent("online_event", new Pair<>("b", "2"));
        // Both names on the server and an empty table together show the offline event was sent,
        // not dropped.
        await(() -> reachedServer("offline_event") && reachedServer("online_event") && stored(app).isEmpty());
    }
}
