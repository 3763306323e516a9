package com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.utils;

import android.content.Context;

import java.io.File;

/**
 * Working folders of the painter in the app's own files: getDir gives the path with a trailing separator.
 */
public class SD {

    public static String getDir(String name, Context context) {
        File dir = new File(context.getFilesDir(), name);
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }

    /** Deletes the files in the folder (not sub-folders). */
    public static void clearDir(String name, Context context) {
        File[] files = new File(getDir(name, context)).listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isFile()) f.delete();
        }
    }
}
