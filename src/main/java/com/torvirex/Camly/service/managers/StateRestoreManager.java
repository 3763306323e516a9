/*
 * Saves, checks and clears the editing history used to restore an edit session, and clears undo
 * cache files. onUndoListChanged stores the History in settings, and getRestoreData, getLastUrl
 * and getStartUrl read it back. isRestoreDataNeed allows a restore only for intents that are not
 * share or edit, and only when the initial image and every action preview still exist on disk.
 * clearUndoDirectory deletes files in the undo cache folder, except those whose names appear in
 * the studio's saved item list.
 */
package com.torvirex.Camly.service.managers;

import android.content.Context;
import android.content.Intent;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.ui.edit.actions_history.History;
import com.torvirex.Camly.ui.edit.actions_history.actions.Action;
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.AutoSelfieModel;
import com.torvirex.Camly.ui.home.view.studio.StudioManager;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

public class StateRestoreManager {

    private Context activity;

    public StateRestoreManager(Context activity) {
        this.activity = activity;
    }

    public static boolean isShareIntent(Intent originalIntent) {
        if (originalIntent == null) return false;
        String action = originalIntent.getAction();
        // Comparing from the constants means a null action gives false, not an exception.
        return Intent.ACTION_SEND.equals(action) ||
                Intent.ACTION_EDIT.equals(action);
    }

    public void clearRestoreData() {
        InitDI.Companion.injectSettingsApp().setRestoreData(null);
        InitDI.Companion.injectSettingsApp().setRestoreAutoSelfieModelData(null);
    }

    public void clearUndoDirectory() {
        try {
            File sdCard = StorageUtils.getOwnCacheDirectory(activity, "undo", true);
            // The folder used is an "undo" subfolder inside the "undo" cache directory.
            File myDir = new File(sdCard, "undo");

            if (!myDir.exists()) return;
            if (!myDir.isDirectory()) return;

            String[] filenames = myDir.list();
            // Files named by a work kept in the studio (its stored histories) stay.
            StudioManager studio = new StudioManager(activity);
            String kept = studio.getSettings().getString(studio.getKEY_ITEMS(), "");
            for (int i = 0; i < filenames.length; i++) {
                // This is a substring match on the whole stored string, so a name found anywhere
                // in it is kept. An empty stored string keeps no file with a non-empty name.
                if (kept.contains(filenames[i])) continue;
                new File(myDir, filenames[i]).delete();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * This overload leaves file removal to the given history and does nothing when it is null.
     */
    public void clearUndoDirectory(History history) {
        if (history != null) {
            history.removeFiles();
        }
    }

    public AutoSelfieModel getAutoSelfieRestoreData() {
        try {
            return InitDI.Companion.injectSettingsApp().getRestoreAutoSelfieModelData();
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getLastUrl() {
        String lastUrl;
        History history = InitDI.Companion.injectSettingsApp().getRestoreData();
        // No saved history gives an empty string rather than null.
        if (history == null) return "";

        lastUrl = history.getLastPreviewUrl();
        return lastUrl;
    }

    public History getRestoreData() {
        return InitDI.Companion.injectSettingsApp().getRestoreData();
    }

    public String getStartUrl() {
        String lastUrl;
        History history = InitDI.Companion.injectSettingsApp().getRestoreData();
        if (history == null) return "";

        lastUrl = history.innerGetInitUrl();
        return lastUrl;
    }

    public boolean isRestoreDataNeed(Intent originalIntent) {
        if (isShareIntent(originalIntent)) return false;
        History restoreData = InitDI.Companion.injectSettingsApp().getRestoreData();
        if (restoreData == null) return false;

        if (restoreData.innerGetInitUrl() == null) return false;
        File file = new File(restoreData.innerGetInitUrl().replace("file://", ""));
        if (!file.exists()) return false;

        // A single null action, null preview or missing preview file rejects the whole restore. An
        // empty action list needs only the initial file.
        for (Action action : restoreData.getActions()) {
            if (action == null || action.getPreviewUri() == null) return false;

            File action_file = new File(action.getPreviewUri().replace("file://", ""));
            if (!action_file.exists()) return false;
        }

        return true;
    }

    public void onUndoListChanged(History history) {
        try {
            // On failure the error is printed and the previously saved data stays as it was.
            InitDI.Companion.injectSettingsApp().setRestoreData(history);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
