/*
 * Adds an optional reorder by value to an insertion-ordered map. sortEntries copies the entries,
 * sorts them by the natural order of their values, then clears the map and inserts them again.
 * Iteration then follows ascending values, and later puts append new keys at the end.
 */
package com.lorranix.android.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class OrderedMap<K, V extends Comparable<V>> extends LinkedHashMap<K, V> {

    private boolean sortEnabled;

    public OrderedMap(boolean sortingEnabled) {
        super();
        this.sortEnabled = sortingEnabled;
    }

    public void sortEntries() {
        if (!sortEnabled) {
            return;
        }
        // The entries are copied out before the map is cleared so they survive the clear.
        // Collections.sort is stable, so equal values keep their earlier relative order.
        List<Map.Entry<K, V>> entries = new LinkedList<Map.Entry<K, V>>(entrySet());

        // Sorting the list based on values
        Collections.sort(entries, new Comparator<Map.Entry<K, V>>() {
            public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2) {
                return compareEntries(o1, o2);
            }

            int compareEntries(Map.Entry<K, V> o1, Map.Entry<K, V> o2) {
                return ((Comparable) (((Map.Entry) (o1)).getValue()))
                        .compareTo(((Map.Entry) (o2)).getValue());
            }
        });
        this.clear();
        for (Map.Entry<K, V> entry : entries) {
            this.put(entry.getKey(), entry.getValue());
        }
    }

}
