/*
 * Orders HashMap entries in ascending order of their Integer value under "priorityOrder"; the raw
 * compare casts both arguments to HashMap and delegates.
 */
package com.zennolin.ProfileScheduler;

import java.util.Comparator;
import java.util.HashMap;

final class PriorityComparator implements Comparator {

    @Override
    public int compare(Object lhs, Object rhs)
    {
        return compareByPriority((HashMap)lhs, (HashMap)rhs);
    }

    public int compareByPriority(HashMap<String, Object> lhs, HashMap<String, Object> rhs)
    {
        return ((Integer)lhs.get("priorityOrder")).compareTo((Integer)rhs.get("priorityOrder"));
    }

}
