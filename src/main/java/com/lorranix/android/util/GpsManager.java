/*
 * Wraps the platform LocationManager of ProjectUtil.appContext. Each instance can look up
 * last-known fixes or sign up for updates, and every fix found either way is stored in the static
 * lastLocation, which all instances and getLastLocation share. Updates also go to the one optional
 * LocationListener set on the instance, delivered on the main looper. Updates have to be stopped
 * on the same instance that started them, because only that instance's callback is removed. Static
 * helpers check whether a provider is on and ask the user to open the location settings.
 */
package com.lorranix.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.lorranix.android.config.AppResources;
import com.patloew.rxlocation.RxLocation;

/**
 * The device location for the screens, read from the platform LocationManager. The newest fix
 * is kept for the whole process, so requests and URL templates can read it without a manager.
 */
public class GpsManager {

    private static final String TAG = "GpsManager";
    /**
     * These two values go to requestLocationUpdates as the minimum time and distance between
     * updates: 30 000 ms and 50 m.
     */
    private static final long MIN_UPDATE_MILLIS = 30 * 1000L;
    private static final float MIN_UPDATE_METERS = 50f;

    /**
     * Shared by every instance. It stays null until a lookup or an update produces a fix.
     */
    private static Location lastLocation;

    private final LocationManager locationManager;
    /**
     * Holds at most one listener. A later setListener replaces it, and with null nothing is
     * forwarded, though the stored fix still updates.
     */
    private LocationListener listener;

    /**
     * One callback object per instance, so a single removeUpdates on it ends the updates of every
     * provider that startLocationUpdates signed up.
     */
    private final android.location.LocationListener updates = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Stored before it is forwarded, so a listener that calls getLastLocation already gets
            // this same fix.
            lastLocation = location;
            if (listener != null) {
                listener.onLocationChanged(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Takes the app's shared location client; the fixes themselves come from the platform
     * LocationManager of the app context.
     */
    public GpsManager(RxLocation locationClient) {
        // Without an app context the manager stays null. Lookups then return only the stored fix,
        // and start and stop do nothing.
        Context context = ProjectUtil.appContext;
        this.locationManager = context == null ? null
                : (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The kept fix; without one yet, the platform's last-known fix is looked up first.
     */
    public static Location getLastLocation() {
        if (lastLocation == null) {
            // A throwaway instance does the lookup. The result can still be null when no provider
            // has a last-known fix or permission is missing.
            new GpsManager(null).requestLastLocation();
        }
        return lastLocation;
    }

    /**
     * The newest last-known fix of the enabled providers; the kept fix when there is none.
     */
    public Location requestLastLocation() {
        if (locationManager == null) {
            return lastLocation;
        }
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                // Keeps whichever fix is newest among the providers and the stored one. For
                // example, a stored fix at time 1000, GPS at 900 and network at 1200 leave the
                // network fix. On a tie the current fix stays.
                if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime())) {
                    lastLocation = location;
                }
            }
        } catch (SecurityException e) {
            // Without location permission the loop stops, and whatever was stored up to then is
            // returned.
            Log.w(TAG, "No location permission");
        }
        return lastLocation;
    }

    public void setListener(LocationListener listener) {
        this.listener = listener;
    }

    public void startLocationUpdates() {
        if (locationManager == null) {
            return;
        }
        try {
            // Only providers enabled right now are signed up, all with the same callback. A
            // provider switched on later gets no updates until this runs again.
            for (String provider : locationManager.getProviders(true)) {
                // Fixes arrive on the main looper, so the listener runs on the UI thread whichever
                // thread started the updates.
                locationManager.requestLocationUpdates(provider, MIN_UPDATE_MILLIS, MIN_UPDATE_METERS, updates,
                        Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            // A missing permission skips the remaining providers; the ones already signed up keep
            // sending updates.
            Log.w(TAG, "No location permission");
        }
    }

    public void stopLocationUpdates() {
        if (locationManager != null) {
            locationManager.removeUpdates(updates);
        }
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // True when either the GPS or the network provider is on, and false when there is no
        // location service.
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * Asks the user to switch location on, and opens the location settings on Yes.
     */
    public static void promptEnableGps(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(AppResources.Strings.developer_assist_gps_setting))
                .setPositiveButton(activity.getString(AppResources.Strings.dialog_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // No result comes back from the settings screen, so
                                // isLocationEnabled has to be asked again to see whether the user
                                // switched location on.
                                activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        })
                .setNegativeButton(activity.getString(AppResources.Strings.dialog_no), null)
                .show();
    }
}
