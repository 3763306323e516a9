/*
 * Holds one background entry: image paths for full-size and preview use, a free flag, two sku
 * strings, a repeat count, and price and share fields that only setters fill. Both argument
 * constructors set paths, flag, skus and repeat count, and the five-argument one reuses the large
 * path as the preview.
 */
package com.torvirex.Camly.ui.edit.view.design.instasize.model;

public class BackgroundItem {

    /**
     * Empty only under the no-argument constructor; the argument constructors overwrite both paths
     * with whatever is passed, including null.
     */
    private String uriLarge = "";
    private String uriPreview = "";

    /**
     * Stays 1 only under the no-argument constructor; both argument constructors replace it.
     */
    private int repeatCount = 1;

    private boolean isFree;
    private String price;

    private String skuOld;
    private String sku;
    private String priceCurrencyCode;
    private double priceValue;
    private boolean forShare;

    public BackgroundItem() {}

    /**
     * skuOld comes before sku in the parameters. Passing them swapped would make the factory's
     * per-item check look up the shared sku instead of the group key.
     */
    public BackgroundItem(String filepathLarge, String filepathPreview, boolean isFree, String skuOld, String sku, int repeatCount) {
        this.uriLarge = filepathLarge;
        this.uriPreview = filepathPreview;
        this.isFree = isFree;
        this.sku = sku;
        this.skuOld = skuOld;
        this.repeatCount = repeatCount;
    }

    public BackgroundItem(String filepathLarge, boolean isFree, String skuOld, String sku, int repeatCount) {
        this.uriLarge = filepathLarge;
        this.uriPreview = filepathLarge;
        this.isFree = isFree;
        this.sku = sku;
        this.skuOld = skuOld;
        this.repeatCount = repeatCount;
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

    public int getRepeatCount() {
        return repeatCount;
    }

    public String getSku() {
        return sku;
    }

    public String getSkuOld() {
        return skuOld;
    }

    public String getUriLarge() {
        return uriLarge;
    }

    public String getUriPreview() {
        return uriPreview;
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

    public void setFree(boolean free) {
        isFree = free;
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

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setSkuOld(String skuOld) {
        this.skuOld = skuOld;
    }

    public void setUriLarge(String uriLarge) {
        this.uriLarge = uriLarge;
    }

    public void setUriPreview(String uriPreview) {
        this.uriPreview = uriPreview;
    }
}
