/*
 * Process-wide singleton holding cached lists and boolean flags keyed by integer. clearCaches
 * empties both maps together.
 */
package com.lorranix.android.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewCache {
    private static ViewCache instance = new ViewCache();


    private Map<Integer, List<Object>> cachedLists = new HashMap<Integer, List<Object>>();


    private ViewCache() {
    }

    public static ViewCache getInstance() {
        return instance;
    }


    private Map<Integer, Boolean> booleanFlags = new HashMap<Integer, Boolean>();


    protected void clearCaches() {
        cachedLists.clear();
        booleanFlags.clear();
    }


}
