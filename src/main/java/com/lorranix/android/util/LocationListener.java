/*
 * Called with each new fix on the main looper thread, after GpsManager has already stored that
 * fix.
 */
package com.lorranix.android.util;

import android.location.Location;

/**
 * Receives the fixes of a {@link GpsManager} while its updates run.
 */
public interface LocationListener {

    void onLocationChanged(Location location);
}
