/*
 * Applies the same resume-ad rule as ActivityRessumeAdListener, but the Application lifecycle
 * callbacks drive it, not onStartBase and onStopBase, which are empty here. Once registered, every
 * activity's onActivityStarted and onActivityStopped update the shared started count and
 * timestamp. Android starts a new activity before stopping the one it replaces, so moving between
 * screens keeps the count above zero. It reaches zero only when the whole app goes to the
 * background.
 */
package com.torvirex.Camly.service.managers.activity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.torvirex.Camly.ui.BaseActivity;

public class ActivityRessumeAdListener4 implements IActivityResumeAdListener, Application.ActivityLifecycleCallbacks {

  @Override
  public void onStartBase(Activity activity) {}

  @Override
  public void onStopBase(Activity activity) {}

  private void onStart(Activity activity) {
    long nowTime = System.currentTimeMillis();
    long lastTime = lastStartTime; //time of last start
    // Only a start from zero, meaning a return from the background, can show the ad, and only when
    // more than ten minutes have passed since the last start or stop.
    if (started == 0) {
      if (lastTime != 0) {
        long deltaTime = nowTime - lastTime;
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

  private void onStop(Activity activity) {
    started--;
    // Stamping the stop time makes the next start measure how long the app stayed in the
    // background.
    lastStartTime = System.currentTimeMillis();
  }

  private int started;
  private long lastStartTime = 0;

  @Override
  public int getStarted() {
    return started;
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
  }

  @Override
  public void onActivityStarted(Activity activity) {
    onStart(activity);
  }

  @Override
  public void onActivityResumed(Activity activity) {
  }

  @Override
  public void onActivityPaused(Activity activity) {

  }

  @Override
  public void onActivityStopped(Activity activity) {
    onStop(activity);
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
  }
}
