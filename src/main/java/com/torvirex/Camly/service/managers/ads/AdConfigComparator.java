/*
 * Sorts ad network configs by ascending getOrder, with null configs before all others; orders 3
 * and 1 come out as 1 then 3. AdsManagerBase sorts its network list with it before building
 * networks.
 */
package com.torvirex.Camly.service.managers.ads;

import com.torvirex.Camly.service.model.Config;

import java.util.Comparator;

public class AdConfigComparator implements Comparator<Config.AdConfig> {

  @Override
  public int compare(Config.AdConfig a, Config.AdConfig b) {

    if (a == null && b == null) return 0;

    if (a == null && b != null) return -1;

    if (a != null && b == null) return 1;


    if (a.getOrder() == b.getOrder()) return 0;

    if (a.getOrder() < b.getOrder()) return -1;

    if (a.getOrder() > b.getOrder()) return 1;

    return 0;
  }


}
