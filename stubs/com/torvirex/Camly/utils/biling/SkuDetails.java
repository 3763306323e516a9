package com.torvirex.Camly.utils.biling;

/**
 * Stand-in for the price details of Google Play's in-app billing (IAB v3) helper. The stand-in store lists none.
 */
public class SkuDetails {
    private final String price;
    private final double priceDouble;
    private final String priceCurrencyCode;

    public SkuDetails(String price, double priceDouble, String priceCurrencyCode) {
        this.price = price;
        this.priceDouble = priceDouble;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getPrice() {
        return price;
    }

    public double getPriceDouble() {
        return priceDouble;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}
