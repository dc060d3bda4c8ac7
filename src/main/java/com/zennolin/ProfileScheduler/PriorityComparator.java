package com.zennolin.ProfileScheduler;

import java.util.Comparator;
import java.util.HashMap;

final class PriorityComparator implements Comparator {

    @Override
    public int compare(Object obj, Object obj1)
    {
        return compareByPriority((HashMap)obj, (HashMap)obj1);
    }

    /**
     * Ascending by "priorityOrder"; both maps must hold an Integer under that key.
     */
    public int compareByPriority(HashMap<String, Object> hashmap, HashMap<String, Object> hashmap1)
    {
        return ((Integer)hashmap.get("priorityOrder")).compareTo((Integer)hashmap1.get("priorityOrder"));
    }

}
