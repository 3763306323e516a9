/*
 * Keeps a persistent device id in the "uid_settings" preferences file. createDeviceId simply
 * forces getDeviceId to run once.
 */
package com.torvirex.Camly.utils;

import android.app.backup.BackupManager;
import android.content.Context;
import android.text.TextUtils;

import com.torvirex.Camly.InitDI;

import java.util.UUID;

public class SettingsUID extends Settings {

    public static final String FILE_NAME = "uid_settings";
    private static final String KEY_DEVICE_ID     = "device_id";
    private final Context context;

    public SettingsUID(Context context) {
        super(context, FILE_NAME);
        this.context = context;
    }

    public void createDeviceId() {
        getDeviceId();
    }

    /**
     * Uses the stored id when it is not empty. Otherwise it takes the older id from SettingsApp,
     * and if that is empty too, the md5 of a random UUID. It saves the chosen id and calls
     * BackupManager.dataChanged.
     */
    public String getDeviceId() {
        String deviceId = getString(KEY_DEVICE_ID, null);
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = InitDI.Companion.injectSettingsApp().getDeviceIdOld();
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = Utils.md5(UUID.randomUUID().toString());
            }
            setString(KEY_DEVICE_ID, deviceId);
            (new BackupManager(context)).dataChanged();
        }
        return deviceId;
    }
}
