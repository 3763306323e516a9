package com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;

/**
 * The painter's helpers: those of utils.Utils (clamp, dpToPx, randomInt, getApplicationName, ...) plus the two below.
 */
public class Utils extends com.torvirex.Camly.utils.Utils {

    public static void recycle(Bitmap bitmap) {
        resycle(bitmap);
    }

    /**
     * Copies a video into Movies/<app name> and tells the media scanner. Returns the copy, or null when the copy
     * failed.
     */
    public static File copyToGallery(String path, Context context) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), getApplicationName(context));
        File file = new File(dir, "VID_" + System.currentTimeMillis() + ".mp4");
        dir.mkdirs();
        if (!copy(path, file.getAbsolutePath())) return null;
        addImageToGallery(file, context);
        return file;
    }
}
