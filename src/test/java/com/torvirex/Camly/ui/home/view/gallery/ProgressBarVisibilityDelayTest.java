/*
 * Tests that ProgressBarVisibilityDelay delays a request to become visible by SHOW_DELAY on the
 * main looper. Hiding takes effect at once, and a pending show is dropped when the view is hidden
 * before the delay ends.
 */
package com.torvirex.Camly.ui.home.view.gallery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProgressBarVisibilityDelayTest {

  @Test
  public void showsOnlyAfterTheDelayAndHidesAtOnce() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    ProgressBarVisibilityDelay waiter = new ProgressBarVisibilityDelay(activity);
    // Starts hidden, before being set as content, so the first show below is a real change.
    waiter.setVisibility(View.GONE);
    activity.setContentView(waiter);

    waiter.setVisibility(View.VISIBLE);
    assertEquals(View.GONE, waiter.getVisibility());
    // Advances the paused main looper by exactly SHOW_DELAY, enough for the posted show to run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ProgressBarVisibilityDelay.SHOW_DELAY));
    assertEquals(View.VISIBLE, waiter.getVisibility());

    waiter.setVisibility(View.GONE);
    assertEquals(View.GONE, waiter.getVisibility());

    // a show cancelled before its delay never happens
    waiter.setVisibility(View.VISIBLE);
    waiter.setVisibility(View.GONE);
    // Runs the looper a further second to prove the cancelled show is not still queued.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(View.GONE, waiter.getVisibility());
  }
}
