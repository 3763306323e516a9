/*
 * Registers a content observer on external images between startListen and stopListen. Each change
 * re-queries the newest image row and, if it passes the filters, hands its path to the listener.
 * The observer's Handler uses the main looper, so the query and the callback run on the main
 * thread.
 */
package com.telvolix.screenshot.lib;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

/**
 * Watches the media store for new images while started and reports those that look like screenshots
 * (a path holding "screenshot", added in the last few seconds) to the listener, each path once.
 */
public class ScreenshotManager {

    /**
     * DATE_ADDED is in seconds: a row added at 1000 and checked at 1011 gives 11 > 10 and is
     * skipped.
     */
    private static final long MAX_AGE_SECONDS = 10;
    private static final String[] PROJECTION = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED};

    private final Activity activity;
    private OnScreenshotListener listener;
    private String lastPath;
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            onMediaChanged();
        }
    };
    private boolean isListening;

    public ScreenshotManager(Activity activity) {
        this.activity = activity;
    }

    public static void enableLog(boolean enable) {
        MLog.enableLog(enable);
    }

    public void setOnScreenshotListener(OnScreenshotListener listener) {
        this.listener = listener;
    }

    public void startListen() {
        if (isListening)
            return;
        activity.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
        isListening = true;
        MLog.v("start listen");
    }

    public void stopListen() {
        if (!isListening)
            return;
        activity.getContentResolver().unregisterContentObserver(observer);
        isListening = false;
        MLog.v("stop listen");
    }

    private void onMediaChanged() {
        Cursor cursor = null;
        try {
            // Rows are sorted newest first and only the first one is read, so a burst of inserts
            // reports at most the latest image.
            cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                    null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            if (cursor == null || !cursor.moveToFirst())
                return;
            String path = cursor.getString(0);
            long dateAdded = cursor.getLong(1);
            // Converted to seconds to match DATE_ADDED.
            long now = System.currentTimeMillis() / 1000;
            MLog.v("new image %s added %d", path, dateAdded);
            if (path == null || path.equals(lastPath) || now - dateAdded > MAX_AGE_SECONDS
                    || !path.toLowerCase().contains("screenshot"))
                return;
            // Recorded before the callback, so later changes that find the same newest row stay
            // silent.
            lastPath = path;
            if (listener != null)
                listener.onScreenshot(path);
        } catch (Throwable e) {
            // Any failure, including one thrown by the listener, is logged and swallowed; finally
            // still closes the cursor.
            MLog.v("query failed: %s", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }
}
