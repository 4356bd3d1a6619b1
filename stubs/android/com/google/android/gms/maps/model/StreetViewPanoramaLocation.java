// Stand-in for com.google.android.gms.maps.model.StreetViewPanoramaLocation (play-services-maps; see
// maps/StreetViewPanorama).
package com.google.android.gms.maps.model;

/**
 * No position or panoId here.
 */
public class StreetViewPanoramaLocation {
    public final StreetViewPanoramaLink[] links;

    public StreetViewPanoramaLocation(StreetViewPanoramaLink[] links) {
        this.links = links;
    }
}
