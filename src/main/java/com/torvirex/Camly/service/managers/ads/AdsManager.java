/*
 * Base for the concrete ad managers that turns each network ident into a network object. createNet
 * knows only the ident camly, matched case-insensitively, and builds an AdsManagerSubscription
 * from that key; other idents add nothing.
 */
package com.torvirex.Camly.service.managers.ads;

import android.content.Context;

import com.torvirex.Camly.service.model.Config;

import java.util.List;
import java.util.Map;

public abstract class AdsManager extends AdsManagerBase {

  public AdsManager(Context context, List<Config.AdConfig> list, Map<String, String> keys, String placement) {
    super(context, list, keys, placement);
  }

  @Override
  public void createNet(Map<String, String> keys, String ident){
    if ("camly".equalsIgnoreCase(ident)) {
      AdsManagerSubscription ads = new AdsManagerSubscription(context, keys.get("camly"));
      adsList.add(ads);
    }
  }

}
