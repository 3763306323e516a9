/*
 * Decides whether to offer an app update or fall through to the news check. checkForUpdate reads
 * from SettingsApp when the update dialog was last shown, and goes straight to NewsManager if that
 * was too recent. Otherwise VersionInvoker fetches the server's VersionUpdate, and its callback
 * compares that version with the installed one. A newer server version on an active HomeActivity
 * shows the dialog and records the time; any other answer runs the news check instead. A failed
 * request ends with neither.
 */
package com.torvirex.Camly.service.managers;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.service.invokers.ApiListener;
import com.torvirex.Camly.service.invokers.VersionInvoker;
import com.torvirex.Camly.service.model.VersionUpdate;
import com.torvirex.Camly.ui.HomeActivity;
import com.torvirex.Camly.utils.SettingsApp;
import com.torvirex.Camly.utils.Utils;

public class VersionUpdateManager {

  private static final String KEY_LAST_TIME_OF_SHOW_VERSION_UPDATE_DIALOG = "KEY_LAST_TIME_OF_SHOW_VERSION_UPDATE_DIALOG";
  /**
   * Minimum gap in milliseconds between two update dialogs; checkForUpdate compares the elapsed
   * time since the last dialog against it.
   */
  private static final int DIALOG_SHOW_PERIOD = 1000 * 60 * 60 * 24 * 0;


  public void checkForUpdate(Context context) {
    final SettingsApp preferences = InitDI.Companion.injectSettingsApp();

    long lastTime = preferences.getLong(KEY_LAST_TIME_OF_SHOW_VERSION_UPDATE_DIALOG, 0L);
    long nowTime = System.currentTimeMillis();
    long diff = nowTime - lastTime;

    if (diff < DIALOG_SHOW_PERIOD) {
      new NewsManager().checkNews(context);
      return;
    }

    new VersionInvoker(context, new ApiListener<VersionUpdate>() {
      @Override
      public void onDataLoad(VersionUpdate response, Throwable e) {
        // A failed request stops here, so neither the dialog nor the news check runs.
        if (e != null) return;

        boolean isShowMassage = false;
        if (response != null) {
          String versionCode = response.getVersion();
          String currentVersion = Utils.getApplicationVersion(context);

          // Installed version goes first and server version second, so a negative result means the
          // installed one is older: installed "1.4" against server "1.5" gives -1 and the dialog
          // is wanted.
          int compareResponse = new VersionComparator().compare(currentVersion, versionCode);

          if (compareResponse < 0) { //new version > current version
            isShowMassage = true;
          }
        }

        // The context must be a HomeActivity that is active, because the dialog needs a live
        // activity. The timestamp is saved only when the dialog really shows, so a skipped dialog
        // is offered again at the next check.
        if (isShowMassage
                && context instanceof HomeActivity
                && ((HomeActivity) context).isActive()) {
          showUpdateDialog(context);
          InitDI.Companion.injectSettingsApp().setLong(KEY_LAST_TIME_OF_SHOW_VERSION_UPDATE_DIALOG, System.currentTimeMillis());
        } else {
          new NewsManager().checkNews(context);
        }
      }
    }).getVersion();
  }

  /**
   * The neutral button only dismisses the dialog; no news check follows.
   */
  private final class SimpleDialogClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      dialog.cancel();
    }
  }

  private void showUpdateDialog(final Context context) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.home_app_update_dialog_title);
    builder.setMessage(R.string.home_app_update_dialog_message);
    // The positive button opens the market page through Utils.showMarketPage and then closes the
    // dialog.
    builder.setPositiveButton(R.string.home_app_update_dialog_applay, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        Utils.showMarketPage(context);
        dialog.cancel();
      }
    });
    builder.setNeutralButton(R.string.home_app_update_dialog_cancel, new SimpleDialogClickListener());
    builder.show();
  }
}
