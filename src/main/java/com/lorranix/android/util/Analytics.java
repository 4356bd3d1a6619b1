/*
 * Sends each event to FlurryAgent.logEvent with a parameter map holding a single entry.
 */
package com.lorranix.android.util;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Usage events, sent to Flurry (whose sessions the screens open and close): the category is
 * the event name, the action and label its one parameter.
 */
public class Analytics {

    public static void trackEvent(String category, String action, String label) {
        Map<String, String> params = new HashMap<String, String>();
        // A null action or label becomes the text null. For example, (Search, Sort, Price) logs
        // the event Search with {Sort=Price}.
        params.put(String.valueOf(action), String.valueOf(label));
        FlurryAgent.logEvent(category, params);
    }

    public static void logEvent(String category, String action, String label) {
        // Behaves exactly like trackEvent.
        trackEvent(category, action, label);
    }
}
