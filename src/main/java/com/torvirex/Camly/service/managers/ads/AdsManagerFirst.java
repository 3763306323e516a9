/*
 * Shows the first network that finishes loading, once, and only while the screen is in front.
 * showInterstital starts a load on every network at once. The first onLoaded calls showLater,
 * which gives up if the activity is not resumed. A resume listener registered in the constructor
 * then retries with showLater(false) when the activity returns. isShowed limits it to one ad per
 * manager, and if every network fails the listener gets null.
 */
package com.torvirex.Camly.service.managers.ads;

import android.content.Context;
import android.util.Log;

import com.PinkiePie;
import com.torvirex.Camly.service.model.Config;
import com.torvirex.Camly.ui.BaseActivity;
import com.torvirex.Camly.ui.edit.EditActivity;

import java.util.List;
import java.util.Map;

public class AdsManagerFirst extends AdsManager {

  private static final String TAG = "AdsManagerFirst";
  /**
   * Same value as the base context, kept so showLater can test the activity state.
   */
  private Context context;

  public AdsManagerFirst(Context context, List<Config.AdConfig> list, Map<String, String> keys, String placement) {
    super(context, list, keys, placement);
    this.context = context;
    registerToRessume(context);
  }

  private void registerToRessume(Context context) {
    if (context instanceof BaseActivity) {
      ((BaseActivity) context).addOnActivityResumeListener(new EditActivity.OnActivityResumeListener() {
        @Override
        public void onResume() {
          // Skips the resumed check because it runs from the activity's resume listener; isShowed
          // still stops a second ad.
          showLater(false);
        }
      });
    }
  }

  private boolean isLoaded = false;
  private boolean isShowed = false;
  private int failCount = 0;

  public boolean isShowed() {
    return isShowed;
  }

  @Override
  protected void show() {
    showInterstital();
  }

  public void showInterstital() {
    // Load state and the failure count reset on each call, but isShowed does not, so a manager
    // that has shown once never shows again.
    isLoaded = false;
    failCount = 0;

    for (final IAdsManager ads : adsList) {
      try {
        Log.i(TAG, "try show " + ads.getIdent());
        ads.load(new IAdsManager.Listener() {
          @Override
          public void onLoaded() {
            // Only the first load tries to show; slower networks stay loaded, so a later showLater
            // on resume can still pick them.
            if (!isLoaded) {
              isLoaded = true;
              showLater();
              Log.i(TAG, "try show " + ads.getIdent() + " loaded");
            } else {
              Log.i(TAG, "try show " + ads.getIdent() + " too slow");
            }
          }

          @Override
          public void onFail() {
            Log.i(TAG, "try show " + ads.getIdent() + "  fail");
            // With three networks, two failures and one load leave failCount at 2, so null is
            // never sent and the loaded network is shown.
            failCount++;
            if (failCount >= adsList.size()) {
              notifyManagerListener(null);
            }
          }
        });
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
  }

  public boolean showLater() {
    return showLater(true);
  }

  public boolean showLater(boolean checkActivityStarted) {
    //check that activity is showed now
    if (checkActivityStarted) {
      if (context instanceof BaseActivity) {
        if (!((BaseActivity) context).isRessumedNow()) {
          Log.i(TAG, "try show canceled (screen paused)");
          return false;
        }
      }
    }

    if (isShowed) {
      Log.i(TAG, "try show canceled (already showed)");
      return false;
    }

    // Walks networks in config order, so the one shown is the first loaded in that order, not
    // always the one whose onLoaded fired.
    for (final IAdsManager ads : adsList) {
      if (ads.isLoaded()) {
        if (isShowed) continue;

        // Only a true result from PinkiePie.DianePieNull() marks the ad shown and notifies; a
        // false result logs and moves on to the next loaded network.
        if (PinkiePie.DianePieNull()) {
          isShowed = true;
          notifyManagerListener(ads);
          Log.i(TAG, "try show " + ads.getIdent() + " showed");
          return true;
        }
        Log.i(TAG, "try show " + ads.getIdent() + " show failed self");
      }
    }

    // Nothing loaded or nothing accepted: the listener is not notified here and waits for a later
    // load, a resume, or all networks failing.
    return false;
  }

}
