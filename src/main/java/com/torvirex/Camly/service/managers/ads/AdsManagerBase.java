/*
 * Holds the ordered list of ad networks for one placement, plus the listener that learns which
 * network, if any, was shown. The constructor fills adsList by sorting the configs and calling the
 * subclass createNet for each ident. show(ManagerListener) stores the listener and hands off to
 * the subclass show(). Each subclass strategy reports through notifyManagerListener with a network
 * or null.
 */
package com.torvirex.Camly.service.managers.ads;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.service.model.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class AdsManagerBase {

  private static final String TAG = "AdsManager";
  protected List<IAdsManager> adsList = new ArrayList<>();
  protected Context context;
  protected String placement;

  public void destroyAds(){
    for (IAdsManager ads : adsList){
      ads.onDestroy();
    }
  }

  public AdsManagerBase(Context context, List<Config.AdConfig> list, Map<String, String> keys, String placement) {
    this.context = context;
    this.placement = placement;


    boolean  isAllFree = InitDI.Companion.injectSettingsApp().isAllFree();
    // With all-free or no-ads set, adsList stays empty, so a later show reports null at once.
    if (isAllFree) return;


    boolean  isNoAds = InitDI.Companion.injectSettingsApp().isNoAds();
    if (isNoAds) return;

    if (list == null) return;
    if (list.isEmpty()) return;

    //sort networks by order
    Collections.sort(list, new AdConfigComparator());

    // The sort above works in place, so the caller's config list is reordered as well. A network
    // that throws is logged and skipped, and the rest are still built.
    for (Config.AdConfig adConfig : list) {
      try {
        addAdNet(adConfig, keys);
      } catch (Throwable e) {
        e.printStackTrace();
      }

    }
  }

  private void addAdNet(Config.AdConfig adConfig, Map<String, String> keys) {
    if (adConfig == null) return;

    String ident = adConfig.getIdent();
    if (TextUtils.isEmpty(ident)) return;

    // Called during construction, before subclass field initializers run, so overrides must not
    // rely on their own fields.
    createNet(keys, ident);

  }

  public abstract void createNet(Map<String, String> keys, String ident);

  protected abstract void show();

  /**
   * A null argument tells the listener that no network was shown.
   */
  protected void notifyManagerListener(IAdsManager adsManager){
    if (managerListener != null) {
      managerListener.onNetReady(adsManager);
    }

    String netName = "null";
    if (adsManager!= null) netName = adsManager.getIdent();
    Log.e(TAG, "notifyAdsManager = " + netName);
  }

  public void show(ManagerListener managerListener) {
    this.managerListener = managerListener;

    // An empty list, left by the constructor's early returns or by unknown idents, answers null
    // without calling the subclass.
    if (adsList.size() <= 0) {
      notifyManagerListener(null);
      return;
    }

    show();
  }

  private ManagerListener managerListener;

  public interface ManagerListener {
    void onNetReady(IAdsManager ads);
  }


}
