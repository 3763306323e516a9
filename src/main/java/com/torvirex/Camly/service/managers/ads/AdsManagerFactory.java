/*
 * Builds the ad manager for one of four placements from the placement settings in SettingsApp.
 * Each public createFro method first checks the all-free and no-ads flags and the placements
 * object. It then passes that placement's settings, key map and name to create, which picks the
 * manager class from the placement's type string. A null return means no ads for that placement,
 * so callers must check for it.
 */
package com.torvirex.Camly.service.managers.ads;

import android.content.Context;
import android.text.TextUtils;

import com.PinkiePie;
import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.service.model.Config;
import com.torvirex.Camly.utils.SettingsApp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdsManagerFactory {
  /**
   * Maps from network ident to key, one per placement, shared by every manager built here; all
   * four hold the same five idents.
   */
  private static final Map<String, String> keysLaunch = new HashMap<>();
  private static final Map<String, String> keysResume = new HashMap<>();
  private static final Map<String, String> keysBeforeSave = new HashMap<>();
  private static final Map<String, String> keysAfterSave = new HashMap<>();

  static {
    keysLaunch.put("fb", "000000000000000_000000000000000");
    keysResume.put("fb", "000000000000000_000000000000000");
    keysBeforeSave.put("fb", "000000000000000_000000000000000");
    keysAfterSave.put("fb", "000000000000000_000000000000000");

    keysLaunch.put("admob", "ca-app-pub-0000000000000000~0000000000");
    keysResume.put("admob", "ca-app-pub-0000000000000000~0000000000");
    keysBeforeSave.put("admob", "ca-app-pub-0000000000000000~0000000000");
    keysAfterSave.put("admob", "ca-app-pub-0000000000000000~0000000000");

    keysLaunch.put("smaato", "000000000");
    keysResume.put("smaato", "000000000");
    keysBeforeSave.put("smaato", "000000000");
    keysAfterSave.put("smaato", "000000000");

    // This ident is the only one whose value differs per placement; it holds the placement's own
    // name.
    keysLaunch.put("appodeal", "launch");
    keysResume.put("appodeal", "resume");
    keysBeforeSave.put("appodeal", "beforesave");
    keysAfterSave.put("appodeal", "aftersave");


    keysLaunch.put("mytarget", "000000");
    keysResume.put("mytarget", "000000");
    keysBeforeSave.put("mytarget", "000000");
    keysAfterSave.put("mytarget", "000000");
  }

  private AdsManager create(Context context, Config.AdPlacement adPlacement, Map<String, String> keys, String placement) {
    // A missing placement, a missing or empty network list, or an empty type each give null, so a
    // half-filled config turns that placement off.
    if (adPlacement == null) return null;

    List<Config.AdConfig> list = adPlacement.getNetworks();
    if (list == null) return null;

    int size = list.size();
    if (size == 0) return null;

    if (TextUtils.isEmpty(adPlacement.getType())) return null;

    String type = adPlacement.getType();
    List<Config.AdConfig> netList = adPlacement.getNetworks();

    // Type strings match case-insensitively. instant gives AdsManagerQueue, which tries the
    // networks one after another.
    if (type.equalsIgnoreCase("instant")) {
      return new AdsManagerQueue(context, netList, keys, placement);
    }

    // quickest gives AdsManagerFirst, which loads all networks together and shows whichever loads
    // first.
    if (type.equalsIgnoreCase("quickest")) {
      return new AdsManagerFirst(context, netList, keys, placement);
    }

    // preload gives AdsManagerPreload, whose show uses a network that has already finished
    // loading; PinkiePie.DianePie() is called right after it is built.
    if (type.equalsIgnoreCase("preload")) {
      AdsManagerPreload adsManagerPreload = new AdsManagerPreload(context, netList, keys, placement);
      PinkiePie.DianePie();
      return adsManagerPreload;
    }

    // Any other type, such as a misspelled one, gives null, not a default manager.
    return null;
  }

  public AdsManager createFroAfterSave(Context context) {
    SettingsApp settings = InitDI.Companion.injectSettingsApp();

    boolean  isAllFree = settings.isAllFree();
    // These checks repeat the flags AdsManagerBase tests, but here they return null, so no manager
    // object is created at all.
    if (isAllFree) return null;

    boolean  isNoAds = InitDI.Companion.injectSettingsApp().isNoAds();
    if (isNoAds) return null;

    Config.AdPlacements placements = settings.getAdPlacements();
    if (placements == null) return null;

    // Only the placement getter, the key map and the name string differ between the four public
    // methods.
    AdsManager adsManager = create(context,
            placements.getAftersave(), keysAfterSave, "aftersave");

    return adsManager;
  }

  public AdsManager createFroBeforeSave(Context context) {

    SettingsApp settings = InitDI.Companion.injectSettingsApp();

    boolean  isAllFree = settings.isAllFree();
    if (isAllFree) return null;

    boolean  isNoAds = InitDI.Companion.injectSettingsApp().isNoAds();
    if (isNoAds) return null;

    Config.AdPlacements placements = settings.getAdPlacements();
    if (placements == null) return null;

    // Same flow as createFroAfterSave, using the beforesave placement and keys.
    AdsManager adsManager = create(context,
            placements.getBeforesave(), keysBeforeSave, "beforesave");

    return adsManager;
  }

  public AdsManager createFroLaunch(Context context) {

    SettingsApp settings = InitDI.Companion.injectSettingsApp();

    boolean  isAllFree = settings.isAllFree();
    if (isAllFree) return null;

    boolean  isNoAds = InitDI.Companion.injectSettingsApp().isNoAds();
    if (isNoAds) return null;

    Config.AdPlacements placements = settings.getAdPlacements();
    if (placements == null) return null;

    // Same flow, using the launch placement and keys.
    AdsManager adsManager = create(context,
        placements.getLaunch(), keysLaunch, "launch");

    return adsManager;
  }

  public AdsManager createFroResume(Context context) {

    SettingsApp settings = InitDI.Companion.injectSettingsApp();

    boolean  isAllFree = settings.isAllFree();
    if (isAllFree) return null;

    boolean  isNoAds = InitDI.Companion.injectSettingsApp().isNoAds();
    if (isNoAds) return null;

    Config.AdPlacements placements = settings.getAdPlacements();
    if (placements == null) return null;

    // Same flow, using the resume placement and keys.
    AdsManager adsManager = create(context,
            placements.getResume(), keysResume, "resume");

    return adsManager;
  }
}
