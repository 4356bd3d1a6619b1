/*
 * Serializable holder for a map of codes to labels, kept by reference. The map itself has to be
 * serializable, for example a LinkedHashMap, for the bundle to write it.
 */
package com.lorranix.android.util;

import java.io.Serializable;
import java.util.Map;

/**
 * Carries an ordered map of codes to labels through an intent bundle.
 */
public class SerializableParams implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> params;

    public SerializableParams(Map<String, String> params) {
        this.params = params;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
