/*
 * Holds the settings of an upgrade offer (prices, product ids, sale timing, display flags, image
 * URLs) together with the list of purchased names, and answers whether that offer or its listed
 * products are already owned or available for free. isBuyed and isByedAll compare the offer's ids
 * and each Product's system name against the purchases list, which setByed and addByed fill and
 * isProductByed searches without regard to case. isInstalledAndFreeAll loads filter packs, removed
 * packs, stickers and backgrounds, then runs each product through isProductInstalledAndFree.
 * Nullable Integer and Boolean fields have companion getters that turn null into 0 or false.
 */
package com.torvirex.Camly.service.model;

import android.content.Context;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.storage.model.FilterPack;
import com.torvirex.Camly.ui.edit.view.design.instasize.model.BackgroundFactory;
import com.torvirex.Camly.ui.edit.view.design.instasize.model.BackgroundItem;
import com.torvirex.Camly.ui.edit.view.design.stickers.SvgGroup;
import com.torvirex.Camly.ui.edit.view.design.stickers.model.StickersFactory;

import java.util.ArrayList;
import java.util.List;

public class UpgradeBannerModel {

    /**
     * Starts empty, but setImages swaps in the caller's list reference, which may be null.
     */
    private List<String> images = new ArrayList<>();

    private String url;
    private Integer id;

    /**
     * Nullable like saleDuration, id and showsBeforeSale; the matching *Value getter returns 0
     * when the field is null.
     */
    private Integer countsSharingsBeforeShow;

    private Integer saleDuration;
    private long saleStartTime;

    private Integer showsBeforeSale; //count shows before show sale banner

    private String product_id;
    private String product_sale_id;

    private String currency;

    private double priceUpgrade;
    private double priceSubItems;
    private double priceUpgradeSale;

    private boolean isShow;
    private boolean isProButtonShow = false;

    /**
     * setDisabled can make this null, so getDisabled may return null while isDisabled reports
     * false in that case.
     */
    private Boolean disabled = false;

    /**
     * Names of owned items, matched case-insensitively against product_id, product_sale_id and
     * Product system names; setByed replaces the contents and addByed appends.
     */
    private List<String> purchases = new ArrayList<>();

    /**
     * setProducts can make this null, and then isByedAll and isInstalledAndFreeAll both return
     * false.
     */
    private List<Product> products = new ArrayList<>();

    /**
     * One item covered by the offer; its type string is compared case-insensitively with the
     * PRODUCT_TYPE constants, so "BG" counts as a background.
     */
    public static class Product {

        public static final String PRODUCT_TYPE_BG = "bg";
        public static final String PRODUCT_TYPE_BUNDLE = "bundle";
        public static final String PRODUCT_TYPE_FILTER = "filter";
        public static final String PRODUCT_TYPE_STICKER = "sticker";

        private Integer id;
        private String type;
        private String binaryUrl;
        private String system_name;

        private Long fromDate;

        public String getBinaryUrl() {
            return binaryUrl;
        }

        /**
         * A missing fromDate reads as 0.
         */
        public long getFromDateValue() {
            if (fromDate == null)
                return 0;
            else
                return fromDate;
        }

        public Integer getId() {
            return id;
        }

        public Integer getIdValue() {
            if (id == null)
                return 0;
            else
                return id;
        }

        public String getSystem_name() {
            return system_name;
        }

        public String getType() {
            return type;
        }

        /**
         * Matches when both values are null or when the strings are equal ignoring case; a
         * non-null typeName against a null type returns false, since equalsIgnoreCase(null) is
         * false.
         */
        public boolean isType(String typeName) {

            if (typeName == null && this.type == null) {
                return true;
            }

            if (typeName != null && typeName.equalsIgnoreCase(this.type)) {
                return true;
            }

            return false;
        }

        public boolean isTypeBg() {
            return isType(PRODUCT_TYPE_BG);
        }

        public boolean isTypeBundle() {
            return isType(PRODUCT_TYPE_BUNDLE);
        }

        public boolean isTypeFilter() {
            return isType(PRODUCT_TYPE_FILTER);
        }

        public boolean isTypeSticker() {
            return isType(PRODUCT_TYPE_STICKER);
        }

        public void setBinaryUrl(String binaryUrl) {
            this.binaryUrl = binaryUrl;
        }

        public void setFromDate(Long fromDate) {
            this.fromDate = fromDate;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public void setSystem_name(String system_name) {
            this.system_name = system_name;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * Linear scan of purchases that skips null entries; a null name never counts as bought.
     */
    private boolean isProductByed(String systemName) {

        if (systemName == null) {
            return false;
        }

        for (String name : purchases) {
            if (name != null && name.equalsIgnoreCase(systemName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true when a matching filter pack is not a try pack, when any removed pack matches,
     * when a matching sticker or background is free, or when the name appears in none of the
     * filter, sticker and background lists. Returns false only when the name is found there and
     * every match is a try pack or not free; for example, a name matching just a try pack and a
     * paid sticker gives false.
     */
    private boolean isProductInstalledAndFree(String systemName, List<FilterPack> filterPacks, List<SvgGroup> stickers, List<BackgroundItem> backgrounds, List<FilterPack> removedPacks) {
        if (systemName == null) {
            return false;
        }

        // Records whether the filter, sticker or background lists contain the name; without it an
        // unknown name would fall through to false instead of true.
        boolean systemNameIsInList = false;

        for (FilterPack pack : filterPacks) {
            if (pack != null && pack.getSystemName() != null && pack.getSystemName().equalsIgnoreCase(systemName)) {
                systemNameIsInList = true;

                if (!pack.isTryPack()) {
                    return true;
                }

            }
        }

        // Any removed pack with this name counts as installed, whatever its try status, and this
        // returns before the sticker and background checks.
        for (FilterPack pack : removedPacks) {
            if (pack != null && pack.getSystemName() != null && pack.getSystemName().equalsIgnoreCase(systemName)) {
                return true;
            }
        }

        for (SvgGroup item : stickers) {
            if (item != null && item.getSystemName() != null && item.getSystemName().equalsIgnoreCase(systemName)) {
                systemNameIsInList = true;

                if (item.isFree()) {
                    return true;
                }
            }
        }

        for (BackgroundItem item : backgrounds) {

            // A background can match by its current sku or by its old sku (checked next), so
            // either identifier counts.
            if (item != null && item.getSku() != null && item.getSku().equalsIgnoreCase(systemName)) {
                systemNameIsInList = true;

                if (item.isFree()) {
                    return true;
                }
            }

            if (item != null && item.getSkuOld() != null && item.getSkuOld().equalsIgnoreCase(systemName)) {
                systemNameIsInList = true;

                if (item.isFree()) {
                    return true;
                }
            }
        }

        // A name found in none of the lists is treated as installed and free.
        if (!systemNameIsInList) {
            return true;
        }

        return false;
    }


    /**
     * Appends without checking for duplicates; lookups only test whether a name is present, so
     * repeats change no result.
     */
    public void addByed(String systemName) {
        purchases.add(systemName);
    }

    public Integer getCountsSharingsBeforeShow() {
        return countsSharingsBeforeShow;
    }

    public int getCountsSharingsBeforeShowValue() {
        return countsSharingsBeforeShow == null ? 0 : countsSharingsBeforeShow;
    }

    public String getCurrency() {
        return currency;
    }

    public Boolean getDisabled() {
        return disabled;
    }

    public Integer getId() {
        return id;
    }

    public int getIdValue() {
        return id == null ? 0 : id;
    }

    public List<String> getImages() {
        return images;
    }

    public double getPriceSubItems() {
        return priceSubItems;
    }

    public double getPriceUpgrade() {
        return priceUpgrade;
    }

    public double getPriceUpgradeSale() {
        return priceUpgradeSale;
    }

    public String getProduct_id() {
        return product_id;
    }

    public String getProduct_sale_id() {
        return product_sale_id;
    }

    public List<Product> getProducts() {
        return products;
    }

    public Integer getSaleDuration() {
        return saleDuration;
    }

    public int getSaleDurationValue() {
        return saleDuration == null ? 0 : saleDuration;
    }

    public long getSaleStartTime() {
        return saleStartTime;
    }

    public Integer getShowsBeforeSale() {
        return showsBeforeSale;
    }

    public int getShowsBeforeSaleValue() {
        return showsBeforeSale == null ? 0 : showsBeforeSale;
    }

    public String getUrl() {
        return url;
    }

    /**
     * True when the main product id or the sale id is in purchases; a null id never matches.
     */
    public boolean isBuyed() {
        boolean isBuyed = isProductByed(product_id) || isProductByed(product_sale_id);
        return isBuyed;
    }

    /**
     * Every product must be non-null, have a system name and be purchased; one failure returns
     * false at once. An empty list returns true because the loop never runs.
     */
    public boolean isByedAll() {
        if (products == null) {
            return false;
        }

        for (Product product : products) {

            if (product != null && product.getSystem_name() != null && isProductByed(product.getSystem_name())) {

            } else {
                return false;
            }

        }

        return true;
    }

    public boolean isDisabled() {
        if (disabled == null)
            return false;
        else
            return disabled;

    }

    /**
     * The four lists are loaded before the null check on products. Products are checked in order:
     * a null product or null name returns false, a bundle-type product returns true at once and
     * skips the rest, and any other product must pass isProductInstalledAndFree. A bundle after a
     * failing product is therefore never reached, and an empty list returns true.
     */
    public boolean isInstalledAndFreeAll(Context context) {
        List<FilterPack> filterPacks = InitDI.Companion.injectSettingsApp().getFilterPacks();
        List<SvgGroup> stickers = new StickersFactory(context).getStickers();
        List<FilterPack> removedPacks = InitDI.Companion.injectSettingsApp().getRemovedPacks();
        List<BackgroundItem> backgrounds = new BackgroundFactory().getBackgroundsWithPurchases(context);

        if (getProducts() == null) {
            return false;
        }

        for (Product product : getProducts()) {

            if (product != null && product.getSystem_name() != null) {
                if (product.isTypeBundle()) {
                    return true;
                }
            } else {
                return false;
            }

            if (isProductInstalledAndFree(product.getSystem_name(), filterPacks, stickers, backgrounds, removedPacks)) {

            } else {
                return false;
            }
        }


        return true;
    }

    public boolean isProButtonShow() {
        return isProButtonShow;
    }

    public boolean isShow() {
        return isShow;
    }

    /**
     * Clears and refills the existing list in place rather than replacing the reference, so the
     * previous names are discarded first.
     */
    public void setByed(List<String> stringList) {
        purchases.clear();
        purchases.addAll(stringList);
    }


    public void setCountsSharingsBeforeShow(Integer countsSharingsBeforeShow) {
        this.countsSharingsBeforeShow = countsSharingsBeforeShow;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * Stores the given reference without copying it, so later changes the caller makes to that
     * list show up here.
     */
    public void setImages(List<String> images) {
        this.images = images;
    }

    public void setPriceSubItems(double priceSubItems) {
        this.priceSubItems = priceSubItems;
    }

    public void setPriceUpgrade(double priceUpgrade) {
        this.priceUpgrade = priceUpgrade;
    }

    public void setPriceUpgradeSale(double priceUpgradeSale) {
        this.priceUpgradeSale = priceUpgradeSale;
    }

    public void setProButtonShow(boolean proButtonShow) {
        isProButtonShow = proButtonShow;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public void setProduct_sale_id(String product_sale_id) {
        this.product_sale_id = product_sale_id;
    }

    /**
     * Stores the reference as given; null is allowed and makes the product checks return false.
     */
    public void setProducts(List<Product> products) {
        this.products = products;
    }

    public void setSaleDuration(Integer saleDuration) {
        this.saleDuration = saleDuration;
    }

    /**
     * A primitive that defaults to 0 until set, unlike the nullable saleDuration it is read
     * alongside.
     */
    public void setSaleStartTime(long saleStartTime) {
        this.saleStartTime = saleStartTime;
    }

    public void setShow(boolean show) {
        isShow = show;
    }

    public void setShowsBeforeSale(Integer showsBeforeSale) {
        this.showsBeforeSale = showsBeforeSale;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
