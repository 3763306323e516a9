/*
 * Holds one selectable frame: its three asset URIs by resolution, whether it is usable without
 * payment, whether it is for sharing, and optional price details tied to a purchase SKU. Instances
 * are plain mutable holders. FrameFactory builds them with the short constructor, and
 * getFramesWithPurchases later flips isFree through setIsFree.
 */
package com.torvirex.Camly.ui.edit.view.design.instasize.model;

public class FrameItem {

    /**
     * The URIs default to empty strings rather than null, so getters never return null unless a
     * setter or the long constructor passes null.
     */
    private String uriLarge = "";
    private String uriLow = "";
    private String uriMiddle = "";
    private boolean isFree = false;
    private boolean forShare = false;

    /**
     * The price fields stay unset (0 and null) when the short constructor is used, as it is for
     * every item FrameFactory builds.
     */
    private double priceValue;
    private String price;
    private String priceCurrencyCode;
    /**
     * Defaults to the pack-wide SKU, so items made with the short constructor all belong to the
     * single frames purchase.
     */
    private String sku = FrameFactory.SINGLE_PURCHASE_SKU;

    /**
     * Parameter order is large, middle, low. This differs from the long constructor, which takes
     * large, low, middle.
     */
    public FrameItem(String uriLarge, String uriMiddle, String uriLow, boolean isFree) {
        this.uriLarge = uriLarge;
        this.uriLow = uriLow;
        this.uriMiddle = uriMiddle;
        this.isFree = isFree;
    }

    /**
     * Takes the URIs as large, low, middle. Swapping arguments when moving between the two
     * constructors silently mixes up the sizes.
     */
    public FrameItem(boolean forShare, String price, String priceCurrencyCode, double priceValue, String uriLarge, String uriLow, String uriMiddle, boolean isFree, String sku) {
        this.forShare = forShare;
        this.price = price;
        this.priceCurrencyCode = priceCurrencyCode;
        this.priceValue = priceValue;
        this.uriLarge = uriLarge;
        this.uriLow = uriLow;
        this.uriMiddle = uriMiddle;
        this.isFree = isFree;
        this.sku = sku;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public double getPriceValue() {
        return priceValue;
    }

    public String getSku() {
        return sku;
    }

    public String getUriLarge() {
        return uriLarge;
    }

    public String getUriLow() {
        return uriLow;
    }

    public String getUriMiddle() {
        return uriMiddle;
    }

    public boolean isForShare() {
        return forShare;
    }

    public boolean isFree() {
        return isFree;
    }

    public void setForShare(boolean forShare) {
        this.forShare = forShare;
    }

    public void setIsFree(boolean isFree) {
        this.isFree = isFree;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setPriceCurrencyCode(String priceCurrencyCode) {
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public void setPriceValue(double priceValue) {
        this.priceValue = priceValue;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setUriLarge(String uriLarge) {
        this.uriLarge = uriLarge;
    }

    public void setUriLow(String uriLow) {
        this.uriLow = uriLow;
    }

    public void setUriMiddle(String uriMiddle) {
        this.uriMiddle = uriMiddle;
    }
}
