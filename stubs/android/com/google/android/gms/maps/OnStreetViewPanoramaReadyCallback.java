// Stand-in for com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback (play-services-maps; see StreetViewPanorama).
package com.google.android.gms.maps;

public interface OnStreetViewPanoramaReadyCallback {
    void onStreetViewPanoramaReady(StreetViewPanorama panorama);
}
