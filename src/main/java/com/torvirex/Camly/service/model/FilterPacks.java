/*
 * Models a catalogue of filter bundles. The top list holds Bundle entries, each with before/after
 * image pairs and Pack items carrying download, price and purchase details. Boolean flags are
 * stored boxed and read through is… methods that treat null as false, while the getIs… methods
 * return the raw value. Bundles of type "simple" are read through their first pack for id and
 * filter count.
 */
package com.torvirex.Camly.service.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class FilterPacks {

    /**
     * Starts empty and has no setter, so getList returns a non-null list unless the field is
     * overwritten.
     */
    private List<Bundle> list = new ArrayList<>();

    public List<Bundle> getList() {
        return list;
    }

    public static class Bundle {

        private String coverUrl;
        private String type;
        private String systemName;
        private String name;
        private String htmlBannerUrl;
        private String description;
        /**
         * Three flags default to false, but isTryable starts as null; isTryable() still reads that
         * as false.
         */
        private Boolean isFree = new Boolean(false);
        private Boolean isForShare = new Boolean(false);
        private Boolean isTryable;
        private Boolean isNew = new Boolean(false);

        private List<ImagePair> images = new ArrayList<>();
        private List<Pack> packs = new ArrayList<>();

        public Bundle() {
        }

        /**
         * Strings are shared. Flags pass through the is… methods, so any null becomes false,
         * isTryable included. Lists are new ArrayLists holding the same ImagePair and Pack
         * objects, so changing a Pack through the copy changes the source too; null source lists
         * become empty. A null argument throws NullPointerException.
         */
        public Bundle(Bundle bundle) {
            this.coverUrl = bundle.coverUrl;
            this.type = bundle.type;
            this.systemName = bundle.systemName;
            this.name = bundle.name;
            this.htmlBannerUrl = bundle.htmlBannerUrl;
            this.description = bundle.description;
            this.isFree = new Boolean(bundle.isFree());
            this.isForShare = new Boolean(bundle.isForShare());
            this.isNew = new Boolean(bundle.isNew());
            this.isTryable = new Boolean(bundle.isTryable());
            this.images = new ArrayList<>();
            if (bundle.getImages() != null) {
                this.images.addAll(bundle.getImages());
            }
            this.packs = new ArrayList<>();
            if (bundle.getPacks() != null) {
                this.packs.addAll(bundle.getPacks());
            }
        }

        public String getCoverUrl() {
            return coverUrl;
        }

        public String getDescription() {
            return description;
        }

        /**
         * Returns the first pack's countFilters. It gives 0 when packs is null, empty or starts
         * with null, but passes through null when that pack's count is null.
         */
        public Integer getFiltersCountForSimple() {
            List<Pack> packs = getPacks();
            if (packs != null && packs.size() > 0) {
                Pack pack = packs.get(0);
                if (pack != null) {
                    return pack.getCountFilters();
                }
            }
            return 0;
        }

        public String getHtmlUrl() {
            return htmlBannerUrl;
        }

        /**
         * Returns "" when there is no usable first pack, otherwise that pack's id, which may
         * itself be null.
         */
        public String getIdForSimple() {
            if (getPacks() != null && getPacks().size() > 0) {
                if (getPacks().get(0) != null) {
                    return getPacks().get(0).getId();
                }
            }
            return "";
        }

        public List<ImagePair> getImages() {
            return images;
        }

        /**
         * Unlike isForShare(), these raw getters can return null.
         */
        public Boolean getIsForShare() {
            return isForShare;
        }

        public Boolean getIsFree() {
            return isFree;
        }

        public Boolean getIsNew() {
            return isNew;
        }

        public Boolean getIsTryable() {
            return isTryable;
        }

        public String getName() {
            return name;
        }

        public List<Pack> getPacks() {
            return packs;
        }

        public String getSystemName() {
            return systemName;
        }

        public String getType() {
            return type;
        }

        /**
         * The match ignores case, so "Bundle" counts; a null type makes both isBundle and isSimple
         * false.
         */
        public boolean isBundle() {
            return "bundle".equalsIgnoreCase(type);
        }

        public boolean isForShare() {
            if (isForShare == null) {
                return false;
            }
            return isForShare;
        }

        public boolean isFree() {
            if (isFree == null) {
                return false;
            }
            return isFree;
        }

        public boolean isNew() {
            if (isNew == null) {
                return false;
            }
            return isNew;
        }

        public boolean isSimple() {
            return "simple".equalsIgnoreCase(type);
        }

        public boolean isTryable() {
            if (isTryable == null) {
                return false;
            }
            return isTryable;
        }

        public void setCoverUrl(String coverUrl) {
            this.coverUrl = coverUrl;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        /**
         * Writes htmlBannerUrl, the field returned by getHtmlUrl.
         */
        public void setHtmlUrl(String htmlBannerUrl) {
            this.htmlBannerUrl = htmlBannerUrl;
        }

        /**
         * Accepts null, which the copy constructor and getFiltersCountForSimple guard against.
         */
        public void setImages(List<ImagePair> images) {
            this.images = images;
        }

        public void setIsForShare(Boolean isForShare) {
            this.isForShare = isForShare;
        }

        public void setIsFree(Boolean isFree) {
            this.isFree = isFree;
        }

        public void setIsNew(Boolean isNew) {
            this.isNew = isNew;
        }

        public void setIsTryable(Boolean isTryable) {
            this.isTryable = isTryable;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setPacks(List<Pack> packs) {
            this.packs = packs;
        }

        public void setSystemName(String systemName) {
            this.systemName = systemName;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    public static class ImagePair {
        private String after;
        private String before;

        public String getAfter() {
            return after;
        }

        public String getBefore() {
            return before;
        }

        public void setAfter(String after) {
            this.after = after;
        }

        public void setBefore(String before) {
            this.before = before;
        }
    }

    /**
     * One downloadable filter pack with purchase and sync flags that are plain booleans,
     * defaulting to false.
     */
    public static class Pack {
        private String name;
        private String id;
        private String coverUrl;
        private String binaryUrl;
        private String systemName;
        private Integer countFilters;
        private String price;
        /**
         * Stored as text and parsed only when read through getUpdateDate.
         */
        private String updateDate;
        private Long fromDate;
        private boolean isByed;
        private boolean isSynchronized = false;

        public String getBinaryUrl() {
            return binaryUrl;
        }

        public Integer getCountFilters() {
            return countFilters;
        }

        public String getCoverUrl() {
            return coverUrl;
        }

        /**
         * Null fromDate reads as 0.
         */
        public long getFromDateValue() {
            if (fromDate == null) {
                return 0;
            }
            return fromDate;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getPrice() {
            return price;
        }

        public String getSystemName() {
            return systemName;
        }

        /**
         * Null or empty text gives 0; otherwise it is parsed, so "42" gives 42L and non-numeric
         * text throws NumberFormatException.
         */
        public long getUpdateDate() {
            if (TextUtils.isEmpty(updateDate)) {
                return 0;
            }
            return Long.parseLong(updateDate);
        }

        public boolean isByed() {
            return isByed;
        }

        public boolean isSynchronized() {
            return isSynchronized;
        }

        public void setBinaryUrl(String binaryUrl) {
            this.binaryUrl = binaryUrl;
        }

        public void setByed(boolean byed) {
            isByed = byed;
        }

        public void setCountFilters(Integer countFilters) {
            this.countFilters = countFilters;
        }

        public void setCoverUrl(String coverUrl) {
            this.coverUrl = coverUrl;
        }

        public void setFromDate(Long fromDate) {
            this.fromDate = fromDate;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setPrice(String price) {
            this.price = price;
        }

        public void setSynchronized(boolean synchronized1) {
            isSynchronized = synchronized1;
        }

        public void setSystemName(String systemName) {
            this.systemName = systemName;
        }
    }
}
