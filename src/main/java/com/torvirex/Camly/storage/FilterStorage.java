/*
 * Downloads filter packs from a shop, unpacks them into a per-app "Filters" folder and records
 * each installed pack through SettingsApp, which holds the list of stored packs and the list of
 * packs the user removed. saveBundle drives the work: for each pack it decides whether to skip,
 * unlock or re-save an existing record, or else download the archive with downloadFilterFile,
 * check and extract it, read the pack JSON and replace the stored record. An optional Listener
 * receives progress, and cancelForce sets a flag that the download loop and saveBundle check
 * between steps. Static helpers resolve file locations, look up stored packs and apply free or
 * purchased status when packs are read back.
 */
package com.torvirex.Camly.storage;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.service.managers.PurchaseManager;
import com.torvirex.Camly.service.model.FilterPacks;
import com.torvirex.Camly.service.model.ShopPack;
import com.torvirex.Camly.storage.model.Effect;
import com.torvirex.Camly.storage.model.Filter;
import com.torvirex.Camly.storage.model.FilterPack;
import com.torvirex.Camly.ui.shop.ShopItemModel;
import com.torvirex.Camly.utils.SettingsApp;
import com.torvirex.Camly.utils.Utils;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.utils.L;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class FilterStorage {

    /**
     * Optional progress receiver; every call site checks it for null, so downloads run without
     * one.
     */
    private Listener listener;
    /**
     * Set by cancelForce and read in the download loop and between saveBundle steps; nothing here
     * clears it, so an instance stays canceled once set.
     */
    private boolean isCanceled;

    /**
     * Builds the stored Filter by copying each shop effect field by field into a new Effect,
     * skipping null effects; the filter's name comes from the shop entry.
     */
    private Filter createFilter(ShopPack.FilterPack filter, Context context) throws FileNotFoundException, IOException {
        Filter localFilter = new Filter();
        localFilter.setName(filter.getName());

        for (ShopPack.Effect effect : filter.getEffects()) {
            if (effect == null) continue;

            Effect localEffect = new Effect();
            localEffect.setAcv(effect.getAcv());
            localEffect.setLayer(effect.getLayer());
            localEffect.setColor(effect.getColor());
            localEffect.setMode(effect.getMode());
            localEffect.setType(effect.getType());
            localEffect.setValue(effect.getValue());
            localEffect.setRotatable(effect.getRotatable());
            localEffect.setCropable(effect.getCropable());
            localEffect.setContentMode(effect.getContentMode());
            localEffect.setHsl(effect.getHsl());
            localEffect.setSensitivityFloat(effect.getSensitivity());
            localFilter.getEffects().add(localEffect);
        }

        return localFilter;
    }


    /**
     * Streams the URL into fileTo with app and device headers, reporting the fraction received to
     * the listener. A cancel stops the loop and returns normally, and a read or write IOException
     * removes the partial file and rethrows.
     */
    private void downloadFilterFile(String fileFrom, String fileTo, Context context)
            throws FileNotFoundException, IOException {
        File resultFile = new File(fileTo);

        // The old file is deleted first, so a non-200 response, which throws before any write,
        // leaves no file at this path.
        if (resultFile.exists()) {
            resultFile.delete();
        }
        String appName = context.getString(R.string.app_name_for_useragent);
        String appVersion = Utils.getApplicationVersion(context);
        int appVersionCode = Utils.getApplicationVersionCode(context);
        String appBuild = Build.VERSION.RELEASE;
        String device = Build.MODEL;
        Rect displaySize = Utils.getDisplaySize(context);
        String resolution = displaySize.width() + "x" + displaySize.height();
        String locale = Utils.getLocale();

        // Fills in app name, version name, version code, Android release, device model,
        // "WIDTHxHEIGHT" resolution and locale, in that order.
        String uaFormat = "%s %s (%s) (Android; Android %s; %s; %s; %s)";
        String userAgent = String.format(uaFormat, appName, appVersion, appVersionCode, appBuild, device, resolution, locale);

        URL url = new URL(fileFrom);
        URLConnection connection = (URLConnection) url.openConnection();
        connection.setRequestProperty("User-Agent", userAgent);
        connection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
        connection.setRequestProperty("X-App-Id", "2");
        connection.setRequestProperty("X-App-Version", appVersion);
        connection.setRequestProperty("X-App-Language", locale);
        connection.setRequestProperty("uid", InitDI.Companion.injectSettingsApp().getDeviceId());

        // The cast assumes an http or https URL; any other scheme's connection fails here with
        // ClassCastException.
        HttpURLConnection httpConnection = (HttpURLConnection) connection;
        httpConnection.setRequestMethod("GET");
        httpConnection.setDoOutput(false);
        httpConnection.connect();

        int responseCode = httpConnection.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            throw new IOException(
                    "response code: " + responseCode + " reason:" + httpConnection.getResponseMessage());
        }

        InputStream input = null;
        OutputStream output = null;
        try {
            // Content length is -1 when the server does not send it; progress is then not
            // reported, since the check below needs a positive length.
            int lenghtOfFile = connection.getContentLength();
            input = connection.getInputStream();
            byte data[] = new byte[1024];
            long recieced = 0;
            int readed = 0;

            output = new BufferedOutputStream(new FileOutputStream(fileTo));
            while (true) {
                readed = input.read(data);
                if (readed > 0) {
                    output.write(data, 0, readed);
                    recieced += readed;
                    try {
                        // With a length of 2048 bytes, after the first 1024-byte read this reports
                        // 1024 / 2048 = 0.5. Listener failures are caught so they cannot abort the
                        // download.
                        if (listener != null && lenghtOfFile > 0) {
                            listener.onDownload(1.0 * recieced / lenghtOfFile);
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }

                    // Checked after each chunk is written, so a cancel leaves the bytes received
                    // so far in fileTo and returns without an exception; saveBundle then sees the
                    // flag and stops.
                    if (isCanceled) {

                        try {
                            output.flush();
                            output.close();
                            input.close();
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                        return;
                    }
                }

                // End of stream: flush and close before leaving
                if (readed <= 0) {
                    try {
                        output.flush();
                        output.close();
                        input.close();
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                    return;
                }
            }
        } catch (IOException ex) {
            closeQuietly(output);
            closeQuietly(input);
            httpConnection.disconnect();
            Utils.removeFileSafe(fileTo);
            throw ex;
        }
    }

    /**
     * Deletes the directory's direct entries, then the directory itself; File.delete does not
     * remove a non-empty subdirectory, and any exception is only printed.
     */
    private void removeDir(File dir) {
        try {
            if (dir != null && dir.exists()) {
                if (dir.isDirectory()) {
                    String[] children = dir.list();
                    for (int i = 0; i < children.length; i++) {
                        new File(dir, children[i]).delete();
                    }
                }
                dir.delete();
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Derives the archive password from the pack id by hashing it with a fixed prefix and suffix
     * through Utils.md5; saveBundle applies it only to encrypted archives.
     */
    public String getZipPassword(String pack){
        return Utils.md5(("pack" + pack + "cml7"));
    }

    /**
     * Deletes no files; it only adds the pack to the removed-packs list, which saveBundle then
     * skips unless isIgnoreRemoved is true.
     */
    public void removeFilter(FilterPack shopPack, Context context) {
        if (shopPack == null) return;

        SettingsApp settingsApp = InitDI.Companion.injectSettingsApp();
        settingsApp.addRemovedPacks(shopPack);
    }

    public void cancelForce() {
        this.isCanceled = true;
    }

    /**
     * Same as the full overload with isSubscription set to false.
     */
    public void saveBundle(ShopItemModel packGroup, Context context, boolean isTry, boolean isBuy, String oid, boolean isIgnoreRemoved)
            throws FileNotFoundException, IOException, ZipException {
        saveBundle(packGroup, context, isTry, isBuy, false, oid, isIgnoreRemoved);
    }

    /**
     * Processes every pack of the group in order. The listener gets onInit with the pack count,
     * then onStart for each index, including packs that are skipped.
     */
    public void saveBundle(ShopItemModel packGroup, Context context, boolean isTry, boolean isBuy, boolean isSubscription, String oid, boolean isIgnoreRemoved)
            throws FileNotFoundException, IOException, ZipException {
        if (packGroup == null || packGroup.getPacks() == null) return;
        if (listener != null) listener.onInit(packGroup.getPacks().size());

        SettingsApp settingsApp = InitDI.Companion.injectSettingsApp();
        // Read once before the loop; packs stored during this call are taken off the removed list
        // in SettingsApp, not in this local copy.
        List<FilterPack> restorePacks = settingsApp.getRemovedPacks();
        int packageIndex = -1;

        for (FilterPacks.Pack pack : packGroup.getPacks()) {
            if (isCanceled) return;
            // The index is advanced before any skip, so it always equals the pack's position in
            // packGroup.getPacks().
            if (listener != null) listener.onStart(++packageIndex);

            if (!isIgnoreRemoved && isPacksListContainsPack(restorePacks, pack)) {
                continue;
            }

            FilterPack filterExist = isFilterExist(pack.getId(), context);
            // Defaults to true, but every branch that reads it also requires filterExist, so a
            // pack with no stored record always reaches the download branch.
            boolean isExist = true;
            if (filterExist != null) {
                isExist = isAllFilesExitsForFilter(filterExist, context);
            }

            // A stored pack that is already fully free, not a trial, not for sharing and has all
            // its files needs nothing.
            if (filterExist != null && filterExist.isFree() &&  !filterExist.isTryPack() &&
                    !filterExist.isForShare() && isExist) 
            {
                continue;
            } else if (filterExist != null && isSubscription && isExist) {
                InitDI.Companion.injectSettingsApp().updateFilterPack(filterExist);
            } else if (filterExist != null && !isTry && isExist) { // Unlock the already stored pack
                filterExist.setFree(true);
                filterExist.setTryPack(false);

                InitDI.Companion.injectSettingsApp().updateFilterPack(filterExist);
            } else {
                if (isCanceled) return;

                String packId = pack.getId();
                String mainUrl = pack.getBinaryUrl();
                String fileTo = getFilterFile("archiv_"+ packId +".zip", context).getAbsolutePath();
                String packTryUrl = null;

                // Priority is sub over buy over try; for example isTry and isBuy both true give
                // "buy", and the URL becomes mainUrl + "&mode=buy" + "&oid=" + oid when oid is not
                // empty.
                String downloadMode = getDownloadMode(isTry, isBuy, isSubscription);

                if (!TextUtils.isEmpty(downloadMode)) {
                    packTryUrl = mainUrl + "&mode=" + downloadMode;

                    if (isBuy && !TextUtils.isEmpty(oid)) {
                        packTryUrl += "&oid=" + oid;
                    }
                }
                else {
                    packTryUrl = mainUrl;
                }

                downloadFilterFile(packTryUrl, fileTo, context);
                // Reports completion even when the server gave no content length and no progress
                // was sent during the download.
                if (listener!=null) listener.onDownload(1.0);

                if (isCanceled) return;

                String zipPassword = getZipPassword(packId);
                ZipFile zipFile = new ZipFile(fileTo);
                if (zipFile.isEncrypted()) {
                    zipFile.setPassword(zipPassword);
                }

                // getFilterFile with an empty name gives the Filters folder itself, since
                // java.io.File drops the trailing separator.
                String directory = getFilterFile("", context).toString();
                // Every entry must resolve inside the folder before anything is extracted; an
                // entry such as "../x" makes the whole extraction fail with ZipException.
                checkZipEntries(zipFile, directory);
                zipFile.extractAll(directory);

                if (listener!=null) listener.onUnZip(packageIndex);

                if (isCanceled) return;

                // The archive is expected to contain this JSON at its root, so after extraction it
                // sits directly in the Filters folder.
                String filePackName = "pack."+packId+".json";

                File tempFile = getFilterFile(filePackName, context);
                FileReader packReader = new FileReader(tempFile);
                ShopPack shopPack;
                try {
                    shopPack = new Gson().fromJson(packReader, ShopPack.class);
                } finally {
                    closeQuietly(packReader);
                }

                // A null isFree on the group counts as not free.
                boolean isFreeFilter = packGroup.getIsFree() == null ? false : packGroup.getIsFree();

                FilterPack localPack = new FilterPack();
                localPack.setId(pack.getId());
                localPack.setUpdateDate(pack.getUpdateDate());
                // Trial and free flags by case, for a group that is not free: try gives trial and
                // not free, subscription gives trial and not free, buy gives free and not trial,
                // and no flag gives free and not trial. A free group is always free and never a
                // trial.
                localPack.setTryPack((isTry || isSubscription) && !isFreeFilter);
                localPack.setForShare(packGroup.isForShare());
                localPack.setPrice(packGroup.getPrice());
                localPack.setFree(isFreeFilter || (!isTry && !isSubscription) || isBuy);
                localPack.setCoverUrl(shopPack.getCoverUrl());
                localPack.setName(shopPack.getName());
                // The JSON stores colors without a leading '#', so one is added to form a color
                // string.
                localPack.setRibbonColor("#" + shopPack.getRibbonColor());
                localPack.setRibbonCornersColor("#" + shopPack.getRibbonCornersColor());
                localPack.setSystemName(pack.getSystemName());

                for (ShopPack.FilterPack filter : shopPack.getPacks()) {
                    if (filter == null) continue;

                    Filter localFilter = createFilter(filter, context);
                    localPack.getFilters().add(localFilter);
                }

                //Removing old
                List<FilterPack> list = settingsApp.getFilterPacks();
                // Removes every stored record with the same id, ignoring case; i is stepped back
                // after each removal so the element shifted into slot i is still checked.
                for(int i = 0; i < list.size(); i++) {
                    FilterPack pak = list.get(i);
                    if (pak.getId().equalsIgnoreCase(localPack.getId())){
                        list.remove(i);
                        i--;
                    }
                }

                //Adding
                list.add(localPack);

                //Saving
                settingsApp.setFilterPacks(list);

                //Removing back from the restore list
                settingsApp.removeRemovedPacks(localPack);

                if (isTry && !isSubscription) {
                    Utils.googleActionSend("filterspack", "try", "", context);
                }

                if (listener != null) listener.onStore(packageIndex);
            }
        }
    }

    public FilterPack saveFilter(ShopPack shopPack, ShopItemModel packGroup, Context context, boolean isTry)
            throws FileNotFoundException, IOException {
        packGroup.isForShare();
        for (FilterPacks.Pack pack : packGroup.getPacks()) {
        }
        return null;
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved before the test. A
     * path equal to the base or starting with base plus separator passes; the separator keeps a
     * sibling such as "Filters2" from matching "Filters".
     */
    private static void checkZipEntries(ZipFile zipFile, String directory) throws ZipException, IOException {
        String basePath = new File(directory).getCanonicalPath();
        for (Object header : zipFile.getFileHeaders()) {
            String name = ((FileHeader) header).getFileName();
            String entryPath = new File(directory, name).getCanonicalPath();
            if (!entryPath.equals(basePath) && !entryPath.startsWith(basePath + File.separator)) {
                throw new ZipException("zip entry is outside of the target directory: " + name);
            }
        }
    }

    /**
     * Closes if non-null and only prints an IOException, so cleanup never hides the exception
     * being handled.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Null means no mode parameter is added and the plain binary URL is used.
     */
    private String getDownloadMode(boolean isTry, boolean isBuy, boolean isSubscription) {
        if (isSubscription) return "sub";
        if (isBuy) return "buy";
        if (isTry) return "try";

        return null;
    }


    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * onInit receives the total pack count, while onStart, onUnZip and onStore receive the current
     * pack index; onDownload receives a fraction from 0 to 1.
     */
    public interface Listener {
        void onStart(int count);

        void onInit(int count);

        void onFinish();

        void onDownload(double progress);

        void onUnZip(int count);

        void onStore(int count);
    }

    /**
     * Collects the cover name and each effect's acv and layer names, resolves each inside the
     * Filters folder and returns false at the first missing file. A pack with no such names
     * returns true.
     */
    public static boolean isAllFilesExitsForFilter(FilterPack pack, Context context) {
        ArrayList<String> filesToDownload = new ArrayList<String>();

        if (!TextUtils.isEmpty(pack.getCoverUrl())) {
            filesToDownload.add(pack.getCoverUrl());
        }

        for (Filter filter : pack.getFilters()) {
            if (filter == null) continue;

            for (Effect effect : filter.getEffects()) {
                if (effect == null) continue;

                if (!TextUtils.isEmpty(effect.getAcv())) {
                    filesToDownload.add(effect.getAcv());
                }

                if (!TextUtils.isEmpty(effect.getLayer())) {
                    filesToDownload.add(effect.getLayer());
                }
            }
        }

        List<File> filesToProcess = new ArrayList<File>();
        for (String filename : filesToDownload) {
            if (!TextUtils.isEmpty(filename)) {
                filesToProcess.add(getFilterFile(filename, context));
            }
        }

        for (File file : filesToProcess) {
            if (file.exists()) continue;
            return false;
        }

        return true;
    }

    /**
     * Returns the first stored pack whose id equals filterId ignoring case, or null for an empty
     * id or no match.
     */
    public static FilterPack isFilterExist(String filterId, Context context) {
        if (TextUtils.isEmpty(filterId)) return null;

        SettingsApp settingsApp = InitDI.Companion.injectSettingsApp();
        List<FilterPack> list = settingsApp.getFilterPacks();
        for (FilterPack pack : list) {
            if (pack.getId().equalsIgnoreCase(filterId)) {
                return pack;
            }
        }

        return null;
    }

    /**
     * Clears only the stored list of records; the files in the Filters folder are left in place.
     */
    public static void removeAllFilters(Context context) {
        SettingsApp settingsApp = InitDI.Companion.injectSettingsApp();
        settingsApp.setFilterPacks(new ArrayList<FilterPack>());
    }

    /**
     * Chooses the app's internal files directory or external Android/data, then appends the
     * package name and "Filters". On first creation a ".nomedia" file is added so the media
     * scanner skips the images; a failed mkdirs returns null.
     */
    private static File getFiltersFolder(Context context) {
        SettingsApp settingsApp = InitDI.Companion.injectSettingsApp();

        File filtersDir = settingsApp.isStoreFiltersAtInnerMemory()?context.getFilesDir():new File(new File(Environment.getExternalStorageDirectory(), "Android"), "data");
        File result = new File(new File(filtersDir, context.getPackageName()), "Filters");
        if (!result.exists()) {
            if (!result.mkdirs()) {
                L.w("Unable to create external cache directory");
                return null;
            }
            try {
                (new File(result, ".nomedia")).createNewFile();
            } catch (IOException e) {
                L.i("Can't create \".nomedia\" file in application external cache directory");
            }
        }
        return result;
    }

    /**
     * Falls back to the system download cache directory when the Filters folder cannot be created;
     * for example "archiv_42.zip" becomes "<Filters folder>/archiv_42.zip".
     */
    public static File getFilterFile(String filename, Context context) {
        File externalFilterDir = getFiltersFolder(context);
        if (externalFilterDir == null) {
            externalFilterDir = Environment.getDownloadCacheDirectory();
        }
        if (externalFilterDir != null) {
            return new File(externalFilterDir.getAbsolutePath() + File.separator + filename);
        }
        L.w("Unable to get filter storage directory");
        return null;
    }

    /**
     * A pack matches if either its id or its system name matches.
     */
    public static boolean isPacksListContainsPack(List<FilterPack> restorePacks, FilterPacks.Pack pack) {
        if (pack == null) return false;

        return isPacksListContainsPack(restorePacks, pack.getId()) || isPacksListContainsPack(restorePacks, pack.getSystemName());
    }

    /**
     * Compares packId, ignoring case, with both the id and the system name of each stored entry;
     * null or empty inputs give false.
     */
    public static boolean isPacksListContainsPack(List<FilterPack> restorePacks, String packId) {
        if (restorePacks == null) return false;
        if (restorePacks.size() == 0) return false;
        if (packId == null) return false;

        for (FilterPack pack : restorePacks) {
            if (pack == null) continue;

            if (pack.getId().equalsIgnoreCase(packId)) return true;
            if (pack.getSystemName().equalsIgnoreCase(packId)) return true;
        }

        return false;
    }


    /**
     * Makes packs free on the fly: when all products are free, every pack is marked free, and
     * otherwise only packs bought under their system name are. The changes go to the returned
     * objects and are not saved back here.
     */
    public static List<FilterPack> getFilterPaks(Context context) {
        SettingsApp settingsApp = InitDI.Companion.injectSettingsApp();
        List<FilterPack> list = settingsApp.getFilterPacks();

        boolean isProductsFree = settingsApp.isAllFree();

        if (settingsApp.isProductsFree()) {
            isProductsFree = true;
        }

        if (list != null && list.size() > 0) {
            PurchaseManager purchaseManager = new PurchaseManager(context);
            for (FilterPack pack : list) {
                boolean isPurchased = purchaseManager.isPurchased(pack.getSystemName());
                if (isProductsFree || isPurchased) {
                    pack.setFree(true);
                    pack.setForShare(false);
                    pack.setTryPack(false);
                    pack.setPrice("0");
                    // Purchased or free packs get a zero price with a fixed currency code so price
                    // displays stay consistent.
                    pack.setPriceCurrencyCode("USD");
                    pack.setPriceValue(0.0);
                }
            }
        }

        return list;
    }
}
