/*
 * Takes its fields directly, unlike the IAB sample Purchase, which parses purchase JSON.
 */
package com.torvirex.Camly.utils.biling;

/**
 * Stand-in for a purchase of Google Play's in-app billing (IAB v3) helper. Only a test makes one.
 */
public class Purchase {
    private final String sku;
    private final String orderId;
    private final long purchaseTime;
    private final String developerPayload;

    public Purchase(String sku, String orderId, long purchaseTime, String developerPayload) {
        this.sku = sku;
        this.orderId = orderId;
        this.purchaseTime = purchaseTime;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public String toString() {
        return "Purchase(sku=" + sku + ", orderId=" + orderId + ")";
    }
}
