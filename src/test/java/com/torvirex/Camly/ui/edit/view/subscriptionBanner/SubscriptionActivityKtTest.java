/*
 * Checks how getIntroductoryPricePeriodFromCycles derives an ISO 8601 period from SkuDetails built
 * from JSON. The subscription period is multiplied by the introductory cycle count, and with no
 * cycle count the result is null.
 */
package com.torvirex.Camly.ui.edit.view.subscriptionBanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.android.billingclient.api.SkuDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SubscriptionActivityKtTest {

  /** The page is told the introductory period as the subscription period times the cycles, field by field. */
  @Test
  public void introductoryPeriodIsThePeriodTimesTheCycles() throws Exception {
    // The SkuDetails constructor parses the JSON and can throw JSONException, hence the throws
    // clause.
    SkuDetails monthly = new SkuDetails(
        "{\"productId\":\"pro\",\"subscriptionPeriod\":\"P1M\",\"introductoryPriceCycles\":\"3\"}");
    // One month times 3 cycles gives P3M.
    assertEquals("P3M", SubscriptionActivityKt.getIntroductoryPricePeriodFromCycles(monthly));
    SkuDetails halfYear = new SkuDetails(
        "{\"productId\":\"pro\",\"subscriptionPeriod\":\"P6M\",\"introductoryPriceCycles\":\"3\"}");
    // Six months times 3 gives P18M; the months are multiplied, not carried into years.
    assertEquals("P18M", SubscriptionActivityKt.getIntroductoryPricePeriodFromCycles(halfYear));
  }

  @Test
  public void noCyclesGiveNoIntroductoryPeriod() throws Exception {
    // The JSON has no introductoryPriceCycles field.
    SkuDetails noIntro = new SkuDetails("{\"productId\":\"pro\",\"subscriptionPeriod\":\"P1M\"}");
    assertNull(SubscriptionActivityKt.getIntroductoryPricePeriodFromCycles(noIntro));
  }
}
