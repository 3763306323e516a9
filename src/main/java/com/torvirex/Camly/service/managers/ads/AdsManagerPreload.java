/*
 * Keeps networks loading ahead of time, and on show uses the first one in config order that has
 * already finished loading. loadAds starts every load with a listener that only logs.
 * showInterstital never waits and reports null at once if nothing is ready.
 */
package com.torvirex.Camly.service.managers.ads;

import android.content.Context;
import android.util.Log;

import com.PinkiePie;
import com.torvirex.Camly.service.model.Config;

import java.util.List;
import java.util.Map;

public class AdsManagerPreload extends AdsManager {
  private static final String TAG = "AdsManagerPreload";

  public AdsManagerPreload(Context context, List<Config.AdConfig> list, Map<String, String> keys, String placement) {
    super(context, list, keys, placement);
  }

  private static class Listener implements IAdsManager.Listener {
    private String ident = "";

    public Listener(String ident) {
      this.ident = ident;
    }

    @Override
    public void onLoaded() {
      Log.i("AdsManager", "load " + ident + " loaded");
    }

    @Override
    public void onFail() {
      Log.i("AdsManager", "load " + ident + " fail");
    }
  }

  public void loadAds() {
    // One try wraps the whole loop, so a throw from one network stops the loads for the networks
    // after it.
    try {
      for (IAdsManager ads : adsList) {
        ads.load(new Listener(ads.getIdent()));
        Log.i("AdsManager", "load " + ads.getIdent());
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void show() {
    showInterstital();
  }

  public void showInterstital() {

    for (IAdsManager ads : adsList) {
      try {
        Log.i(TAG, "try show " + ads.getIdent());

        if (ads.isLoaded()) {
          // The listener is told before PinkiePie.DianePieNull() runs, and that call's result is
          // ignored.
          notifyManagerListener(ads);

          PinkiePie.DianePieNull();
          Log.i(TAG, "try show " + ads.getIdent() + " showed");
          // Starts a fresh load for the same network so it is ready the next time show runs.
          ads.load(new Listener(ads.getIdent()));
          Log.i(TAG, "return");
          return;

        }
      } catch (Throwable e) {
        // A network that throws is logged, and the loop moves on to the next one.
        e.printStackTrace();
        Log.i(TAG, "" + e);
      }
    }

    // Reached when no network has loaded, for example when show runs before the loads from loadAds
    // finish.
    notifyManagerListener(null);

  }
}
