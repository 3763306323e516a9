/*
 * Tries networks one at a time in config order and loads the next only after the previous one
 * fails. show starts the chain at position 0, each onFail moves it one step on, and the first
 * network to load is shown.
 */
package com.torvirex.Camly.service.managers.ads;

import android.content.Context;
import android.util.Log;

import com.PinkiePie;
import com.torvirex.Camly.service.model.Config;

import java.util.List;
import java.util.Map;

public class AdsManagerQueue extends AdsManager {

  private static final String TAG = "AdsManagerQueue";

  public AdsManagerQueue(Context context, List<Config.AdConfig> list, Map<String, String> keys, String placement) {
    super(context, list, keys, placement);
  }

  @Override
  protected void show() {
    showInterstital(0);
  }

  public void showInterstital(final int position) {

    // Past the end means every network failed: with three networks, the third failure calls
    // position 3 and the listener gets null.
    if (position < 0 || position >= adsList.size()){
      notifyManagerListener(null);
      return;
    }

    try {
      final IAdsManager ads = adsList.get(position);
      final String adIdent = ads.getIdent();

      Log.i(TAG, "try show " + adIdent);

      ads.load(new IAdsManager.Listener() {
        @Override
        public void onLoaded() {
          Log.i(TAG, "try show " + adIdent + " showed");
          // The listener is notified whatever PinkiePie.DianePieNull() returns.
          PinkiePie.DianePieNull();
          notifyManagerListener(ads);
        }

        @Override
        public void onFail() {
          Log.i(TAG, "try show " + adIdent + " fail");
          showInterstital(position + 1);
        }
      });
    } catch (Throwable e) {
      // A throw from load ends the chain here without notifying the listener.
      e.printStackTrace();
    }
  }
}
