package com.zennolin.ProfileScheduler;

import java.util.Comparator;
import java.util.HashMap;

final class AppNameComparator implements Comparator
{
  public int compare(Object obj, Object obj1) {
    return compareAppNames((HashMap)obj, (HashMap)obj1);
  }
  
  public int compareAppNames(HashMap<String,Object> hashmap, HashMap<String,Object> hashmap1) {
      // Compares appName case-insensitively; both maps need a String under appName or this throws.
      return ((String) hashmap.get("appName")).toLowerCase().compareTo(((String) hashmap1.get("appName")).toLowerCase());
  }
}
