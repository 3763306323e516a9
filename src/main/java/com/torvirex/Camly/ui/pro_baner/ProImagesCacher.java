/*
 * Downloads banner images to a private cache folder, one file per URL, named by the URL's MD5
 * hash, and reports whether all of them are present. Downloads and the follow-up notification run
 * on one lazily started background thread, so they execute one at a time in posting order. After a
 * cacheImages call, broadcasts go out on the main thread. They tell listeners, including the
 * banner screen and an edit-screen pro button, that loading has ended.
 */
package com.torvirex.Camly.ui.pro_baner;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.torvirex.Camly.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ProImagesCacher {

    public static final String ACTION_IMAGES_LOADING = "ACTION_IMAGES_LOADING ";

    public static final String TAG = "ProImagesCacher";

    private Context context;

    private final String pathToResources;

    private Handler handler;

    public ProImagesCacher(Context context) {
        this.context = context;

        pathToResources = getPathToResources();

    }

    //lazy initialization
    public Handler getHandlerLazy() {

        // Created on first use. getLooper blocks until the new thread has started its looper, so
        // the handler is ready when returned.
        if (handler == null) {
            HandlerThread mThread = new HandlerThread("preload_images");
            mThread.start();
            Looper mLooper = mThread.getLooper();
            handler = new Handler(mLooper);
        }

        return handler;
    }


    private String getPathToResources() {
        FileManager fileManager = new FileManager(context);
        File file = fileManager.getResourcesFile("pro_images");
        file.mkdirs();
        file.mkdir();

        return file.getAbsolutePath();
    }

    //------------ Path ------------

    private String getPathToImage(String url) {
        // The path depends only on the URL, so the same URL maps to the same file and a cached
        // copy is found across launches.
        return pathToResources + "/" + Utils.md5(url);
    }

    private String getPathToImageTemp(String url) {
        return pathToResources + "/" + "temp_" + Utils.md5(url);
    }

    //----------- get Url to Cache

    public String getImageCacheUri(String url) {
        return "file://" + getPathToImage(url);
    }

    public boolean isAlImagesCached(List<String> urls) {
        if (urls == null) return false;

        // An empty list counts as fully cached; a null list or any null URL does not.
        for (String url : urls) {
            if (url == null) return false;
            if (!isFileExist(url)) return false;
        }

        return true;
    }

    public boolean isAlImagesCachedFromPro() {
        final ProBannerData proData = ProBanerActivity.getUpgradeData(context);
        if (proData == null) return false;

        return isAlImagesCached(proData.getImages());
    }


    public boolean isFileExist(String url) {
        File file = new File(getPathToImage(url));
        return file.exists();
    }

    public void cacheImages(final List<String> urls) {
        if (urls == null) return;


        for (String item : urls) {
            if (item == null) continue;
            // Only missing files are queued, and the notification is queued after them. Since the
            // thread runs tasks in order, the notification fires once every queued download has
            // finished or failed.
            if (isFileExist(item)) continue;//Cached. Nothing to do.
            loadImageAsync(item);
        }
        notifyLoadingAsync();
    }

    private void loadImageAsync(final String url) {
        getHandlerLazy().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Checked again on the background thread because overlapping cacheImages calls
                    // can queue the same URL twice before the first download completes.
                    if (isFileExist(url)) return;//Cached. Nothing to do
                    loadImageSync(url);
                } catch (Throwable e) {
                    e.printStackTrace();
                    Log.e(TAG, "loading Error : " + url);
                }
            }
        });
    }

    private void loadImageSync(String url) throws IOException {
        Log.e(TAG, "loading start : " + url);
        String pathTemp = getPathToImageTemp(url);
        String pathFinal = getPathToImage(url);

        // The final name appears only after the full download, via a single rename of the temp
        // file; any leftover temp file is removed afterwards.
        IoUtils.downloadFile(url, pathTemp);
        boolean renamed = new File(pathTemp).renameTo(new File(pathFinal));
        new File(pathTemp).delete();
        if (!renamed) throw new IOException("rename failed : " + url);

        Log.e(TAG, "loading finish : " + url);
    }

    private void notifyLoadingAsync() {
        getHandlerLazy().post(new Runnable() {
            @Override
            public void run() {
                // Hops from the worker thread to the main looper so the broadcasts are sent from
                // the UI thread.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyLoadingSync();
                    }
                });
            }
        });
    }

    private void notifyLoadingSync() {
        Intent intent = new Intent(ACTION_IMAGES_LOADING);
        context.sendBroadcast(intent);
        Log.e(TAG, "notifyLoading finish");

        ProBanerActivity.notifyUpdate(context);

        Intent intent2 = new Intent("com.torvirex.Camly.ui.edit.EVENT_UPDATE_PRO_BUTTON");
        context.sendBroadcast(intent2);
    }

}
