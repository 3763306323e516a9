package com.torvirex.Camly.ui.pro_baner;

import java.util.List;

/**
 * The partner app ("layapp") promotion from the server config: the banner's pictures, where the
 * app is found (a link, else its store id), whether the promotion is on and whether its banner is
 * shown, and the package names under which the app may already be installed.
 */
public class ProBannerData {

    private List<String> images;
    private String appLink;
    private String appId;
    private boolean enable;
    private boolean showBanner;
    private List<String> packages;

    public List<String> getImages() {
        return images;
    }

    public String getAppLink() {
        return appLink;
    }

    public String getAppId() {
        return appId;
    }

    public boolean isEnable() {
        return enable;
    }

    public boolean isShowBanner() {
        return showBanner;
    }

    public List<String> getPackages() {
        return packages;
    }
}
