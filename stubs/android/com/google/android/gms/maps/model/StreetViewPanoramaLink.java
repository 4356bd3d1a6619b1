// Stand-in for com.google.android.gms.maps.model.StreetViewPanoramaLink (play-services-maps; see
// maps/StreetViewPanorama): the element type of a location's links; the stand-in panorama has none.
package com.google.android.gms.maps.model;

/**
 * No bearing or panoId.
 */
public class StreetViewPanoramaLink {
}
