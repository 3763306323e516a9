package ru.zenberen.tamperingprotection;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Probes of the installed package (store, checksums of the APK, package name, debug flag, emulator,
 * signing certificates), for crash reports. Each probe answers -1 or null where it cannot tell.
 */
public class TamperingProtection {

    /** The package that installed the app (the store), or null when installed by hand. */
    public static String getCurrentStore(Context context) {
        try {
            return context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (Throwable e) {
            return null;
        }
    }

    /** CRC of classes.dex in the APK. */
    public static long getDexCRC(Context context) {
        return getEntryCRC(context, "classes.dex");
    }

    /** CRC of resources.arsc in the APK. */
    public static long getResCRC(Context context) {
        return getEntryCRC(context, "resources.arsc");
    }

    /** CRC32 of the whole APK file. */
    public static long getTotalCRC(Context context) {
        try (InputStream in = new FileInputStream(context.getPackageCodePath())) {
            CRC32 crc = new CRC32();
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0)
                crc.update(buffer, 0, read);
            return crc.getValue();
        } catch (Throwable e) {
            return -1;
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static boolean isDebug(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }

    /** SHA-1 of each signing certificate, in hex. */
    public static String[] getSignatures(Context context) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null)
                return new String[0];
            String[] result = new String[signatures.length];
            for (int i = 0; i < signatures.length; i++) {
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-1").digest(signatures[i].toByteArray()))
                    hex.append(String.format("%02x", b));
                result[i] = hex.toString();
            }
            return result;
        } catch (Throwable e) {
            return null;
        }
    }

    private static long getEntryCRC(Context context, String name) {
        try (ZipFile zip = new ZipFile(context.getPackageCodePath())) {
            ZipEntry entry = zip.getEntry(name);
            return entry == null ? -1 : entry.getCrc();
        } catch (Throwable e) {
            return -1;
        }
    }
}
