/*
 * Orders maps by their appName value, ignoring case. Each map must hold a non-null String under
 * appName, or the cast or toLowerCase call throws.
 */
package com.zennolin.ProfileScheduler;

import java.util.Comparator;
import java.util.HashMap;

final class AppNameComparator implements Comparator
{
  public int compare(Object lhs, Object rhs) {
    return compareAppNames((HashMap)lhs, (HashMap)rhs);
  }
  
  public int compareAppNames(HashMap<String,Object> lhs, HashMap<String,Object> rhs) {
      return ((String) lhs.get("appName")).toLowerCase().compareTo(((String) rhs.get("appName")).toLowerCase());
  }
}
