/*
 * Describes a pack of filters through its identity, display and storefront fields and the list of
 * filters it holds. Equality and hashing cover only the id, cover, name, system name, ribbon
 * colours and filter list. Price, flags, update date and collapsed state are ignored, so packs
 * that differ only in those fields compare equal.
 */
package com.torvirex.Camly.storage.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class FilterPack {

    private String id;
    private String name;
    private String systemName;
    private String coverUrl;
    /**
     * Starts empty rather than null; setFilters replaces it with the caller's list, which may
     * itself be null.
     */
    private List<Filter> filters = new ArrayList<>();
    /**
     * Kept as text; the long setter writes its decimal form and getUpdateDate parses it back.
     */
    private String updateDate;
    private String price;
    /**
     * Public, starts true and is outside equals and hashCode.
     */
    public boolean collapsed = true;
    private boolean isFree = false;
    private boolean isForShare = false;
    private boolean isTryPack = false;
    private double priceValue = 0;
    private String priceCurrencyCode = "";
    private String ribbonColor;
    private String ribbonCornersColor;

    public FilterPack() {

    }

    /**
     * Compares seven fields null-safely. The filter list comparison calls Filter.equals, which
     * looks at this pack only through its id, so the check does not loop back here.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FilterPack that = (FilterPack) o;


        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (filters != null ? !filters.equals(that.filters) : that.filters != null) return false;
        if (coverUrl != null ? !coverUrl.equals(that.coverUrl) : that.coverUrl != null)
            return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (ribbonColor != null ? !ribbonColor.equals(that.ribbonColor) : that.ribbonColor != null)
            return false;
        if (systemName != null ? !systemName.equals(that.systemName) : that.systemName != null)
            return false;
        return ribbonCornersColor != null ? ribbonCornersColor.equals(that.ribbonCornersColor) : that.ribbonCornersColor == null;

    }

    @Override
    public int hashCode() {
        // Uses the same seven fields in the same order as equals, with 0 for null.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (filters != null ? filters.hashCode() : 0);
        result = 31 * result + (coverUrl != null ? coverUrl.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (ribbonColor != null ? ribbonColor.hashCode() : 0);
        result = 31 * result + (systemName != null ? systemName.hashCode() : 0);
        result = 31 * result + (ribbonCornersColor != null ? ribbonCornersColor.hashCode() : 0);
        return result;
    }

    public String getRibbonCornersColor() {
        return ribbonCornersColor;
    }

    public void setRibbonCornersColor(String ribbonCornersColor) {
        this.ribbonCornersColor = ribbonCornersColor;
    }

    public String getRibbonColor() {
        return ribbonColor;
    }

    public void setRibbonColor(String ribbonColor) {
        this.ribbonColor = ribbonColor;
    }

    public boolean isForShare() {
        return isForShare;
    }

    public void setForShare(boolean isForShare) {
        this.isForShare = isForShare;
    }

    public String getSystemName() {
        return systemName;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public void setPriceCurrencyCode(String priceCurrencyCode) {
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public boolean isTryPack() {
        return isTryPack;
    }

    public void setTryPack(boolean tryPack) {
        isTryPack = tryPack;
    }

    public double getPriceValue() {
        return priceValue;
    }

    public void setPriceValue(double priceValue) {
        this.priceValue = priceValue;
    }

    public boolean isFree() {
        return isFree;
    }

    public void setFree(boolean isFree) {
        this.isFree = isFree;
    }

    public long getUpdateDate() {
        // Null or empty text gives 0. Otherwise the text must be a decimal long, so "1500" gives
        // 1500, and any other text makes parseLong throw NumberFormatException.
        if (TextUtils.isEmpty(updateDate)) return 0;
        return Long.parseLong(updateDate);
    }

    public void setUpdateDate(long updateDate) {
        // Stores the number as text, so setUpdateDate(1500L) followed by getUpdateDate returns
        // 1500.
        this.updateDate = String.valueOf(updateDate);
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public List<Filter> getFilters() {
        return filters;
    }

    public void setFilters(List<Filter> filters) {
        // Stores the given list itself rather than a copy, so later changes to that list show up
        // here.
        this.filters = filters;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
