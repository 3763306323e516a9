/*
 * Holds app settings as plain fields. Getters swap missing values for fixed defaults, so callers
 * get primitives or a known string. Nested types group ad ordering and placements, auto-selfie
 * switches, push messages, shop updates and two signed status blocks. Each status block checks its
 * signature against an MD5 digest built from a fixed prefix, the device id taken from the injected
 * app settings, and the status as an integer. That device id is the only outside value the code
 * reads.
 */
package com.torvirex.Camly.service.model;

import android.content.Context;
import android.text.TextUtils;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.service.managers.SubscriptionConfig;
import com.torvirex.Camly.ui.pro_baner.ProBannerData;
import com.torvirex.Camly.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class Config {

    /**
     * Starts as an empty list, but setAdConfig can replace it with null, and getAdConfig returns
     * whatever reference is stored.
     */
    private List<AdConfig> adConfig = new ArrayList<>();
    private AdPlacements adPlacements;

    /**
     * Created up front, so getAutoselfieConfig returns an instance carrying the nested defaults
     * unless the field is overwritten.
     */
    private AutoSelfieConfig autoselfieConfig = new AutoSelfieConfig();
    private ProBannerData layapp;
    private FreeConfig frConfig;
    private UnlockConfig unConfig;

    private PushConfig pushConfig;
    private ShopUpdates shopUpdates;

    /**
     * Boxed so that null can be held; isGmvDisabled reads null as false.
     */
    private Boolean gmvDisabled = false;
    private String gmvToken = "";

    private SubscriptionConfig subscriptionConfig;

    /**
     * Boxed; getImageScaleFactor reads null as 1.0.
     */
    private Float memFactor = 1.0f;

    private boolean showScreenshotDialog;

    /**
     * A missing value still reads as "always", because the getter falls back to the same string
     * for null or empty text.
     */
    private String subscriptionBannerLaunch = "always";

    /**
     * Exposed through isRsExceptionsLog, while openImageInfoLogging is exposed through
     * isImageNotOpenExceptionLog; the getter names do not match the field names.
     */
    private boolean log86 = false;
    private boolean openImageInfoLogging = false;

    private boolean newProBanner;

    private boolean onlyPro;

    private List<FilterPacks.Pack> preinstalledPacks;


    public List<AdConfig> getAdConfig() {
        return adConfig;
    }

    public AdPlacements getAdPlacements() {
        return adPlacements;
    }

    public AutoSelfieConfig getAutoselfieConfig() {
        return autoselfieConfig;
    }

    public FreeConfig getFrConfig() {
        return frConfig;
    }

    public String getGmvToken() {
        return gmvToken;
    }

    /**
     * Unboxes memFactor and falls back to 1.0 for null, so a stored 0.5 gives 0.5f and a missing
     * value gives 1.0f.
     */
    public float getImageScaleFactor() {
        if (memFactor == null) {
            return 1.0f;
        }
        return memFactor;
    }

    public ProBannerData getLayapp() {
        return layapp;
    }

    public List<FilterPacks.Pack> getPreinstalledPacks() {
        return preinstalledPacks;
    }

    public PushConfig getPushConfig() {
        return pushConfig;
    }

    public ShopUpdates getShopUpdates() {
        return shopUpdates;
    }

    public String getSubscriptionBannerLaunch() {
        // Null and "" both give "always"; whitespace-only text is not trimmed and is returned as
        // is.
        if (subscriptionBannerLaunch == null || TextUtils.isEmpty(subscriptionBannerLaunch)) {
            return "always";
        }
        return subscriptionBannerLaunch;
    }

    public SubscriptionConfig getSubscriptionConfig() {
        return subscriptionConfig;
    }

    public UnlockConfig getUnConfig() {
        return unConfig;
    }

    /**
     * Null reads as false, so only an explicit true disables.
     */
    public boolean isGmvDisabled() {
        if (gmvDisabled == null) {
            return false;
        }
        return gmvDisabled;
    }

    public boolean isImageNotOpenExceptionLog() {
        return openImageInfoLogging;
    }

    public boolean isNewProBanner() {
        return newProBanner;
    }

    public boolean isOnlyPro() {
        return onlyPro;
    }

    public boolean isRsExceptionsLog() {
        return log86;
    }

    public boolean isShowScreenshotDialog() {
        return showScreenshotDialog;
    }

    /**
     * Stores the given reference as is, so a null argument makes getAdConfig return null.
     */
    public void setAdConfig(List<AdConfig> adConfig) {
        this.adConfig = adConfig;
    }

    public void setLayapp(ProBannerData layapp) {
        this.layapp = layapp;
    }

    public void setNewProBanner(boolean newProBanner) {
        this.newProBanner = newProBanner;
    }

    public void setOnlyPro(boolean onlyPro) {
        this.onlyPro = onlyPro;
    }

    public void setPushConfig(PushConfig pushConfig) {
        this.pushConfig = pushConfig;
    }

    public void setShopUpdates(ShopUpdates shopUpdates) {
        this.shopUpdates = shopUpdates;
    }

    /**
     * Describes one push message, with type constants for its action. TYPE_CLEAR and
     * TYPE_SUBSCRIPTION_SHOW_PROMO_NOTIFY are the only negative codes.
     */
    public static final class PushConfig {

        public static final int TYPE_CLEAR = -1;
        public static final int TYPE_START_APP = 0;
        public static final int TYPE_START_SALE = 1;
        public static final int TYPE_SHOW_BANNER = 2;
        public static final int TYPE_SHOW_FILTERS_SHOP = 3;
        public static final int TYPE_SHOW_NEWS = 4;
        public static final int TYPE_SUBSCRIPTION = 5;
        public static final int TYPE_SUBSCRIPTION_SHOW_PROMO_NOTIFY = -1000;

        /**
         * All fields are boxed. getCountShows returns the raw Integer, which may be null, while
         * getCountShowsValue turns null into 0.
         */
        private Integer countShows;
        private Integer id;
        private String message;
        private Long sTime;
        private Integer type;
        private Long fTime;


        public Integer getCountShows() {
            return countShows;
        }

        public int getCountShowsValue() {
            if (countShows == null) {
                return 0;
            }
            return countShows;
        }

        public int getIdValue() {
            if (id == null) {
                return 0;
            }
            return id;
        }

        public String getMessage() {
            return message;
        }

        /**
         * A missing type returns 0, which equals TYPE_START_APP, so an absent type cannot be told
         * apart from a start-app push.
         */
        public int getType() {
            if (type == null) {
                return 0;
            }
            return type;
        }

        /**
         * Both time values are returned boxed and may be null.
         */
        public Long getfTime() {
            return fTime;
        }

        public Long getsTime() {
            return sTime;
        }

        public void setCountShows(Integer countShows) {
            this.countShows = countShows;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setType(Integer type) {
            this.type = type;
        }

        public void setfTime(Long fTime) {
            this.fTime = fTime;
        }

        public void setsTime(Long sTime) {
            this.sTime = sTime;
        }
    }

    /**
     * The status codes below are compared against status after it is unboxed by getStatusInt.
     */
    public static final class UnlockConfig {
        public static final int TYPE_REFUND_FREE = 0;
        public static final int TYPE_PRODUCTS_FREE = 1;
        public static final int TYPE_NO_ADS = 2;
        public static final int TYPE_ALL_FREE = 3;

        private String sig;

        private Integer status;

        /**
         * Null status counts as 0, the same value as TYPE_REFUND_FREE, both here and in the
         * signature digest.
         */
        private int getStatusInt() {
            if (status == null) {
                return 0;
            }
            return status;
        }

        public String getSig() {
            return sig;
        }

        public Integer getStatus() {
            return status;
        }

        /**
         * Null or empty sig gives false. Otherwise it hashes the prefix, the device id and the
         * status integer, and compares ignoring case, so upper- or lower-case hex both match. For
         * example, a null status appends "0".
         */
        public boolean isSigned(Context context) {
            if (TextUtils.isEmpty(sig)) {
                return false;
            }
            return Utils.md5("paidToken" + InitDI.Companion.injectSettingsApp().getDeviceId() + getStatusInt()).equalsIgnoreCase(sig);
        }

        public void setSig(String sig) {
            this.sig = sig;
        }
    }

    /**
     * Same signing scheme as UnlockConfig, but status is a Boolean that enters the digest as 1 or
     * 0.
     */
    public static final class FreeConfig {

        private String sig;

        private Boolean status;

        /**
         * true maps to 1; false and null both map to 0.
         */
        private int getStatusInt() {
            if (status == null) {
                return 0;
            }
            return status ? 1 : 0;
        }

        public String getSig() {
            return sig;
        }

        public Boolean getStatus() {
            return status;
        }

        /**
         * True only when the signature matches and status is true. A valid signature over status
         * false still returns false.
         */
        public boolean getStatusSigned(Context context) {
            if (!isSigned(context)) {
                return false;
            }
            return getStatusInt() == 1;
        }

        /**
         * The digest includes the status, so calling setStatus without a matching setSig makes
         * this check fail.
         */
        public boolean isSigned(Context context) {
            if (TextUtils.isEmpty(sig)) {
                return false;
            }
            return Utils.md5("paidToken" + InitDI.Companion.injectSettingsApp().getDeviceId() + getStatusInt()).equalsIgnoreCase(sig);
        }

        public void setSig(String sig) {
            this.sig = sig;
        }

        public void setStatus(Boolean status) {
            this.status = status;
        }
    }

    /**
     * One ad network entry, an identifier plus a sort order. It has no setters, so values come
     * only from field writes.
     */
    public static final class AdConfig {
        private String ident;
        private int order;

        public String getIdent() {
            return ident;
        }

        public int getOrder() {
            return order;
        }
    }

    /**
     * Public boxed fields with defaults. The getters read null as 0 or false, which differs from
     * the initial values of 65000 and true.
     */
    public static final class AutoSelfieConfig {

        public Boolean showForPro = true;
        public Boolean showForFree = true;
        public Integer countDisplay = 65000;
        public String licence = "";
        public String type = "dialog";

        public Boolean cutBackgroundUsingServer = true;
        public Boolean cutBackgroundUsingApp = true;

        /**
         * Returns 0 for null even though the field starts at 65000.
         */
        public Integer getCountDisplay() {
            return countDisplay == null ? 0 : countDisplay;
        }

        public String getLicence() {
            return licence;
        }

        public boolean getShowForFree() {
            return showForFree == null ? false : showForFree;
        }

        public boolean getShowForPro() {
            return showForPro == null ? false : showForPro;
        }

    }

    /**
     * products starts empty but the setter can store null; date is boxed and may be null.
     */
    public static final class ShopUpdates {

        private List<String> products = new ArrayList<>();
        private Long date;

        public Long getDate() {
            return date;
        }

        public List<String> getProducts() {
            return products;
        }

        public void setDate(Long date) {
            this.date = date;
        }

        public void setProducts(List<String> products) {
            this.products = products;
        }
    }


    /**
     * Four named placements with no setters; each getter may return null.
     */
    public static class AdPlacements {
        private AdPlacement aftersave, beforesave, resume, launch;

        public AdPlacement getAftersave() {
            return aftersave;
        }

        public AdPlacement getBeforesave() {
            return beforesave;
        }

        public AdPlacement getLaunch() {
            return launch;
        }

        public AdPlacement getResume() {
            return resume;
        }
    }

    /**
     * Defaults are an empty network list and type "instant".
     */
    public static class AdPlacement {
        private List<AdConfig> networks = new ArrayList<>();

        private String type = "instant";

        public List<AdConfig> getNetworks() {
            return networks;
        }

        public String getType() {
            return type;
        }
    }

}
