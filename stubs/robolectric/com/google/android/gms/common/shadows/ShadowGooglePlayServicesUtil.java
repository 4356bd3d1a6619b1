// Robolectric-side stand-in of the device: on a real phone Google Play services is installed, on the
// Robolectric device it is not, so com.google.android.gms.common.GooglePlayServicesUtil (served by
// play-services-base) would answer SERVICE_MISSING. Tests that reach a Play-services check register
// this shadow (@Config(shadows = ShadowGooglePlayServicesUtil.class)) so that it answers SUCCESS.
package com.google.android.gms.common.shadows;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GooglePlayServicesUtil.class)
public class ShadowGooglePlayServicesUtil {
    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
