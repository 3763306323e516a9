/*
 * Counts started activities through onStartBase and onStopBase. When the count rises from zero
 * more than ten minutes after the last start or stop, it asks the starting BaseActivity to show a
 * resume ad. The count is only right if callers pair every start with a stop.
 */
package com.torvirex.Camly.service.managers.activity;

import android.app.Activity;

import com.torvirex.Camly.ui.BaseActivity;

public class ActivityRessumeAdListener implements IActivityResumeAdListener {

  @Override
  public void onStartBase(Activity activity) {
    long nowTime = System.currentTimeMillis();
    long lastTime = lastStartTime; //time of last start
    if (started == 0) {
      if (lastTime != 0) {
        long deltaTime = nowTime - lastTime;
        // This is 600000 ms. On the very first start lastTime is 0, so no ad is shown.
        long diffMinSeconds = 1000 * 60 * 10;
        if (deltaTime > diffMinSeconds) { // 10 min
          if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).showAdsOnRessume();
          }
        }
      }
    }

      started++;


    lastStartTime = System.currentTimeMillis();
  }

  @Override
  public void onStopBase(Activity activity) {
    started--;
    // Stops are stamped too, so the gap measures time since the app last left the screen: a stop
    // at minute 0 followed by a start at minute 11 shows an ad.
    lastStartTime = System.currentTimeMillis();
  }


  private int started;
  private long lastStartTime = 0;

  @Override
  public int getStarted() {
    return started;
  }
}
