/*
 * Resolves the app's "resources" cache folder through Universal Image Loader's StorageUtils and
 * builds file paths inside it. Each path getter recreates the folder first, so callers need no
 * setup step.
 */
package com.torvirex.Camly.ui.pro_baner;

import android.content.Context;

import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

public class FileManager {

    private final static String RESOURCES_FOLDER_NAME = "resources";

    private Context context;

    public FileManager(Context context) {
        this.context = context;

    }

    public File getResourcesFolder() {
        File folder = StorageUtils.getOwnCacheDirectory(context, RESOURCES_FOLDER_NAME, true);
        folder.mkdirs();
        folder.mkdir();
        return folder;
    }

    public File getResourcesFile(String fileName) {
        File folder = getResourcesFolder();
        return new File(folder.getAbsolutePath() + "/" + fileName);
    }

    public static int getIdByFileName(File file) {
        // Strips every ".zip", then everything up to the last dot, so "pack.12.zip" gives 12. A
        // non-numeric remainder makes parseInt throw NumberFormatException.
        return Integer.parseInt(file.getName().replaceAll("\\.zip", "").replaceAll(".*\\.", ""));
    }

    public String getResourcesResultFolder() {
        return getResourcesFolder().getAbsolutePath() + "/result/";
    }

}
