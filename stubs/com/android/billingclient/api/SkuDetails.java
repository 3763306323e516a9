// Stand-in for Google Play Billing Library 1.x: see BillingClient. Details are their store JSON; only that
// string is kept, so Gson can store them.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike the library's SkuDetails, this stub keeps Object's equals and hashCode, so two details
 * objects with the same JSON are not equal.
 */
public class SkuDetails {
    private final String originalJson;

    public SkuDetails(String originalJson) throws JSONException {
        new JSONObject(originalJson);
        this.originalJson = originalJson;
    }

    private JSONObject json() {
        try {
            return new JSONObject(originalJson);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public String getSku() {
        return json().optString("productId");
    }

    public String getPrice() {
        return json().optString("price");
    }

    public long getPriceAmountMicros() {
        return json().optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return json().optString("price_currency_code");
    }

    public String getSubscriptionPeriod() {
        return json().optString("subscriptionPeriod");
    }

    public String getFreeTrialPeriod() {
        return json().optString("freeTrialPeriod");
    }

    public String getIntroductoryPrice() {
        return json().optString("introductoryPrice");
    }

    public String getIntroductoryPricePeriod() {
        return json().optString("introductoryPricePeriod");
    }

    public String getIntroductoryPriceCycles() {
        return json().optString("introductoryPriceCycles");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + originalJson;
    }
}
