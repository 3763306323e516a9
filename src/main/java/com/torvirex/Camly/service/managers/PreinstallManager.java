/*
 * Installs the filter packs bundled in the app's assets into filter storage and into the
 * SettingsApp pack list. preinstallFiltersIfNeeded is the entry point: given storage permission,
 * and guarded by an AtomicBoolean, a background thread asks isPacksPreInstallNeed and then
 * isPacksUpdateNeed whether work is due, and if so preinstallFilters runs an AsyncTask. That task
 * joins the split archive parts into archive.zip, extracts it beside itself, reads
 * preinstall/filters.json, drops packs the user removed and merges the rest into settings, then
 * reports to the Listener and broadcasts a pack update.
 */
package com.torvirex.Camly.service.managers;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.storage.FilterStorage;
import com.torvirex.Camly.storage.model.Effect;
import com.torvirex.Camly.storage.model.Filter;
import com.torvirex.Camly.storage.model.FilterPack;
import com.torvirex.Camly.utils.SettingsApp;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.permissions.PermissionsChecker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PreinstallManager {
    private static final String TAG = "PreinstallManager";
    private static final int PREINSTALL_PACKS_COUNT = 4;
    private Context context;

    /**
     * The listener and task are read by the AsyncTask callbacks; task is non-null from scheduling
     * until onPostExecute, which blocks a second concurrent run.
     */
    private Listener listener;
    private AsyncTask<Void, Void, Object> task;
    /**
     * True only while the background thread decides whether an install is needed, not during the
     * install itself.
     */
    private AtomicBoolean isPreinstallInProcessNow = new AtomicBoolean(false);

    public PreinstallManager(Context context) {
        this.context = context;
    }

    /**
     * Every stored pack whose id equals the new one, ignoring case, is removed, and the new pack
     * goes where the last match sat in the shrunk list, else at the end. E.g. [a, b, c] plus b
     * removes index 1 and inserts at 1, giving [a, b, c] again with the new b. The whole list is
     * read and saved on each call.
     */
    private void addFilterToSettings(FilterPack filterPack) {
        SettingsApp settings = InitDI.Companion.injectSettingsApp();

        settings.isAllFree();
        List<FilterPack> filters = settings.getFilterPacks();
        int insertIndex = -1;
        // Remove existing packs with the same id, remembering where the last one was
        for(int i = 0; i < filters.size(); i++){
            FilterPack f = filters.get(i);
            if (f.getId().equalsIgnoreCase(filterPack.getId())) {
                filters.remove(i);
                insertIndex = i;
                // Stepping back rechecks the element that shifted into index i.
                --i;
            }
        }
        if (insertIndex < 0)
            filters.add(filterPack);
        else
            filters.add(insertIndex, filterPack);

        settings.setFilterPacks(filters);
    }

    /**
     * Performs one settings read and write per pack, in asset order.
     */
    private void addFiltersToSettings(List<FilterPack> filters){
        for(FilterPack f : filters){
            addFilterToSettings(f);
        }
    }

    /**
     * Deletes any previous archive.zip, then concatenates every file under preinstall/zip into it
     * in sorted name order, so the parts must be named to sort in sequence. With no parts the old
     * archive is still deleted and nothing is written, so the following unpackZip fails to open
     * it.
     */
    private void copyZip() throws Throwable {
        File zip = FilterStorage.getFilterFile("archive.zip", context);
        if (zip == null)
            return;

        if (zip.exists()) {
            zip.delete();
        }

        String[] parts = context.getAssets().list("preinstall/zip");

        Arrays.sort(parts);

        if (parts.length <= 0)
            return;


        // Parent folders are created only when at least one part exists.
        if (!zip.getParentFile().exists()){
            zip.getParentFile().mkdirs();
        }


        // Join the archive parts from assets into a single file
        FileOutputStream out = new FileOutputStream(zip.getAbsolutePath());
        try {
            for(String part : parts) {
                InputStream in = context.getAssets().open("preinstall/zip/" + part);
                try {
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    out.flush();
                } finally {
                    in.close();
                }
            }
        } finally {
            out.close();
        }
    }

    /**
     * Treats installed and removed packs together as known. Returns true when none are known and
     * false when the asset list is empty. Otherwise, for each known pack it scans the remaining
     * asset packs, returning true as soon as an asset pack's cover, acv or layer file is missing
     * on disk, and drops asset packs whose system name or id matches the known pack. Any asset
     * pack left unmatched means true. E.g. known id 1 and assets 1 and 2, with all files present,
     * leave pack 2, so the result is true.
     */
    private boolean isPacksPreInstallNeed() {
        SettingsApp settings = InitDI.Companion.injectSettingsApp();
        List<FilterPack> filters    = settings.getFilterPacks(); // installed packs
        List<FilterPack> removed    = settings.getRemovedPacks(); // removed packs

        if (filters == null)
            filters = new ArrayList<>();

        if (removed != null && removed.size() >= 0)
            filters.addAll(removed);

        if (filters.size() <= 0) {
            return true; // We have no installed filters. Need preinstall.
        }


        List<FilterPack> preInstall = readFiltersFromAssets();

        if (preInstall == null)
            return false;

        if (preInstall.size() <= 0)
            return false; // if pre install no count


        // Find preinstall packs that not in our installed packs
        for (FilterPack filter : filters) {
            if (filter == null)
                continue;
            String filterSystemName = filter.getSystemName();


            for(int i = 0; i < preInstall.size(); i++) {
                FilterPack preFilter = preInstall.get(i);
                String preFilterSystemName = preFilter.getSystemName();

                // File checks run only for asset packs still unmatched, so a pack already matched
                // to an earlier known pack is not rechecked.
                if (!FilterStorage.getFilterFile(preFilter.getCoverUrl(), context).exists()) {
                    return true;
                }


                for(Filter f : preFilter.getFilters()){


                    for(Effect effect : f.getEffects()) {

                        if (!TextUtils.isEmpty(effect.getAcv()) && !FilterStorage.getFilterFile(effect.getAcv(), context).exists()) {
                            return true;
                        }

                        if (!TextUtils.isEmpty(effect.getLayer()) && !FilterStorage.getFilterFile(effect.getLayer(), context).exists()) {
                            return true;
                        }

                    }
                }


                if (TextUtils.equals(preFilterSystemName, filterSystemName)) {
                    preInstall.remove(i);
                    --i;
                    if (preInstall.size() <= 0)
                        return false; // already all preinstall filters installed
                }
                else if(TextUtils.equals(preFilter.getId(), filter.getId())){
                    preInstall.remove(i);
                    --i;
                    if (preInstall.size() <= 0)
                        return false; // already all preinstall filters installed
                }
            }
        }


        if (preInstall.size() <= 0)
            return false; // all filters already installed
        return true; // some filters must be preinstalled
    }

    /**
     * Ignores asset packs whose id matches a removed pack, ignoring case, then returns true at the
     * first installed pack whose same-id asset pack has a later updateDate, e.g. installed 100
     * versus asset 200; equal dates or no match give false.
     */
    private boolean isPacksUpdateNeed() {
        SettingsApp settings = InitDI.Companion.injectSettingsApp();
        List<FilterPack> filtersPacks    = settings.getFilterPacks(); // installed packs
        List<FilterPack> removedPacks    = settings.getRemovedPacks(); // removed packs

        if (filtersPacks == null)
            filtersPacks = new ArrayList<>();

        if (removedPacks == null)
            removedPacks = new ArrayList<>();

        List<FilterPack> preInstall = readFiltersFromAssets();
        if (preInstall == null)
            return false;

        if (preInstall.size() <= 0)
            return false; // if pre install no count

        // в преинсталле - отсечь те паки которые лежат в removedPacks как не нужные: там по ид сравнение должно быть, обычное
        for(FilterPack filterPack : removedPacks){
            if (filterPack == null)
                continue;
            if (TextUtils.isEmpty(filterPack.getId()))
                continue;
            for(int i = 0; i < preInstall.size(); i++) {
                FilterPack preFilter = preInstall.get(i);
                if (preFilter == null)
                    continue;
                if (filterPack.getId().equalsIgnoreCase(preFilter.getId())){
                    preInstall.remove(i);
                    --i;
                }
            }
        }

        for(FilterPack filterPack : filtersPacks) { // find filters, that need update
            if (filterPack == null)
                continue;

            if (TextUtils.isEmpty(filterPack.getId()))
                continue;

            for(int i = 0; i < preInstall.size(); i++) {
                FilterPack preFilter = preInstall.get(i);
                if (preFilter == null)
                    continue;

                if (filterPack.getId().equalsIgnoreCase(preFilter.getId())) {
                    if (filterPack.getUpdateDate() < preFilter.getUpdateDate()) {
                        Log.e("PreinstallManager", "update need by updateDate for pack " + preFilter.getId() + " " + preFilter.getName() + " " + preFilter.getSystemName());
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Runs the install steps in order and returns any throwable instead of throwing it, or null on
     * success, so onPostExecute can tell failure from success by the result's type. Removed packs
     * are filtered out here too, so a pack the user deleted is not brought back.
     */
    private Object preinstalFiltersSynch() {
        try {
            copyZip();
            unpackZip();
            List<FilterPack> filters = readFiltersFromAssets();
            if (filters != null) {
                List<FilterPack> removed = InitDI.Companion.injectSettingsApp().getRemovedPacks();
                if (removed != null) {
                    for (FilterPack r : removed) {
                        if (r == null || TextUtils.isEmpty(r.getId()))
                            continue;
                        for (int i = 0; i < filters.size(); i++) {
                            FilterPack f = filters.get(i);
                            if (f != null && r.getId().equalsIgnoreCase(f.getId())) {
                                filters.remove(i);
                                --i;
                            }
                        }
                    }
                }
                addFiltersToSettings(filters);
            }
        }catch (Throwable e){
            return e;
        }
        return null;
    }

    /**
     * Returns at once while a task is pending. The task runs on AsyncTask.THREAD_POOL_EXECUTOR, so
     * it can run alongside other AsyncTasks; a failure to create or start it is only printed.
     */
    private void preinstallFilters(){
        if (task != null)
            return;
        try{
            task = new AsyncTask<Void, Void, Object>() {
                @Override
                protected void onPreExecute() {
                    if (listener != null)
                        listener.onStart();
                }

                @Override
                protected Object doInBackground(Void... voids) {
                    return preinstalFiltersSynch();
                }

                @Override
                protected void onPostExecute(Object result) {
                    // task is cleared before the listener is called, so a callback may start a new
                    // run.
                    task = null;
                    if (result instanceof Throwable) {
                        Log.e(TAG, "Failed to instal settings", (Throwable) result);
                        if (listener != null)
                            listener.onError();
                    }else{
                        if (listener != null)
                            listener.onSuccess();
                    }
                    if (listener != null)
                        listener.onFinish();

                    // The pack broadcast is sent after both success and failure.
                    context.sendBroadcast(new Intent("com.torvirex.Camly.ui.edit.PACK_BY"));
                }
            };

            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * Extracts archive.zip into its own folder; the trailing slash is needed because the folder
     * and entry names are joined by plain concatenation.
     */
    private void unpackZip() throws IOException {
        File zip = FilterStorage.getFilterFile("archive.zip", context);
        if (zip != null) {
            unpackZip(zip.getParentFile().getAbsolutePath() + "/", "archive.zip");
        }
    }

    /**
     * Extracts a zip file to a directory.
     *
     * @param store
     *            directory holding the zip file, entries are extracted into it
     * @param filename
     *            zip file to read
     * @throws java.io.IOException
     */
    private void unpackZip(String store, String filename)
            throws IOException {
        InputStream is;
        ZipInputStream zis;

        is = new FileInputStream(store + filename);

        zis = new ZipInputStream(new BufferedInputStream(is));
        try {
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;

            // Each file entry is written to store plus its entry name, and folders are made only
            // for directory entries, so the archive must list a folder before the files inside it.
            while ((ze = zis.getNextEntry()) != null) {
                String filenameToExtract = ze.getName();

                if (ze.isDirectory()) {
                    (new File(store + filenameToExtract)).mkdirs();
                    continue;
                }

                FileOutputStream fout = new FileOutputStream(store + filenameToExtract);
                try {
                    while ((count = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }
                } finally {
                    fout.close();
                }
                zis.closeEntry();
            }
        } finally {
            zis.close();
        }
    }



    /**
     * Hashes the id, wrapped in a fixed prefix and suffix, with Utils.md5, so the same id always
     * yields the same value.
     */
    public String getZipPassword(String id) {
        return Utils.md5("pack" + id + "cml7");
    }

    // Does nothing without storage permission
    public void preinstallFiltersIfNeeded() {
        if (!PermissionsChecker.checkPermissionStorage(context))
            return;
        // getAndSet returns the previous value, so a second caller sees true and leaves while a
        // check is running.
        if (isPreinstallInProcessNow.getAndSet(true))
            return;
        new Thread(() -> {
            // The update check runs only when no preinstall is needed, because || stops at the
            // first true.
            if (isPacksPreInstallNeed() || isPacksUpdateNeed()) {
                preinstallFilters();
            }
            // Cleared as soon as the decision is made; overlap with a running install is prevented
            // by the task field instead.
            isPreinstallInProcessNow.set(false);
        }).start();
    }

    /**
     * Parses preinstall/filters.json into a new list on each call, so callers may remove items
     * from it freely. Returns null only when context is null; a read failure or an empty parse
     * result yields an empty list.
     */
    public List<FilterPack> readFiltersFromAssets() {
        if (context == null)
            return null;

        InputStream stream = null;
        List<FilterPack> filters = null;
        try {
            stream = context.getAssets().open("preinstall/filters.json");
            InputStreamReader reader = new InputStreamReader(stream);
            filters = new Gson().fromJson(reader,
                    new TypeToken<List<FilterPack>>() {
                    }.getType());
        } catch (IOException e) {
            Log.e(TAG, "Failed to add filters to settings", e);
        }finally {
            Utils.closeStream(stream);
        }

        if (filters == null){
            filters = new ArrayList<>();
            Log.e(TAG, "Failed to read filters");
        }

        return filters;
    }

    /**
     * onStart runs on the thread that starts the task, here a background thread; onError or
     * onSuccess, and then onFinish, run in onPostExecute.
     */
    public interface Listener {
        void onStart();
        void onError();
        void onSuccess();
        void onFinish();
    }

    /**
     * The listener is read when each task callback fires, so replacing it during a run changes
     * which listener hears the rest.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
