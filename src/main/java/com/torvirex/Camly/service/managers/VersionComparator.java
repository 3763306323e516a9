/*
 * Orders version strings numerically by dot-separated segments, so "1.2" sorts before "1.10".
 * versionToDigits strips each string to digits and dots, splits it and parses the parts into an
 * int array. compareVersions then walks both arrays segment by segment and falls back to array
 * length, and compare flips its sign to give first-against-second order. Empty or unparsable
 * strings compare as equal to anything.
 */
package com.torvirex.Camly.service.managers;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class VersionComparator implements Comparator<String> {
  /**
   * Returns the order of second against first; compare negates it back to first against second.
   */
  private int compareVersions(String first, String second) {
    if (TextUtils.isEmpty(second) || TextUtils.isEmpty(first)) {
      return 0;
    }
    // Note the swap: vals1 comes from second. For first "1.2" and second "1.10", segment one gives
    // 10 > 2 and returns 1, which compare turns into -1.
    int[] vals1 = versionToDigits(second);
    int[] vals2 = versionToDigits(first);
    if (vals1 == null) return 0;
    if (vals2 == null) return 0;

    int last1 = vals1.length;
    int last2 = vals2.length;

    int min = Math.min(last1, last2);
    if (min <= 0) return 0;

    for (int i = 0; i < min; i++) {
      int d1 = vals1[i];
      int d2 = vals2[i];
      if (d1 < d2) {
        return -1;
      } else if (d1 > d2) {
        return 1;
      }
    }

    // equal prefix: the longer version is greater
    if (last1 < last2) {
      return -1;
    } else if (last1 > last2) {
      return 1;
    } else {
      return 0;
    }

  }

  private int[] getValuesFromList(List<Integer> list) {
    if (list == null) return null;

    if (list.size() == 0) {
      return new int[0];
    }

    int[] result = new int[list.size()];
    for (int i = 0; i < result.length; i++) {
      Integer val = list.get(i);
      if (val == null) {
        result[i] = 0;
      } else {
        result[i] = val;
      }
    }

    return result;
  }

  /**
   * Returns null instead of throwing, for example for a segment too long for an int;
   * versionToDigits then skips that segment.
   */
  private Integer parseIntQuiet(String str) {
    try {
      return Integer.parseInt(str);
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * convert version string to array of digits
   *
   * @param str version string
   * @return array of integer numbers
   */
  private int[] versionToDigits(String str) {
    if (TextUtils.isEmpty(str)) return null;

    // Drops every character except digits and dots, so "v1.2b" becomes "1.2", while letters inside
    // a segment join its digits: "1.2rc3" becomes "1.23".
    String s = str.replaceAll("[^\\d\\.]", "");
    String[] a = s.split("\\.");
    if (a == null) return null;

    if (a.length == 0) return null;

    //loop names
    List<Integer> list = new ArrayList<Integer>();
    for (String name : a) {
      // Empty pieces from "1..2" or a leading dot are skipped, giving [1, 2].
      if (TextUtils.isEmpty(name)) continue;

      Integer val = parseIntQuiet(name);
      if (val == null) continue;

      list.add(val);
    }

    // With no usable segment the result is null, which compareVersions treats as equal.
    if (list.size() <= 0) return null;

    return getValuesFromList(list);
  }

  @Override
  public int compare(String first, String second) {
    return (-1) * compareVersions(first, second);
  }


}
