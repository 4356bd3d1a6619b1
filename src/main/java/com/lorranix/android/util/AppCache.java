/*
 * A process-wide map from key to object behind one static instance. put and get lock on that
 * instance.
 */
package com.lorranix.android.util;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory hand-over between screens: a screen puts an object under a key and passes only the
 * key in its intent extras ("chacheParam"); the next screen gets it back.
 */
public class AppCache {

    private static AppCache instance = new AppCache();

    private final Map<String, Object> entries = new HashMap<String, Object>();

    /**
     * Swaps in a new instance, which drops every stored entry. A reference taken earlier from
     * getInstance still points to the old map.
     */
    public static void initialize() {
        instance = new AppCache();
    }

    public static AppCache getInstance() {
        return instance;
    }

    public synchronized void put(String key, Object value) {
        entries.put(key, value);
    }

    public synchronized Object get(String key) {
        // Returns null both when the key is missing and when null was stored under it. Entries
        // stay until they are overwritten or initialize replaces the instance.
        return entries.get(key);
    }
}
