/*
 * Checks under Robolectric that ScreenshotManager reports a screenshot from the media store only
 * while listening, and only once for each path. A fake provider under the "media" authority
 * answers every query with one row built from two static fields. newImage sets those fields,
 * announces a change on the external images URI and drains the main looper, so the manager's
 * observer has run before the next step.
 */
package com.telvolix.screenshot.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScreenshotManagerTest {
    /**
     * Static, because Robolectric builds the provider from its class; these fields are how the
     * test reaches it.
     */
    static String newestPath;
    static long newestAdded;

    /** The media store, holding one newest image. */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // MatrixCursor rejects a row whose length differs from the projection, so the
            // manager's query must ask for exactly two columns, path first and then the added
            // time.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{newestPath, newestAdded});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static void newImage(Activity activity, String path, long agoSeconds) {
        newestPath = path;
        // In seconds: an agoSeconds of 60 makes the image a minute old.
        newestAdded = System.currentTimeMillis() / 1000 - agoSeconds;
        activity.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reportsEachNewScreenshotOnceWhileListening() {
        // Registered under "media", so queries on MediaStore URIs go to this provider.
        Robolectric.buildContentProvider(Media.class).create("media");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> reported = new ArrayList<>();
        ScreenshotManager manager = new ScreenshotManager(activity);
        manager.setOnScreenshotListener(reported::add);
        manager.startListen();

        newImage(activity, "/sdcard/Pictures/Screenshots/Screenshot_1.png", 1);
        // The same path a second time must not be reported again.
        newImage(activity, "/sdcard/Pictures/Screenshots/Screenshot_1.png", 1);
        // A camera photo is not in a screenshots folder and must be ignored.
        newImage(activity, "/sdcard/DCIM/Camera/IMG_2.jpg", 1);
        // Sixty seconds old is too old to count as a new screenshot.
        newImage(activity, "/sdcard/Pictures/Screenshots/Screenshot_old.png", 60);
        manager.stopListen();
        // After stopListen, even a fresh screenshot must not be reported.
        newImage(activity, "/sdcard/Pictures/Screenshots/Screenshot_3.png", 1);

        assertEquals(List.of("/sdcard/Pictures/Screenshots/Screenshot_1.png"), reported);
    }
}
