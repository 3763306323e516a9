/*
 * Checks and requests the read and write external storage permissions for one BaseActivity and
 * routes the outcome to callbacks. Requests go through ActivityCompat, so the activity must
 * forward its onRequestPermissionsResult here. That handler accepts only a result naming both
 * permissions, then runs the queued granted or denied tasks. The two task lists are the state
 * shared between requestPermissionStorage(Runnable, Runnable) and the handler. When a denial
 * leaves no rationale to show, a dialog offers the app's settings screen.
 */
package com.torvirex.Camly.utils.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.torvirex.Camly.BaseApplication;
import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.BaseActivity;

import java.util.ArrayList;

public class PermissionsChecker {

    private BaseActivity activity;
    /**
     * Request code sent with every storage request made here; onRequestPermissionsResult
     * recognises the result by its permission names, not by requestCode.
     */
    private static int PERMISSIONS_REQUEST = 0x108;

    public PermissionsChecker(BaseActivity activity) {
        this.activity = activity;
    }

    public boolean checkPermissionStorage() {
        return checkPermissionStorage(activity);
    }

    public boolean requestPermissionStorage() {

        boolean permissionCheck = checkPermissionStorage();

        if (!permissionCheck) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST);
            return false;
        } else {
            return true;
        }
    }

    /**
     * onGranted runs synchronously when both permissions are already held; otherwise both
     * callbacks are queued for onRequestPermissionsResult and false is returned.
     */
    public boolean requestPermissionStorage(Runnable onGranted, Runnable onDenied) {
        boolean permissionCheck = checkPermissionStorage();
        if (permissionCheck) {
            if (onGranted != null) onGranted.run();
            return true;
        } else {
            // Clears both task lists; also queued so the lists are emptied after the result is handled
            final Runnable clearTasks = new Runnable() {
                @Override
                public void run() {
                    tasksForOnPermissionsGranted.clear();
                    tasksForOnPermissionsDenied.clear();
                }
            };
            // Emptying the lists first drops callbacks left from an earlier unanswered request, so
            // only this call's pair can fire.
            clearTasks.run();
            tasksForOnPermissionsGranted.add(onGranted);
            // Each list ends with clearTasks, so whichever outcome fires also discards the other
            // side's callback: after a grant the queued onDenied is gone too.
            tasksForOnPermissionsGranted.add(clearTasks);
            tasksForOnPermissionsDenied.add(onDenied);
            tasksForOnPermissionsDenied.add(clearTasks);
            return requestPermissionStorage();
        }
    }

    public boolean requestPermissionStorageLink() {

        boolean permissionCheck = checkPermissionStorage();

        if (!permissionCheck) {
            boolean hasExplanation = false;
            // If a rationale is available, the system prompt is requested again; otherwise the
            // settings screen opens directly.
            hasExplanation = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE) || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasExplanation) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST);
            } else {
                showAppPermissionSettings();
            }
            return false;
        } else {
            return true;
        }
    }

    public void showAppPermissionSettings() {
        Intent settingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        settingsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The settings screen reports back under request code 12, not PERMISSIONS_REQUEST, so
        // onRequestPermissionsResult is not reached; a grant made there shows up only through
        // checkPermissionStorage.
        activity.startActivityForResult(settingsIntent, 12);
    }

    private ArrayList<Runnable> tasksForOnPermissionsGranted = new ArrayList<>();
    private ArrayList<Runnable> tasksForOnPermissionsDenied = new ArrayList<>();

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only a result with exactly two permissions and two grant codes is handled; anything else
        // returns early and leaves the queued tasks in place.
        if (permissions == null) return;
        if (permissions.length != 2) return;
        if (grantResults == null) return;
        if (grantResults.length != 2) return;


        // The two storage permissions may come back in either order, so both orderings are
        // accepted.
        if ((Manifest.permission.WRITE_EXTERNAL_STORAGE.equalsIgnoreCase(permissions[0]) && Manifest.permission.READ_EXTERNAL_STORAGE.equalsIgnoreCase(permissions[1])) ||
                (Manifest.permission.WRITE_EXTERNAL_STORAGE.equalsIgnoreCase(permissions[1]) && Manifest.permission.READ_EXTERNAL_STORAGE.equalsIgnoreCase(permissions[0]))
        ) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                BaseApplication.getInstance().getPreinstallManager().preinstallFiltersIfNeeded();
                onStoragePermissionGranted();
            } else {
                // The settings dialog comes first, and only when no rationale is available; then
                // the denied tasks run.
                showPermissionsRequestDialog();
                onStoragePermissionDenied();
            }
        }
    }

    private void executeArray(ArrayList<Runnable> array) {
        // The size is re-read on each pass because a task can empty the list: with [onGranted,
        // clearTasks], index 0 runs the callback, index 1 clears both lists, and the loop stops
        // since 2 is not below 0.
        for (int a = 0; a < array.size(); a++) {
            int pos = a;
            if (pos >= 0 && pos < array.size()) {
                Runnable run = array.get(pos);
                if (run != null) run.run();
            }
        }
    }

    protected void onStoragePermissionGranted() {

        BaseApplication.getInstance().getPreinstallManager().preinstallFiltersIfNeeded();

        Log.e("TAG", "onStoragePermissionGranted");
        executeArray(tasksForOnPermissionsGranted);
    }

    protected void onStoragePermissionDenied() {
        Log.e("TAG", "onStoragePermissionDenied");
        executeArray(tasksForOnPermissionsDenied);
    }

    public void showPermissionsRequestDialog() {
        final Activity activity = this.activity;

        boolean hasExplanation = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE) || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without a rationale the system won't ask again, so offer the app settings instead
        if (!hasExplanation) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(activity.getString(R.string.home_gallery_permissions_request));
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showAppPermissionSettings();
                    }
                });
                try {
                    // Any Throwable from showing the dialog is printed and ignored, so the denial
                    // path still continues.
                    builder.show();
                } catch (Throwable e) {
                    e.printStackTrace();
                }

            Log.e("TAG 2", "permission request custom");

        }
    }

    /**
     * True only when both write and read report PERMISSION_GRANTED; static so any Context can be
     * checked.
     */
    public static boolean checkPermissionStorage(Context context) {
        int writeResult = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readResult = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        return writeResult == PackageManager.PERMISSION_GRANTED && readResult == PackageManager.PERMISSION_GRANTED;
    }
}
